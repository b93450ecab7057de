/*
 * Shows this division only when its parent RecordList has no records.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

/**
 * 访问记录列表无记录时使用的无记录改进
 */
public class RecordListEmpty extends Division {

	public RecordListEmpty(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		// Decided while the style sheet is fetched, using the record count at that moment; the
		// parent must be a RecordList.
		boolean hasRecord = ((RecordList)getParentView()).getRecordCount() > 0;
		getStyleSheet().setVisibility(hasRecord ? "gone" : "visible");
	}
}
