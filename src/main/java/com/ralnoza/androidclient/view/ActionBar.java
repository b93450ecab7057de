/*
 * An action bar is a SubPage built from the same arguments, with nothing added.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

public class ActionBar extends SubPage {

	public ActionBar(Activity activity, JSONObject elementDefinition, View fatherView) {
		super(activity, elementDefinition, fatherView);
	}

}
