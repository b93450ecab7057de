/*
 * Holds a repeating record list's data and tells nested views which record is current. The
 * constructor loads the list's instance, taken from the parent list's current record when nested.
 * It also moves the separator definition out of the child elements and takes the first child as
 * the record template. Children call getRecordData, which reads at recordIndex; callers set that
 * index while loading each record. loadMore swaps in new data and reloads the first child.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 访问记录列表
 */
public class RecordList extends Division {
	private int recordIndex = 0; //当前记录索引
	private String recordElementId;
	private int recordCount;
	private JSONObject recordListData;
	private JSONObject separatorDefinition;
	
	public RecordList(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
		RecordList parentRecordList = (RecordList)findParentView(RecordList.class, false);
		recordListData = parentRecordList==null ? getActivity().getElementInstance(this) : getActivity().getElementInstance(this, parentRecordList.getRecordData());
		// Defaults to -1 when the instance has no recordCount, so only an explicit 0 short-cuts
		// getRecordCount.
		recordCount = JSONUtils.getInt(recordListData, "recordCount", -1);
		JSONArray elements = JSONUtils.getJSONArray(elementDefinition, "elements");
		// The definition needs at least three elements: index 2 is the separator, removed so it
		// isn't loaded as a child, and index 0 is the record template. A rebuild (refresh) finds
		// it removed and takes it from the backup.
		separatorDefinition = JSONUtils.getJSONObject(elementDefinition, "separator.backup");
		if(separatorDefinition==null) {
			separatorDefinition = (JSONObject)elements.remove(2); //移走分隔条定义
			JSONUtils.setJSONObject(elementDefinition, "separator.backup", separatorDefinition);
		}
		JSONArray separatorElements = JSONUtils.getJSONArray(separatorDefinition, "elements");
		// A separator without elements counts as none, so getSeparatorDefinition then returns
		// null.
		if(separatorElements==null || separatorElements.length()==0) {
			separatorDefinition = null;
		}
		recordElementId = JSONUtils.getString(JSONUtils.getJSONObject(elements, 0), "id");
	}
	
	public int getRecordCount() {
		if(recordCount==0) {
			return 0;
		}
		JSONArray elementInstances = recordListData==null ? null : JSONUtils.getJSONArray(recordListData, "elementInstances");
		// Counts every element instance, but only when one of them carries the record template's
		// id; otherwise 0.
		return JSONUtils.findObjectByProperty(elementInstances, "id", recordElementId)==null ? 0 : elementInstances.length();
	}
	
	public JSONObject getRecordData() {
		return JSONUtils.getJSONObject(JSONUtils.getJSONArray(recordListData, "elementInstances"), recordIndex);
	}
	
	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}
	
	public JSONObject getSeparatorDefinition() {
		return separatorDefinition;
	}
	
	/**
	 * 加载更多记录
	 * @param recordListData
	 */
	public void loadMore(JSONObject recordListData) {
		this.recordListData = recordListData;
		// Reset so the reload starts from the first record of the new data.
		recordIndex = 0;
		// Posted to the client's handler, so the reload runs after loadMore has returned.
		getAndroidClient().handler.post(new Runnable() {
			
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				RecordList.this.getChildViews().get(0).loadChildViews(); //加载记录内容
			}	
		});
	}
}
