/*
 * A button inside a form field that passes each touch click to the enclosing FormField's
 * onButtonClick and always consumes the click. Its style is the "formFieldButton" child of the
 * field's sheet, built on first use and stored on the field.
 */
package com.ralnoza.androidclient.view;

import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;

import org.json.JSONObject;

public class FormFieldButton extends Division {

	public FormFieldButton(Activity activity, JSONObject elementDefinition, View parentView) {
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
				return FormFieldButton.this.onClick();
			}
		});
	}
	
	/**
	 * 单击
	 * @return
	 * @throws Exception
	 */
	public boolean onClick() throws Exception {
		FormField formField = (FormField)findParentView(FormField.class, false); //字段
		formField.onButtonClick(this);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		FormField formField = (FormField)findParentView(FormField.class, false);
		// Stored on the field so that later buttons of the same field reuse one sheet.
		if(formField.getButtonStyleSheet()==null) {
			formField.setButtonStyleSheet(ServiceFactory.getStyleService().getChildStyleSheet(formField.getStyleSheet(), "formFieldButton"));
		}
		setStyleSheet(formField.getButtonStyleSheet());
	}
}
