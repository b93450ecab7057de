/*
 * Creates the pager for a tab strip and binds it to the TabStripBar, so the bar's tabs are built
 * from this pager's pages.
 */
package com.ralnoza.androidclient.view;

import android.view.ViewGroup;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

/**
 * 选项卡分页，选项卡的ViewPager
 *
 */
public class TabStripBody extends ViewPager {
	
	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public TabStripBody(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ViewPager#createView()
	 */
	protected ViewGroup createView() {
		android.support.v4.view.ViewPager view = (android.support.v4.view.ViewPager)super.createView();
		// Requires the parent's first child to be a TabStripBar whose view already exists.
		TabStripBar tabStripBar = (TabStripBar)getParentView().getChildViews().get(0);
		tabStripBar.bindViewPager(view);
		return view;
	}
	
}
