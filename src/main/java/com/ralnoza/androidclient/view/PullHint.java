/*
 * A Division that adds no fields or overrides and is built from the same constructor arguments.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

/**
 * 下拉提示，继承自Division
 */
public class PullHint extends Division {

	public PullHint(Activity activity, JSONObject viewDefinition, View parentView) {
		super(activity, viewDefinition, parentView);
	}
}
