/*
 * Builds record indicators for the grandparent RecordList by loading its children once per record,
 * then marks the indicators of the current record as selected.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

/**
 * 访问记录控制条
 */
public class RecordListControlBar extends Division {
	private int recordIndicatorViewCount = -1;

	public RecordListControlBar(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#loadChildViews()
	 */
	@Override
	public void loadChildViews() {
		RecordList recordList = (RecordList)getParentView().getParentView();
		int recordIndicatorCount = recordList.getRecordCount() ;
		for(int i=0; i<recordIndicatorCount; i++) {
			recordList.setRecordIndex(i);
			super.loadChildViews();
			// The first pass fixes the number of indicator views per record, which
			// setCurrentRecordIndex divides by, so loadChildViews must run first.
			if(recordIndicatorViewCount==-1) {
				recordIndicatorViewCount = getChildViews()==null ? 0 : getChildViews().size();
			}
		}
	}
	
	public void setCurrentRecordIndex(int currentRecordIndex) {
		for(int i=0; i<(getChildViews()==null ? 0 : getChildViews().size()); i++) {
			// Integer division maps a view to its record: with 2 views per record, view 5 belongs
			// to record 2.
			getChildViews().get(i).setSelected(i/recordIndicatorViewCount==currentRecordIndex);
		}
	}
}
