/*
 * Text view for a form field's label. It is styled under the shared "textView" style class.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

public class FormFieldLabel extends TextView {

	public FormFieldLabel(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getStyleClass()
	 */
	@Override
	public String getStyleClass() {
		return "textView";
	}
}
