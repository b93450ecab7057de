/*
 * Time-picking dialog with an hour column, a minute column and, when secondEnabled is set, a
 * seconds column; each column is a ListPicker of number labels. The constructor seeds the columns
 * from the time parameter, and initDialogBody lays them out side by side with colon separators.
 * onInitChildView passes every view to each picker for styling, and doOk writes the chosen labels
 * back as timeValues and a joined time string.
 */
package com.ralnoza.androidclient.dialog;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DateTimeUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.View;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;

/**
 * 时间选择对话框
 */
public class TimeDialog extends Dialog {
	private boolean secondEnabled;
	private ListPicker[] timePickers;

	/**
	 * 构造函数
	 * @param parameters
	 */
	public TimeDialog(Map<String, Object> parameters) {
		super(parameters);
		// The value is cast and unboxed, so secondEnabled must be present as a Boolean; it also
		// selects the parse pattern.
		secondEnabled = (Boolean)parameters.get("secondEnabled");
		String time = (String)parameters.get("time");
		Timestamp timeValue = DateTimeUtils.parseTimestamp(time, secondEnabled ? "HH:mm:ss" : "HH:mm");
		// A time that does not parse with that pattern falls back to the current time.
		if(timeValue==null) {
			timeValue = DateTimeUtils.now();
		}
		timePickers = new ListPicker[secondEnabled ? 3 : 2];
		// Indexes are shifted by one for the leading padding entry: 09:30 selects index 10 in the
		// hour column and index 31 in the minute column.
		timePickers[0] = new ListPicker(generateItems(24), 3, "timePicker", false, DateTimeUtils.getHour(timeValue)+1);
		String[] items = generateItems(60);
		// The seconds column reuses the minute label array.
		timePickers[1] = new ListPicker(items, 3, "timePicker", false, DateTimeUtils.getMinute(timeValue)+1);
		if(secondEnabled) {
			timePickers[2] = new ListPicker(items, 3, "timePicker", false, DateTimeUtils.getSecond(timeValue)+1);
		}
	}
	
	/**
	 * 生成时分秒列表项
	 * @param maxValue
	 * @return
	 */
	private String[] generateItems(int maxValue) {
		// Entries 1 to maxValue hold 0 to maxValue-1 formatted by StringUtils.formatNumber with
		// length 2. The first and last entries stay null as padding, so the hour column has 26
		// entries.
		String[] items = new String[maxValue + 2];
		items[items.length-1] = null;
		items[0] = null;
		for(int i=0; i<maxValue; i++) {
			items[i+1] = StringUtils.formatNumber(i, 2, false);
		}
		return items;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#getDialogStyleClassName()
	 */
	protected String getDialogStyleClassName() {
		return "timeDialog";
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#initDialogBody(org.json.JSONObject)
	 */
	protected void initDialogBody(JSONObject parentElement) {
		// No wrapping keeps the columns and separators on one row.
		JSONUtils.setString(parentElement, "wrap", "no");
		for(int i=0; i<(secondEnabled ? 3 : 2); i++) {
			if(i>0) {
				JSONObject separator = ServiceFactory.getPageService().generatePageElement(parentElement, "textView");
				JSONUtils.setString(separator, "styleClassName", "separator");
				JSONUtils.setString(separator, "text", ":");
			}
			timePickers[i].init(parentElement);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#doOk(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.View)
	 */
	protected void doOk(Activity activity, View button) throws Exception {
		String[] values = new String[timePickers.length];
		for(int i=0; i<values.length; i++) {
			// Each value is the label at the picker's selected index, such as "09".
			values[i] = timePickers[i].getItems()[timePickers[i].getSelectedIndex()];
		}
		getParameters().put("timeValues", values);
		// Produces, for example, "09:30", or "09:30:15" when seconds are enabled.
		getParameters().put("time", values[0] + ":" + values[1] + (values.length>2 ? ":" + values[2] : ""));
		activity.setResult(android.app.Activity.RESULT_OK);
		activity.finish();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#onInitChildView(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.pages.DialogPage, com.ralnoza.androidclient.view.View, com.ralnoza.androidclient.model.StyleSheet)
	 */
	public void onInitChildView(Activity activity, DialogPage page, View view, StyleSheet styleSheet) throws Exception {
		super.onInitChildView(activity, page, view, styleSheet);
		// The body is only centred here; the base class has already set its width and height.
		if(JSONUtils.getBoolean(view.getElementDefinition(), "dialogBody")) { //对话框主体
			styleSheet.setHorizontalAlign("center");
		}
		else {
			// Every picker sees every view, and each acts only on the views tagged with its own
			// hash.
			for(int i=0; i<timePickers.length; i++) {
				timePickers[i].onResetStyleSheet(view, styleSheet);
			}
		}
	}
}
