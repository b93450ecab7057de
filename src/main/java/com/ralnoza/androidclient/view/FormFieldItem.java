/*
 * One option row of a form field. It is laid out without wrapping and styled with a
 * "formFieldItem" child sheet, which the parent FormField builds once and shares among all its
 * items.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;

import org.json.JSONObject;

public class FormFieldItem extends Division {

	public FormFieldItem(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
		setWrap("no");
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		// The direct parent must be the FormField itself, or this cast throws.
		FormField formField = (FormField)getParentView();
		if(formField.getItemStyleSheet()==null) {
			formField.setItemStyleSheet(ServiceFactory.getStyleService().getChildStyleSheet(formField.getStyleSheet(), "formFieldItem"));
		}
		setStyleSheet(formField.getItemStyleSheet());
	}
}
