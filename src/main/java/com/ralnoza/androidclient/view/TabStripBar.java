/*
 * Builds a horizontally scrolling TabLayout whose tabs show custom views made from the
 * definition's "elements" array. createView styles it from the tabItem and tabIndicator child
 * style sheets. bindViewPager must run afterwards, since it casts the created view, links the
 * pager and builds one TabStripItem per tab. doMeasure sizes an auto-height bar from those items,
 * and onTabSelected and onTabScrolled set their selected and pressed states.
 */
package com.ralnoza.androidclient.view;

import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.util.Size;
import android.view.ViewGroup;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.BeanUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 横向滚动选项卡
 *
 */
public class TabStripBar extends View {
	
	/**
	 * Filled by bindViewPager in tab order, so index i matches tab i; it stays empty until then.
	 */
	private List<TabStripItem> tabItems = new ArrayList<>(); //选项卡项目
	private JSONArray tabItemsJson; //选项卡项目JSON
	/**
	 * Set in createView; doMeasure reads its padding, so measuring needs createView to have run
	 * first.
	 */
	private StyleSheet tabItemStyle; //选项卡项目样式
	/**
	 * In pixels; onMeasure adds it below the content so the indicator does not cover the items.
	 */
	private int tabIndicatorHeight; //选项卡指示条高度

	/**
	 * @param activity
	 * @param elementDefinition
	 * @param parentView
	 */
	public TabStripBar(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
		tabItemsJson = JSONUtils.getJSONArray(getElementDefinition(), "elements");
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#selfCreateChildViews()
	 */
	protected boolean selfCreateChildViews() {
		return true; //自己创建内容
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	protected ViewGroup createView() {
		TabLayout tabLayout = new TabLayout(getActivity()) { //选项卡
			
			/* (non-Javadoc)
			 * @see android.view.View#onMeasure(int, int)
			 */
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The first pass measures the tab views, whose heights doMeasure reads; the second
				// fixes that size plus the indicator. Example: a tallest item of 40px, padding of
				// 8 and 8 and an indicator of 4px give a height of 60px.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				Size size = doMeasure(widthMeasureSpec, heightMeasureSpec);
				super.onMeasure(MeasureSpec.makeMeasureSpec(size.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size.getHeight() + tabIndicatorHeight, MeasureSpec.EXACTLY));
			}
		};
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				
			}
			
		});
		tabItemStyle = ServiceFactory.getStyleService().getChildStyleSheet(getStyleSheet(), "tabItem");
		// TabLayout's private tab padding fields are set by name, so each tab's padding follows
		// the tabItem style.
		BeanUtils.setDeclaredFieldValue(TabLayout.class, tabLayout, "mTabPaddingStart", tabItemStyle.getPaddingLeft());
		BeanUtils.setDeclaredFieldValue(TabLayout.class, tabLayout, "mTabPaddingTop", tabItemStyle.getPaddingTop());
		BeanUtils.setDeclaredFieldValue(TabLayout.class, tabLayout, "mTabPaddingEnd", tabItemStyle.getPaddingRight());
		BeanUtils.setDeclaredFieldValue(TabLayout.class, tabLayout, "mTabPaddingBottom", tabItemStyle.getPaddingBottom());
		StyleSheet tabIndicatorStyle = ServiceFactory.getStyleService().getChildStyleSheet(getStyleSheet(), "tabIndicator");
		tabIndicatorHeight = DimensionUtils.dp2px(getActivity(), StringUtils.parseDouble(tabIndicatorStyle.getHeight(), 2));
		// The indicator belongs to TabLayout's private mTabStrip, so its height and color setters
		// are invoked on it by name. The color falls back to Color.BLUE when the tabIndicator
		// style has no background color.
		Object mTabStrip = BeanUtils.getDeclaredFieldValue(TabLayout.class, tabLayout, "mTabStrip");
		BeanUtils.invokeDeclaredMethod(mTabStrip.getClass(), mTabStrip, "setSelectedIndicatorHeight", new Class[]{int.class}, tabIndicatorHeight);
		BeanUtils.invokeDeclaredMethod(mTabStrip.getClass(), mTabStrip, "setSelectedIndicatorColor", new Class[]{int.class}, tabIndicatorStyle.getBackgroundColor().get(null) == null ? Color.BLUE : tabIndicatorStyle.getBackgroundColor().get(null).intValue());
		return tabLayout;
	}
	
	/**
	 * 选中一项
	 * @param index
	 */
	public void onTabSelected(int index) {
		// Only the item at index is marked selected, and all pressed states are cleared; an
		// out-of-range index selects none.
		for(int i = 0; i < tabItems.size(); i++) {
			tabItems.get(i).setSelected(index == i);
			tabItems.get(i).setPressed(false);
		}
	}
	
	/**
	 * 滚动一项
	 * @param index
	 */
	public void onTabScrolled(int index) {
		for(int i = 0; i < tabItems.size(); i++) {
			// The pressed state marks the scroll position without changing the selection.
			tabItems.get(i).setPressed(index == i);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#doMeasure(int, int)
	 */
	protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Size size = super.doMeasure(widthMeasureSpec, heightMeasureSpec);
		if("auto".equals(getStyleSheet().getHeight())) { //高度为自适应
			int maxHeight = 0;
			for(TabStripItem tabItem : tabItems) {
				maxHeight = Math.max(maxHeight, tabItem.getView().getMeasuredHeight());
			}
			// The tallest tab item plus the tabItem top and bottom padding, the same padding set
			// on TabLayout in createView.
			size = new Size(size.getWidth(), tabItemStyle.getPaddingTop() + maxHeight + tabItemStyle.getPaddingBottom());
		}
		return size;
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		getStyleSheet().setWidth("100%");
	}
	
	/**
	 * 绑定选项卡分页
	 * @param tabBody
	 */
	public void bindViewPager(android.support.v4.view.ViewPager tabBody) {
		final TabLayout tabLayout = (TabLayout)getView();
		// Creates one tab per pager page, so the loop builds one item for each page.
		tabLayout.setupWithViewPager(tabBody);
		for(int i = 0; i < tabLayout.getTabCount(); i++) {
			JSONObject tabItemJson = JSONUtils.getJSONObject(tabItemsJson, i);
			TabStripItem tabStripItem = new TabStripItem(getActivity(), tabItemJson, null);
			tabStripItem.init();
			tabItems.add(tabStripItem);
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			// The item, built with a null parent, replaces the tab's default content.
			tab.setCustomView(tabStripItem.getView());
			if(i==0) {
				tabStripItem.setSelected(true); //第一项默认为选中
			}
		}
	}
}
