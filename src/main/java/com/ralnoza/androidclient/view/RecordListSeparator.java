/*
 * Adds nothing to Division: it only passes activity, definition and parent view to its
 * constructor.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

public class RecordListSeparator extends Division {
	
	public RecordListSeparator(Activity activity, JSONObject definition, View parentView) {
		super(activity, definition, parentView);
	}
}
