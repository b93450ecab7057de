/*
 * Pager that reads its scroll direction from the page definition and sets its own fling velocity
 * and distance thresholds.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

/**
 * 引导图翻页控件
 */
public class PilotPageBody extends ViewPager {

	public PilotPageBody(Activity activity, JSONObject viewDefinition,
			View parentView) {
		super(activity, viewDefinition, parentView);
		// Vertical scrolling is on only when the value is exactly the string "true".
		verticalScroll = "true".equals(JSONUtils.getString(getActivity().getPage().getPageDefinition(), "verticalScroll")); //是否垂直滚动
		minimumVelocity = 10;
		flingDistance = 5;
	}
}
