/*
 * Confirmation dialog that shows the "message" parameter as text and offers buttons from the
 * "buttonNames" parameter or the base dialog's defaults. Pressing a button puts the clicked
 * button's name into the result intent under "buttonName", sets RESULT_OK and closes the activity.
 */
package com.ralnoza.androidclient.dialog;

import android.content.Intent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通用确认对话框
 *
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Map<String, Object> parameters) {
		super(parameters);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#getDialogStyleClassName()
	 */
	@Override
	protected String getDialogStyleClassName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#initDialogBody(org.json.JSONObject)
	 */
	@Override
	protected void initDialogBody(JSONObject parentElementDefinition) {
		String message = (String)getParameters().get("message");
		
		JSONObject messageDefinition = ServiceFactory.getPageService().generatePageElement(parentElementDefinition, "textView"); //提示文本
		JSONUtils.setString(messageDefinition, "text", message);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#getDialogButtons()
	 */
	@Override
	protected Map<String, String> getDialogButtons() {
		String[] buttonNames = (String[]) getParameters().get("buttonNames");
		// Without names the base class's buttons are used.
		if(buttonNames==null || buttonNames.length==0) {
			return super.getDialogButtons();
		}
		Map<String, String> buttons = new HashMap<>();
		String[] standardButtons = {"确定", "其它1", "其它2", "其它3"};
		// All names but the last map in order to the standard button keys, at most four, and the
		// last always becomes the cancel button. For {"Yes","No"} this gives 确定→Yes and 取消→No; a
		// single name yields only a cancel button, and with six names the fifth is dropped.
		for(int i=0; i<Math.min(standardButtons.length, buttonNames.length - 1); i++) {
			buttons.put(standardButtons[i], buttonNames[i]);
		}
		buttons.put("取消", buttonNames[buttonNames.length - 1]);
		return buttons;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#onClickButton(com.ralnoza.androidclient.view.View, java.lang.String)
	 */
	@Override
	public boolean onClickButton(View view, String action) throws Exception {
		super.onClickButton(view, action);
		//把点击的按钮名称传回调用端
		Intent intent = new Intent();
		// Whatever button reaches here, the result code is RESULT_OK, so the name is the only
		// thing telling the buttons apart.
		intent.putExtra("buttonName", getClickedButtonName());
		// The caller reads the chosen label from "buttonName".
		view.getActivity().setResult(android.app.Activity.RESULT_OK, intent);
		//关闭消息确认对话框
		view.getActivity().finish();
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#doOk(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.View)
	 */
	@Override
	protected void doOk(Activity activity, View view) throws Exception {
	}
}
