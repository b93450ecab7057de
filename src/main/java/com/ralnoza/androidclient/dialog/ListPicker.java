/*
 * Builds a scrolling picker column whose first and last entries are blank padding, so every real
 * entry can be scrolled into a window showing displayCount entries. init writes the picker into a
 * page definition and tags its base with this object's hashCode. onResetStyleSheet is called for
 * every view and uses that tag to find this picker's own base, body and items, size them, and
 * attach scroll and tap listeners. Scrolling, taps and setItems all go through setSelectedIndex,
 * which moves the highlight, scrolls the column and notifies the ListPickerListener when the index
 * changed in a non-quiet update.
 */
package com.ralnoza.androidclient.dialog;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.Division;
import com.ralnoza.androidclient.view.ScrollView;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * 列表选择器
 */
public class ListPicker {
	private String[] items; //列表项标题,格式: [null, 列表项1, 列表项2...,列表项N, null]
	private int displayCount; //显示的项目数
	private String styleClassName; //样式类名称
	private boolean horizontalScroll; //是否水平方向滚动,如果为false,则为垂直方向滚动
	private int selectedIndex; //默认选中的列表项,为1到items.length-2间的数
	
	/**
	 * Set by onResetStyleSheet when the base view is seen; setItems, onPageElementCreated and the
	 * selection methods read its children.
	 */
	private Division pickerView;
	/**
	 * Known only after the first size-change callback; until then setSelectedIndex highlights an
	 * entry without scrolling.
	 */
	private FrameLayout scrollView;
	private ListPickerListener listPickerListener;

	public ListPicker(String[] items, int displayCount, String styleClassName, boolean horizontalScroll, int selectedIndex) {
		super();
		this.items = items;
		this.displayCount = displayCount;
		this.styleClassName = styleClassName;
		this.horizontalScroll = horizontalScroll;
		this.selectedIndex = selectedIndex;
	}

	/**
	 * 设置所有列表项
	 * @param items		格式: [null, 列表项1, 列表项2...,列表项N, null]
	 * @param selectedIndex
	 */
	public void setItems(String[] items, int selectedIndex) {
		this.items = items;
		//设置列表标题
		List<View> childViews = pickerView.getChildViews().get(0).getChildViews();
		// The new labels are written over the existing item views, so the array may not be longer
		// than the one the picker was built with.
		for(int i=0; i<items.length; i++) {
			((TextView)childViews.get(i)).setText(items[i]);
		}
		//设置滚动条位置
		setSelectedIndex(selectedIndex, true);
	}

	/**
	 * 初始化列表选择器
	 * @param parentElement
	 */
	public void init(JSONObject parentElement) {
		JSONObject pickerBodyBase = ServiceFactory.getPageService().generatePageElement(parentElement, "division");
		JSONUtils.setString(pickerBodyBase, "styleClassName", styleClassName);
		// The hash tag lets onResetStyleSheet tell this picker's views apart from those of other
		// pickers on the same page.
		JSONUtils.setInt(pickerBodyBase, "hash", hashCode());
		
		JSONObject pickerBody = ServiceFactory.getPageService().generatePageElement(pickerBodyBase, "division");
		JSONUtils.setBoolean(pickerBody, "listPicker", true);
		//设置是否允许换行
		JSONUtils.setString(pickerBody, "wrap", horizontalScroll ? "no" : "always");
		
		// One text view per entry, padding included, each tagged with its position; null or empty
		// entries show a single space.
		for(int i=0; i<items.length; i++) {
			JSONObject item = ServiceFactory.getPageService().generatePageElement(pickerBody, "textView");
			JSONUtils.setInt(item, "itemIndex", i);
			JSONUtils.setString(item, "text", items[i]==null || items[i].isEmpty() ? " " : items[i]);
		}
	}
	
	/**
	 * 设置列表选择器组件样式表
	 * @param view
	 * @param styleSheet
	 * @throws Exception
	 */
	public void onResetStyleSheet(View view, StyleSheet styleSheet) throws Exception {
		if(hashCode()==JSONUtils.getInt(view.getElementDefinition(), "hash", -1)) {
			//列表选择器基本框
			if(items.length>displayCount) {
				styleSheet.setScrollBar(horizontalScroll ? "scrollX" : "scrollY");
			}
			if(horizontalScroll) styleSheet.setVerticalAlign("middle");
			else styleSheet.setHorizontalAlign("center");
			pickerView = (Division)view;
			pickerView.setScrollEventListener(new ScrollView.ScrollEventListener() {
				public void onScrollEnd(int scrollX, int scrollY, int viewWidth, int viewHeight, int contentWidth, int contentHeight, FrameLayout scrollView) {
					super.onScrollEnd(scrollX, scrollY, viewWidth, viewHeight, contentWidth, contentHeight, scrollView);
					ListPicker.this.onScrollEnd();
				}

				public void onSizeChanged(int viewWidth, int viewHeight, int contentWidth, int contentHeight, FrameLayout scrollView) {
					super.onSizeChanged(viewWidth, viewHeight, contentWidth, contentHeight, scrollView);
					// Once sizes are known, the stored selection is applied again quietly,
					// scrolling it into place without notifying the listener.
					ListPicker.this.scrollView = scrollView;
					setSelectedIndex(selectedIndex, true);
				}
			});
		}
		else if(JSONUtils.getBoolean(view.getElementDefinition(), "listPicker")) {
			//列表选择器主体框
			if(hashCode()==JSONUtils.getInt(view.getParentView().getElementDefinition(), "hash", -1)) {
				// The body is the entry count divided by displayCount, as a share of the window:
				// 62 entries with displayCount 3 give 2066.67%.
				String size = new DecimalFormat("#.##%").format((items.length + 0d) / displayCount);
				if(horizontalScroll) {
					styleSheet.setWidth(size);
					styleSheet.setHeight("100%");
					//设置垂直对齐中间
					styleSheet.setVerticalAlign("middle");
				}
				else {
					styleSheet.setHeight(size);
					styleSheet.setWidth("100%");
					//设置水平对齐中间
					styleSheet.setHorizontalAlign("center");
				}
			}
		}
		else if(JSONUtils.getInt(view.getElementDefinition(), "itemIndex", -1)!=-1) { //列表项
			//列表项
			if(hashCode()==JSONUtils.getInt(view.getParentView().getParentView().getElementDefinition(), "hash", -1)) {
				// Items are matched through their grandparent, the base that carries the hash.
				// Each item takes 1/items.length of the body, e.g. 1/62 = 1.61%, which is one
				// displayCount-th of the window.
				String size = new DecimalFormat("#.##%").format(1d / (items.length + 0d));
				if(horizontalScroll) {
					styleSheet.setWidth(size);
					styleSheet.setHeight("100%");
				}
				else {
					styleSheet.setHeight(size);
					styleSheet.setWidth("100%");
				}
				//设置垂直对齐中间
				styleSheet.setVerticalAlign("middle");
				//设置水平对齐中间
				styleSheet.setHorizontalAlign("center");
				//继承父列表选择器组件的字体样式
				ServiceFactory.getStyleService().inheritFontStyle(styleSheet, view.getParentView().getParentView().getStyleSheet());
				//添加点击事件监听器
				view.setTouchEventListener(new Activity.TouchEventListener() {
					public boolean onClick(MotionEvent event) throws Exception {
						super.onClick(event);
						ListPicker.this.onClick(view);
						return true;
					}
				});
			}
		}
	}

