package com.ralnoza.androidclient.services;

import android.content.Intent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.pages.Page;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 对话框服务
 *
 */
public class DialogService {
	private AndroidClient androidClient; //所属客户端对象
	
	/**
	 * @param androidClient
	 */
	public DialogService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 打开日历对话框
	 * @param sourceActivity
	 * @param title
	 * @param date
	 * @param dialogCloseListener
	 * @throws Exception
	 */
	public void openCalendarDialog(Activity sourceActivity, String title, Date date, Dialog.OnDialogCloseListener dialogCloseListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("date", date);
		openDialog(sourceActivity, "CalendarDialog", title==null ? "日期" : title, parameters, dialogCloseListener);
	}
	
	/**
	 * 打开时间对话框
	 * @param sourceActivity
	 * @param title
	 * @param time
	 * @param secondEnabled
	 * @param dialogCloseListener
	 * @throws Exception
	 */
	public void openTimeDialog(Activity sourceActivity, String title, String time, boolean secondEnabled, Dialog.OnDialogCloseListener dialogCloseListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("time", time);
		parameters.put("secondEnabled", secondEnabled);
		openDialog(sourceActivity, "TimeDialog", title==null ? "时间" : title, parameters, dialogCloseListener);
	}
	
	/**
	 * 打开列表对话框
	 * @param sourceActivity
	 * @param title
	 * @param items
	 * @param initSelectedValues
	 * @param dialogCloseListener
	 * @throws Exception
	 */
	public void openListDialog(Activity sourceActivity, String title, JSONArray items, String initSelectedValues, Dialog.OnDialogCloseListener dialogCloseListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("items", items);
		parameters.put("value", initSelectedValues);
		openDialog(sourceActivity, "ListDialog", title==null ? "列表" : title, parameters, dialogCloseListener);
	}
	
	/**
	 * 打开确定对话框
	 * @param sourceActivity
	 * @param title
	 * @param message
	 * @param buttonNames
	 * @param dialogCloseListener
	 * @throws Exception
	 */
	public void openConfirmDialog(Activity sourceActivity, String title, String message, String[] buttonNames, Dialog.OnDialogCloseListener dialogCloseListener) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("message", message);
		parameters.put("buttonNames", buttonNames);
		openDialog(sourceActivity, "ConfirmDialog", title, parameters, dialogCloseListener);
	}
	
	/**
	 * 打开对话框
	 * @param sourceActivity
	 * @param dialogName
	 * @param title
	 * @param parameters
	 * @param dialogCloseListener
	 * @throws Exception
	 */
	private void openDialog(Activity sourceActivity, String dialogName, String title, Map<String, Object> parameters, final Dialog.OnDialogCloseListener dialogCloseListener) throws Exception {
		if(parameters==null) {
			parameters = new HashMap<String, Object>();
		}
		parameters.put("dialogName", dialogName);
		parameters.put("dialogTitle", title);
		sourceActivity.startActivity(androidClient.contextPath + "/mobile/dialog.shtml", false, true, true, parameters, dialogCloseListener==null ? null : new Activity.OnFinishListener() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.OnFinishListener#onFinish(com.ralnoza.androidclient.pages.Page, int, android.content.Intent)
			 */
			@Override
			public void onFinish(Page finishedPage, int resultCode, Intent data) throws Exception {
				dialogCloseListener.onClose(resultCode, data==null ? null : data.getStringExtra("buttonName"), finishedPage.getParameters());
			}
		});
	}
}
