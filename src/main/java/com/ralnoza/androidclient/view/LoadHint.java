/*
 * A Division subclass that adds no behaviour of its own and serves as a separate view type.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

public class LoadHint extends Division {
	
	public LoadHint(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
}
