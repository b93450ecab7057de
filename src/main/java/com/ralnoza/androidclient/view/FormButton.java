/*
 * Makes a form element act as a button. A touch click finds the enclosing Form and passes the
 * button's buttonType and action to the form's click handler. If that handler returns false and
 * the type is submit, the button is submitted through the form service.
 */
package com.ralnoza.androidclient.view;

import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

public class FormButton extends Division {

	public FormButton(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#init()
	 */
	@Override
	public void init() {
		super.init();
		//侦听单击事件
		setTouchEventListener(new Activity.TouchEventListener(null) {
			@Override
			public boolean onClick(MotionEvent event) throws Exception {
				super.onClick(event);
				return FormButton.this.onClick();
			}
		});
	}
	
	/**
	 * 单击
	 * @return
	 * @throws Exception
	 */
	public boolean onClick() throws Exception {
		Form formView = (Form)findParentView(Form.class, false); //获取表单
		String buttonType = JSONUtils.getString(getElementDefinition(), "buttonType"); //获取按钮类型
		String action = JSONUtils.getString(getElementDefinition(), "action"); //获取动作
		//处理按钮处理事件
		boolean handled = formView.getForm().onClickButton(formView, this, buttonType, action);
		if(!handled) {
			if("submit".equals(buttonType)) { //提交
				ServiceFactory.getFormService().submit(this);
			}
			else if(action!=null && action.startsWith("doAction")) {
				
			}
		}
		// Always returns true, so the touch counts as consumed even when nothing acted on it.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getStyleClass()
	 */
	@Override
	public String getStyleClass() {
		return "button";
	}
}
