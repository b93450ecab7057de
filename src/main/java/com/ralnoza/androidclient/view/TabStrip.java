/*
 * A Division whose children always wrap, whatever the style sheet says, because setWrap runs after
 * the style is read.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

public class TabStrip extends Division {

	public TabStrip(Activity activity, JSONObject definition, View parentView) {
		super(activity, definition, parentView);
	}
	
	/**
	 * 用预置的样式
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		setWrap("always");
	}
}
