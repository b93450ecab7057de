/*
 * Text view for a form field's hint, with all of its behaviour inherited from TextView.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

public class FormFieldHint extends TextView {

	public FormFieldHint(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
}