	/**
	 * 列表选择器组件创建完毕, 页面组件全部创建完毕
	 * @param view
	 * @throws Exception
	 */
	public void onPageElementCreated(View view) throws Exception {
		if(view==pickerView) {
			// Marks the initial selection among the items of the base's first child once the base
			// view exists.
			pickerView.getChildViews().get(0).getChildViews().get(selectedIndex).setSelected(true);
		}
	}
	
	/**
	 * @param selectedIndex
	 * @param quiet
	 */
	private void setSelectedIndex(int selectedIndex, boolean quiet) {
		View listBase = pickerView.getChildViews().get(0);
		List<View> items = listBase.getChildViews();
		// Only a real change clears the old highlight and can notify the listener; the new index
		// is highlighted in either case.
		boolean selectedIndexChanged = selectedIndex!=this.selectedIndex;
		if(selectedIndexChanged) {
			//取消原来的选择
			items.get(this.selectedIndex).setSelected(false);
		}
		this.selectedIndex = selectedIndex;
		items.get(this.selectedIndex).setSelected(true);
		//滚动到指定位置
		if(scrollView!=null) {
			// Scrolls so the entry before the selection sits at the top of the window. With 26
			// entries and index 11, the offset is 10/26 of the content size, which puts index 11
			// in the middle of a three-entry window.
			double scrollDistance = (selectedIndex - 1d) / this.items.length;
			if(horizontalScroll) {
				scrollView.setScrollX((int)(listBase.getView().getWidth() * scrollDistance));
			}
			else {
				scrollView.setScrollY((int)(listBase.getView().getHeight() * scrollDistance));
			}
		}
		if(selectedIndexChanged && !quiet && listPickerListener!=null) {
			listPickerListener.onChanged(selectedIndex);
		}
	}

	/**
	 * 滚动结束, 按滚动位置选中列表项
	 */
	private void onScrollEnd() {
		View listBase = pickerView.getChildViews().get(0);
		//计算当前选中项
		double scrollDistance;
		if(horizontalScroll) {
			scrollDistance = (scrollView.getScrollX() + 0d) / listBase.getView().getWidth();
		}
		else {
			scrollDistance = (scrollView.getScrollY() + 0d) / listBase.getView().getHeight();
		}
		// Reverses the offset used in setSelectedIndex and rounds to the nearest entry: an offset
		// of 10/26 with 26 entries gives 10 + 1 = 11. The non-quiet call then snaps the scroll
		// onto that entry and can notify the listener.
		setSelectedIndex((int)Math.round(items.length * scrollDistance) + 1, false);
	}
	
	/**
	 * 点击列表项
	 * @param view
	 */
	private void onClick(final View view) {
		// Runs later through the client's handler instead of inside the touch callback.
		view.getActivity().getAndroidClient().handler.post(new Runnable() {
			public void run() {
				int itemIndex = JSONUtils.getInt(view.getElementDefinition(), "itemIndex", -1);
				// Padding entries are never selected. Tapping one passes its index (0 or
				// items.length-1) to the listener and leaves the selection unchanged.
				if(itemIndex>0 && itemIndex<items.length-1) {
					setSelectedIndex(itemIndex, false);
				}
				else if(listPickerListener!=null) {
					listPickerListener.onChanged(itemIndex);
				}
			}
		});
	}

	/**
	 * An index into items, so 1 is the first real entry.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public String[] getItems() {
		return items;
	}
	
	/**
	 * Receives the new index after a selection change, or a padding index after a tap on padding.
	 */
	public static interface ListPickerListener {
		
		/**
		 * 选中项改变
		 * @param selectedIndex
		 */
		public void onChanged(int selectedIndex);
	}

	/**
	 * @param listPickerListener the listPickerListener to set
	 */
	public void setListPickerListener(ListPickerListener listPickerListener) {
		this.listPickerListener = listPickerListener;
	}
}
