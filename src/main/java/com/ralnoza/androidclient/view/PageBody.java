/*
 * Page body division whose size and scroll bar can be set when it is constructed.
 * retrieveStyleSheet overwrites the loaded sheet's width and height with these values, defaulting
 * each to 100%. It sets the scroll bar only when one was given.
 */
package com.ralnoza.androidclient.view;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

public class PageBody extends Division {
	private String width;
	private String height;
	private String scrollBar;
	
	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public PageBody(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}

	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 * @param width
	 * @param height
	 * @param scrollBar
	 */
	public PageBody(Activity activity, JSONObject elementDefinition, View parentView, String width, String height, String scrollBar) {
		super(activity, elementDefinition, parentView);
		// With the shorter constructor these fields stay null, so the size becomes 100% and the
		// sheet's own scroll bar setting is kept.
		this.width = width;
		this.height = height;
		this.scrollBar = scrollBar;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		getStyleSheet().setWidth(width==null ? "100%" : width);
		getStyleSheet().setHeight(height==null ? "100%" : height);
		if(scrollBar!=null) {
			getStyleSheet().setScrollBar(scrollBar);
		}
	}
}
