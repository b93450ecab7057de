/*
 * Behaves as a plain Division; TabStripBar builds one per tab from each "elements" entry and uses
 * its view as that tab's content.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

/**
 * 选项卡项目
 *
 */
public class TabStripItem extends Division {

	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public TabStripItem(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
}
