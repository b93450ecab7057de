/*
 * Behaves exactly as SubPage, passing its constructor arguments straight through with no added
 * behaviour.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

public class TitleBar extends SubPage {

	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public TitleBar(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}

}
