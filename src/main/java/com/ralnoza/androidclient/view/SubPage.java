/*
 * Fills its definition's elements and wrap setting from the sub-page body that getSubPageBody
 * returns for the definition's subPageId, before Division builds the children; if no body is
 * found, the definition is left as it was. init then hides the view when no child views were
 * created.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONObject;

public class SubPage extends Division {

	public SubPage(Activity activity, JSONObject definition, View parentView) {
		super(activity, definition, parentView);
		String subPageId = JSONUtils.getString(definition, "subPageId");
		JSONObject subPageDefinition = getSubPageBody(subPageId);
		if(subPageDefinition!=null) {
			JSONUtils.setJSONArray(definition, "elements", JSONUtils.getJSONArray(subPageDefinition, "elements"));
			setWrap(JSONUtils.getString(subPageDefinition, "wrap"));
		}
	}

	public void init() {
		super.init();
		getView().setVisibility(getChildViews()!=null && !getChildViews().isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE); //如果没有子对象，则隐藏
	}
}
