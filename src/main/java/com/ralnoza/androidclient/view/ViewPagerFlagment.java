/*
 * A Division that serves as one page of the enclosing ViewPager. It registers itself with the
 * pager as it is built and counts as shown only while it is the pager's current page. When its
 * page is scrolled toward or selected, it triggers lazy loading of its content.
 */
package com.ralnoza.androidclient.view;

import android.util.Size;

import com.ralnoza.androidclient.Activity;

import org.json.JSONObject;

/**
 * 分页标签（翻页组件的子组件）
 */
public class ViewPagerFlagment extends Division {
	
	private ViewPager viewPager; //所属的翻页组件

	public ViewPagerFlagment(Activity activity, JSONObject elementDefinition, View parentView) {
		// The base class gets null as its parent; the pager is kept separately here, and the page
		// sizes itself against the pager's measured size.
		super(activity, elementDefinition, null);
		this.viewPager = (ViewPager)parentView;
		viewPager.addFragmentView(this);
	}

	/**
	 * 被选中
	 */
	public void onPageSelected() {
		showLazyLoadView();
	}

	/**
	 * 被滚动
	 */
	public void onPageScrolled() {
		showLazyLoadView();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#isShown()
	 */
	@Override
	protected boolean isShown() {
		return viewPager.isCurrentView(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getParentViewUnfixedSize()
	 */
	@Override
	protected Size getParentViewUnfixedSize() {
		return new Size(viewPager.getView().getMeasuredWidth(), viewPager.getView().getMeasuredHeight());
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	@Override
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		getStyleSheet().setWidth("100%");
		getStyleSheet().setHeight("100%");
	}
	
	/**
	 * @return viewPager
	 */
	public ViewPager getViewPager() {
		return viewPager;
	}
}
