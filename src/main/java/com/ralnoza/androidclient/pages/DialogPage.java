/*
 * Turns a page into a host for a dialog controller chosen at runtime. init first sets up the base
 * page, then loads the Dialog subclass named by the dialogName parameter, builds it with the page
 * parameters map and initializes it. Page-created and button-click events are then handed to that
 * controller, so init must run before either.
 */
package com.ralnoza.androidclient.pages;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.View;

import java.util.Map;

import org.json.JSONObject;

/**
 * 页面对话框
 * 
 */
public class DialogPage extends Page {
	/**
	 * Set only by init, so the forwarding methods rely on init having run.
	 */
	private Dialog dialog; //页面对话框的控制对象

	public DialogPage(int pageId, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(pageId, url, pageDefinition, pageInstance);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#init(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
	 */
	@Override
	public void init(Activity activity, PageView pageView) throws Exception {
		try {
			super.init(activity, pageView); //初始化页面
			// The class is looked up in Dialog's own package: a dialogName of X loads
			// com.ralnoza.androidclient.dialog.X.
			Class<Dialog> dialogClass = (Class<Dialog>)Class.forName(Dialog.class.getPackage().getName() + "." + getParameters().get("dialogName")); //获取对话框控制对象类
			// The controller class must have a public constructor taking a single Map; it receives
			// the same parameters map the page holds.
			this.dialog = dialogClass.getConstructor(Map.class).newInstance(getParameters()); //创建对话框控制对象
			dialog.init(activity, pageView, this); //初始化对话框控制对象
		}
		catch (Exception e) {
			// Any failure during setup escapes as an unchecked Error rather than as the declared
			// checked exception.
			throw new Error(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#onPageCreated(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
	 */
	@Override
	public void onPageCreated(Activity activity, PageView pageView) throws Exception {
		super.onPageCreated(activity, pageView);
		dialog.onDialogCreated(activity, this, pageView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#onClickButton(com.ralnoza.androidclient.view.View, java.lang.String)
	 */
	@Override
	public boolean onClickButton(View button, String action) throws Exception {
		// Whether the click counts as handled is decided by the dialog controller alone.
		return dialog.onClickButton(button, action);
	}
}
