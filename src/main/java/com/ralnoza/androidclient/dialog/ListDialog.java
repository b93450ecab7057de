/*
 * Shows a single-choice list built from the items JSONArray in the parameters. The entry whose
 * value matches the value parameter is preselected; an entry without a value is matched by its
 * title instead. initDialogBody writes the rows into the page definition and onInitChildView sizes
 * the scroll area and list body. onPageElementCreated tracks the selected row and moves the
 * selection on taps, and doOk writes the choice back into the parameters.
 */
package com.ralnoza.androidclient.dialog;

import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.View;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 列表对话框
 */
public class ListDialog extends Dialog {
	/**
	 * At most one row is highlighted; the touch listener clears the old row before marking the new
	 * one.
	 */
	private View selectedItem; //当前选中的列表项

	/**
	 * 构造器
	 * @param parameters
	 */
	public ListDialog(Map<String, Object> parameters) {
		super(parameters);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#getDialogStyleClassName()
	 */
	protected String getDialogStyleClassName() {
		return "listDialog";
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#initDialogBody(org.json.JSONObject)
	 */
	protected void initDialogBody(JSONObject parentElement) {
		String value = (String)getParameters().get("value");
		JSONArray items = (JSONArray)getParameters().get("items");
		// More than five items puts the list inside an extra division flagged listScrollView.
		// onInitChildView gives that division a height of 300 with vertical scrolling; five or
		// fewer items are shown without it.
		if(items.length()>5) {
			parentElement = ServiceFactory.getPageService().generatePageElement(parentElement, "division");
			JSONUtils.setBoolean(parentElement, "listScrollView", true);
		}
		JSONObject listBody = ServiceFactory.getPageService().generatePageElement(parentElement, "division");
		JSONUtils.setBoolean(listBody, "listBody", true);
		JSONUtils.setString(listBody, "wrap", "always");
		for(int i=0; i<items.length(); i++) {
			JSONObject listItem = ServiceFactory.getPageService().generatePageElement(listBody, "division");
			JSONUtils.setString(listItem, "wrap", "no");
			JSONUtils.setString(listItem, "styleClassName", "listItem");
			// The row index is what onPageElementCreated uses to recognise rows and what doOk uses
			// to look the entry up again.
			JSONUtils.setInt(listItem, "itemIndex", i);
			String itemTitle = JSONUtils.getString(JSONUtils.getJSONObject(items, i), "title");
			String itemValue = JSONUtils.getString(JSONUtils.getJSONObject(items, i), "value");
			// With value "b", the entry {title:"B", value:"b"} is preselected by its value, and
			// {title:"b"} with no value is preselected by its title.
			if(value!=null && (itemValue==null ? itemTitle : itemValue).equals(value)) {
				JSONUtils.setBoolean(listItem, "selected", true);
			}
			JSONObject listItemText = ServiceFactory.getPageService().generatePageElement(listItem, "textView");
			JSONUtils.setString(listItemText, "text", itemTitle);
			JSONUtils.setString(listItemText, "styleClassName", "listItemText");
			JSONObject listItemBox = ServiceFactory.getPageService().generatePageElement(listItem, "division");
			JSONUtils.setString(listItemBox, "styleClassName", "listItemBox");
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#doOk(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.View)
	 */
	protected void doOk(Activity activity, View button) throws Exception {
		if(selectedItem!=null) {
			// The same index selects the entry from the items array, so selectedItemIndex and
			// selectedItem always describe one entry.
			int itemIndex = JSONUtils.getInt(selectedItem.getElementDefinition(), "itemIndex", -1);
			getParameters().put("selectedItemIndex", itemIndex);
			getParameters().put("selectedItem", JSONUtils.getJSONObject((JSONArray)getParameters().get("items"), itemIndex));
			activity.setResult(android.app.Activity.RESULT_OK);
		}
		// The activity always finishes, but RESULT_OK is set only when a row was selected.
		activity.finish();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#onInitChildView(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.pages.DialogPage, com.ralnoza.androidclient.view.View, com.ralnoza.androidclient.model.StyleSheet)
	 */
	public void onInitChildView(Activity activity, DialogPage page, View view, StyleSheet styleSheet) throws Exception {
		super.onInitChildView(activity, page, view, styleSheet);
		// Both flags are written by initDialogBody; the list body only gets full width.
		if(JSONUtils.getBoolean(view.getElementDefinition(), "listScrollView")) {
			styleSheet.setWidth("100%");
			styleSheet.setHeight("300");
			styleSheet.setScrollBar("scrollY");
		}
		else if(JSONUtils.getBoolean(view.getElementDefinition(), "listBody")) {
			styleSheet.setWidth("100%");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#onPageElementCreated(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.pages.DialogPage, com.ralnoza.androidclient.view.View)
	 */
	public void onPageElementCreated(Activity activity, DialogPage page, final View view) throws Exception {
		super.onPageElementCreated(activity, page, view);
		// Only row divisions carry itemIndex. The default of -1 keeps text views and other
		// elements out, while row 0 still matches.
		if(JSONUtils.getInt(view.getElementDefinition(), "itemIndex", -1)!=-1) { //列表项
			if(JSONUtils.getBoolean(view.getElementDefinition(), "selected")) {
				selectedItem = view;
				selectedItem.setSelected(true);
			}
			//添加点击事件监听器
			view.setTouchEventListener(new Activity.TouchEventListener() {
				public boolean onClick(MotionEvent event) throws Exception {
					super.onClick(event);
					// Tapping the row that is already selected changes nothing.
					if(selectedItem!=view) {
						if(selectedItem!=null) {
							selectedItem.setSelected(false);
						}
						selectedItem = view;
						selectedItem.setSelected(true);
					}
					return true;
				}
			});
		}
	}
}
