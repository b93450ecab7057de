/*
 * A clickable division that opens its href. init wraps the existing touch listener, reads the href
 * from the element instance for the enclosing record or page, and marks the link selected when it
 * points at the current page. A javascript: href is passed to the page's button handler, and
 * window.close() ends the activity. Any other href starts an activity.
 */
package com.ralnoza.androidclient.view;

import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;

import org.json.JSONObject;

public class Link extends Division {
	private String href;
	
	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public Link(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#init()
	 */
	@Override
	public void init() {
		super.init();
		//侦听单击事件
		setTouchEventListener(new Activity.TouchEventListener(getTouchEventListener()) {
			@Override
			public boolean onClick(MotionEvent event) throws Exception {
				return super.onClick(event) || Link.this.onClick();
			}
		});
		//获取链接地址
		RecordList recordList = (RecordList)findParentView(RecordList.class, false);
		// Inside a record list, the instance comes from the current record's data; otherwise it
		// comes from the page instance.
		JSONObject recordData = recordList == null ? getActivity().getPage().getPageInstance() : recordList.getRecordData();
		JSONObject elementInstance = getActivity().getElementInstance(this, recordData);
		href = JSONUtils.getString(elementInstance, "href");
		if(href!=null && !href.startsWith("javascript")) {
			//判断链接是否本页
			String url = getActivity().getPage().getUrl();
			// The named query parameters are removed from each URL before comparing, so differing
			// seq values still count as the same page.
			url = StringUtils.removeQueryParameters(url, "seq,mobile.launch,mobile.pilot");
			if(url.equals(StringUtils.removeQueryParameters(href, "seq"))) {
				setSelected(true);
			}
		}
	}
	
	/**
	 * 点击时触发
	 * @return
	 * @throws Exception
	 */
	protected boolean onClick() throws Exception {
		String openMode = JSONUtils.getString(getElementDefinition(), "openMode");
		if(href!=null) {
			if(href.startsWith("javascript:")) {
				onClickButton(href.substring("javascript:".length()));
			}
			else if("currentWindow".equals(openMode)) { //本页打开
				// Only currentWindow passes true for the first two flags. The other open modes
				// make the same call with both set to false.
				getActivity().startActivity(href, true, true, false, null, null);
			}
			else if("dialog".equals(openMode)) { //对话框打开
				getActivity().startActivity(href, false, false, false, null, null);
			}
			else { //弹出窗口打开
				getActivity().startActivity(href, false, false, false, null, null);
			}
		}
		// Always returns false, so the wrapping listener reports the click as not handled.
		return false;
	}
	
	/**
	 * 处理按钮事件
	 * @param action
	 * @throws Exception 
	 */
	private void onClickButton(String action) throws Exception {
		// The page's handler gets the first chance. Only an action starting with window.close() is
		// handled here.
		if(getActivity().getPage().onClickButton(this, action)) { //已经处理按钮事件
			return;
		}
		if(action!=null) {
			if(action.startsWith("window.close()")) {
				getActivity().finish();
			}
		}
	}
}
