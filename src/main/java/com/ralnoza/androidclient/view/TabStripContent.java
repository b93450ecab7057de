/*
 * Behaves exactly as ViewPagerFlagment, passing its constructor arguments straight through.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

/**
 * 选项卡内容
 *
 */
public class TabStripContent extends ViewPagerFlagment {

	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public TabStripContent(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}

}
