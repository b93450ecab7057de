/*
 * Lays out the record area of a RecordList and, when the parent's scrollMode asks for it, animates
 * it. With no scroll mode, loadChildViews builds the element list once per record, with separators
 * between records. Otherwise the constructor rewrites the definition into a scroll body holding
 * one division per record, plus copies. resetChildView sizes those children and captures
 * scrollBody, and the first doLayout turns the measured sizes into ScrollRange steps that
 * startupScroll, startupAnimator and onScrollAnimationEnd chain in a loop. Touch handlers stop
 * that loop, drag the body and restart it; scrollRanges, scrollRangeIndex and switchRecordIndex
 * are shared by all of these.
 */
package com.ralnoza.androidclient.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListRecord extends Division {
	/**
	 * Set true again on detach so the next layout rebuilds the ranges and restarts scrolling;
	 * cleared by the first layout that finds the scroll body with children.
	 */
	private boolean firstLayout = true;
	private List<ScrollRange> scrollRanges; //滚动范围数组
	private int scrollRangeIndex; //当前滚动范围索引
	/**
	 * Initialised only after the Division constructor returns, so it is null in any code that
	 * constructor runs; retrieveStyleSheet and loadChildViews treat null as no scrolling.
	 */
	private String scrollMode = JSONUtils.getString(getParentView().getElementDefinition(), "scrollMode"); //滚动方式
	private ObjectAnimator scrollAnimator; //滚动动画
	/**
	 * Records in the parent list, read once at construction; the switch slot arithmetic uses
	 * recordCount + 2.
	 */
	private int recordCount;
	private View scrollBody; //滚动体视图
	/**
	 * The real record (0 to recordCount - 1) that switch mode shows; it is also passed to the
	 * control bar.
	 */
	private int switchRecordIndex; //当前轮转记录序号
	/**
	 * The pending task that starts the next animation after a range's delay, kept so it can be
	 * removed.
	 */
	private Runnable switchRunnableTask;
	private float scrollStartX; //手工滚动开始位置
	private float previousTouch; //touch事件的前一次位置
	private boolean horizontalScroll; //是否水平滚动
	private boolean scrollJoin; //是否无缝连接
	
	public RecordListRecord(Activity activity, JSONObject definition, View parentView) {
		super(activity, definition, parentView);
		if(scrollMode==null || scrollMode.equals("none")) { //非滚动模式
			return;
		}
		// Only up and bottom scroll vertically; left, right and switch move along x.
		horizontalScroll = !scrollMode.equals("bottom") && !scrollMode.equals("up");
		boolean isSwitch = scrollMode.equals("switch"); //是否轮转
		scrollJoin = JSONUtils.getBoolean(getParentView().getElementDefinition(), "scrollJoin");
		//把控制栏移到滚动体后面
		JSONObject controlBarDefinition = JSONUtils.getJSONObject(definition, "controlBar.backup"); //控制栏定义
		// On the first build the control bar is pulled out of the record elements and both are
		// saved under .backup keys; a later build of the same definition, whose elements were
		// already replaced, reads the backups instead.
		JSONArray recordElements = JSONUtils.getJSONArray(definition, "elements.backup");
		if(recordElements==null) {
			recordElements = JSONUtils.getJSONArray(definition, "elements");
			controlBarDefinition = JSONUtils.removeObjectByProperty(recordElements, "type", "recordList.ControlBar");
			JSONUtils.setJSONArray(definition, "elements.backup", recordElements);
			if(controlBarDefinition!=null) {
				JSONUtils.setJSONObject(definition, "controlBar.backup", controlBarDefinition);
			}
		}
		// Clearing elements leaves the generated scroll body as the first element, with the
		// control bar appended after it.
		JSONUtils.setJSONArray(definition, "elements", null);
		JSONObject scrollBodyDefinition = ServiceFactory.getPageService().generatePageElement(definition, "division"); //创建滚动体元素
		JSONUtils.setBoolean(scrollBodyDefinition, "scrollBody", true);
		// Switch, left and right place the records in one row; up and bottom stack them.
		JSONUtils.setString(scrollBodyDefinition, "wrap", isSwitch || scrollMode.equals("left") || scrollMode.equals("right") ? "no" : "always");
		//添加内部记录定义
		recordCount = ((RecordList)parentView).getRecordCount();
		// Switch adds a copy of the last record before the first and a copy of the first after the
		// last, so the slide can pass either end; scrollJoin doubles the list so the second half
		// continues the first. With zero records outside switch mode the loop does not run, so the
		// modulo below never divides by zero.
		int numberRecords = isSwitch  ? recordCount + 2 : (scrollJoin ? recordCount * 2 : recordCount);
		for(int i = 0; i < numberRecords; i++) {
			JSONObject recordDefinition = ServiceFactory.getPageService().generatePageElement(scrollBodyDefinition, "division"); //创建记录元素
			JSONUtils.setString(recordDefinition, "wrap", getWrap());
			// Every record division gets the same element list; the record it shows comes from
			// recordIndex, which resetChildView applies.
			JSONUtils.setJSONArray(recordDefinition, "elements", recordElements);
			// Example with 3 records: in switch mode slots 0 to 4 get indices 2, 0, 1, 2, 0; with
			// scrollJoin the six slots get 0, 1, 2, 0, 1, 2.
			JSONUtils.setInt(recordDefinition, "recordIndex", isSwitch ? (i==0 ? recordCount - 1 : ((i==recordCount + 1) ? 0 : i - 1)) : i % recordCount);
		}
		if(controlBarDefinition!=null) {
			JSONUtils.getJSONArray(definition, "elements").put(controlBarDefinition);
		}
		setViewEventListener(new ViewEventListener() {
			public void onInitChildView(View childView) throws Exception {
				super.onInitChildView(childView);
				// Captures scrollBody and sets child widths as each child initialises.
				resetChildView(childView);
			}

			// Leaving the page stops the scrolling; the layout asked for here runs once the view is
			// attached again and starts it anew.
			public void onDetachedFromWindow() throws Exception {
				super.onDetachedFromWindow();
				stopScroll();
				// The task is removed in every mode here, whereas stopScroll removes it only in
				// switch mode.
				getAndroidClient().handler.removeCallbacks(switchRunnableTask);
				firstLayout = true;
				getView().requestLayout();
			}
		});
		//处理触摸事件
		setTouchEventListener(new Activity.TouchEventListener() {
			public boolean onTouchStart(MotionEvent event) throws Exception {
				super.onTouchStart(event);
				stopScroll(); //停止滚动
				if(scrollMode.equals("switch")) {
					// Snaps to the current record's slot, which is switchRecordIndex + 1 because
					// slot 0 holds the copy of the last record: with 3 records a body 500 wide
					// gives 100 per slot, so record 1 sits at 200.
					scrollBody.getView().setScrollX(scrollBody.getView().getWidth() * (switchRecordIndex + 1) / (recordCount + 2));
				}
				// Drag origin, used by onTouchEnd to measure how far the finger moved.
				scrollStartX = scrollBody.getView().getScrollX();
				previousTouch = (horizontalScroll ? event.getRawX() : event.getRawY());
				return true;
			}

			public void onTouchMove(MotionEvent event) throws Exception {
				super.onTouchMove(event);
				// Moving the finger left lowers the raw coordinate and raises the scroll offset,
				// so the content follows the finger.
				int scroll = (horizontalScroll ? scrollBody.getView().getScrollX() : scrollBody.getView().getScrollY()) + (int)(previousTouch - (horizontalScroll ? event.getRawX() : event.getRawY()));
				//判断边界
				if(!scrollMode.equals("switch")) {
					ScrollRange range = scrollRanges.get(scrollRangeIndex);
					int min = Math.min(range.start, range.end);
					int max = Math.max(range.start, range.end);
					if(scrollJoin) { //无缝连接
						// Wraps within one copy of the doubled list: min 0, max 400 and scroll -30
						// give 370, which looks the same because the two halves match.
						scroll = (max - min + scroll) % (max - min);
					}
					else {
						// Without scrollJoin the drag is clamped to the current range.
						if(scroll < min) {
							scroll = min;
						}
						else if(scroll > max) {
							scroll = max;
						}
					}
				}
				// Switch drags are not bounded here; onTouchEnd snaps them to a slot.
				scrollBody.getView().scrollTo((horizontalScroll ? scroll : 0), (horizontalScroll ? 0 : scroll));
				previousTouch = (horizontalScroll ? event.getRawX() : event.getRawY());
			}
			
			public void onTouchEnd(MotionEvent event) throws Exception {
				super.onTouchEnd(event);
				if(!scrollMode.equals("switch")) {
					// Resumes from where the finger left off: byTouch keeps the current offset,
					// and the runnable scales the duration to the remaining distance.
					startupScroll(true); //启动滚动
				}
				else { //轮转
					double offset = scrollBody.getView().getScrollX() - scrollStartX; //偏移量
					// Converts pixels into record widths, since the body holds recordCount + 2
					// equal slots.
					offset = offset / scrollBody.getView().getWidth() * (recordCount + 2);
					// A drag of more than a fifth of a record moves one record either way: an
					// offset of -0.5 from record 0 gives num -1.
					int num = switchRecordIndex + (offset < -0.2 ? -1 : (offset > 0.2 ? 1 : 0)); //目标记录序号
					// A num of -1 or recordCount lands on a copy slot at either end, so x stays
					// inside the body; with 3 records, num -1 gives x = 0.
					int x = scrollBody.getView().getWidth() * (num + 1) / (recordCount + 2);
					// A copy shows the same record, so the index wraps to the real record it
					// stands for.
					switchRecordIndex = num == -1 ? recordCount - 1 : (num == recordCount ? 0 : num);
					// -1 tells onScrollAnimationEnd that this animation came from a drag.
					scrollRangeIndex = -1;
					startupAnimator(x, 500);
				}
			}
		});
	}
	
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		//如果没有记录，则隐藏
		int recordCount = ((RecordList)getParentView()).getRecordCount();
		// Hidden when the list has no records.
		getStyleSheet().setVisibility(recordCount == 0 ? "gone" : "visible");
		if(scrollMode==null || !scrollMode.equals("switch")) { //非轮转
			return;
		}
		//在轮转模式，处理图片
		if(getStyleSheet().getWidth().equals("auto") || getStyleSheet().getWidth().indexOf("%")!=-1) { 
			//作为轮转图片
			JSONObject recordImage = JSONUtils.findElement(getElementDefinition(), "elements", "fieldType", "imageName");
			if(recordImage!=null) { 
				if(getStyleSheet().getWidth().equals("auto")) { 
					getStyleSheet().setWidth(JSONUtils.getInt(recordImage, "imageWidth", 0) + ""); //以目标图片宽度作为division对象的宽度
				}
				else if(getStyleSheet().getWidth().indexOf("%")!=-1) {
					JSONUtils.setBoolean(recordImage, "autoSize", true); //图片自动处理大小
				}
			}
		}
	}
	
	private void resetChildView(View childView) throws Exception {
		RecordList recordList = (RecordList)getParentView();
		boolean isSwitch = scrollMode.equals("switch"); //是否轮转
		// Number of slots in the scroll body, including the two copies in switch mode.
		int recordCount = recordList.getRecordCount() + (isSwitch ? 2 : 0);
		// Only the generated record divisions carry recordIndex; -1 marks any other child.
		int recordIndex = JSONUtils.getInt(childView.getElementDefinition(), "recordIndex", -1);
		if(recordIndex!=-1) { //子记录
			// Points the list at the record this division shows.
			recordList.setRecordIndex(recordIndex);
			if(isSwitch) { //轮转
				// Each slot takes an equal share, rounded to two decimals: 5 slots give 20.0%, and
				// 3 slots give 33.33%.
				childView.getStyleSheet().setWidth(isSwitch ? (Math.round((1.0 / recordCount) * 10000) / 100.0) + "%" : "auto");
			}
		}
		else if(JSONUtils.getBoolean(childView.getElementDefinition(), "scrollBody")) { //滚动主体
			// With the body at slots * 100% and each slot at 1/slots of it, one record fills the
			// visible width; 5 slots give 500%.
			childView.getStyleSheet().setWidth(isSwitch ? (recordCount * 100) + "%" : "auto");
			scrollBody = childView;
		}
		else { //处理图片格式
			if(isSwitch && (childView instanceof Image) && JSONUtils.getBoolean(childView.getElementDefinition(), "autoSize")) {
				childView.getStyleSheet().setWidth("100%");
				int width = JSONUtils.getInt(childView.getElementDefinition(), "width", 0);
				int height = JSONUtils.getInt(childView.getElementDefinition(), "height", 0);
				// Height is given as a height:width ratio from the definition, with the width at
				// 100%.
				childView.getStyleSheet().setHeight(height + ":" + width); //等比例缩放
			}
		}
	}
	
	protected void doLayout(boolean changed, int left, int top, int right, int bottom) {
		super.doLayout(changed, left, top, right, bottom);
		// Scroll ranges need measured sizes, so they are built only once a layout has placed the
		// scroll body and its children.
		if(firstLayout && scrollBody!=null && scrollBody.getChildViews()!=null) {
			firstLayout = false;
			switchRecordIndex = 0;
			setControlBarRecordIndex(); //设置控制栏记录序号
			scrollRanges = generateScrollRules(); //生成滚动数组
			scrollRangeIndex = 0;
			// Jumps to the first range's start and schedules its animation.
			startupScroll(false); //启动滚动
		}
	}
	
	private List<ScrollRange> generateScrollRules() {
		// A speed of 0 turns off automatic scrolling: every duration comes out 0, and
		// startupScroll then schedules nothing.
		int scrollSpeed = JSONUtils.getInt(getParentView().getElementDefinition(), "scrollSpeed", 0);
		List<ScrollRange> scrollRanges = new ArrayList<ScrollRange>(); //滚动数据
		int width = getView().getWidth(); //当前视图宽度
		int height = getView().getHeight(); //当前视图高度
		int scrollBodyWidth = scrollBody.getView().getWidth(); //滚动体宽度
		int scrollBodyHeight = scrollBody.getView().getHeight(); //滚动体高度
		if(scrollMode.equals("switch")) { //轮转，按每条记录轮转
			// Width of one slot; range i moves from record i's slot to the next one. A body 500
			// wide with 3 records gives 100 and ranges 100 to 200, 200 to 300 and 300 to 400; the
			// last ends on the copy of record 0, which shows what range 0 starts from.
			double average = (scrollBodyWidth + 0.0) / (recordCount + 2);
			for(int i = 0; i < recordCount; i++) {
				// Each step slides for 500 ms after a pause of scrollSpeed, at least 1000 ms.
				scrollRanges.add(new ScrollRange((int)(average * (i + 1)), (int)(average * (i + 2)), scrollSpeed==0 ? 0 : 500, scrollSpeed==0 ? 0 : Math.max(1000, scrollSpeed)));
			}
			return scrollRanges;
		}
		if(!scrollJoin && scrollMode.equals("right")) {
			// The content travels the body length plus the view length, so the per-record speed is
			// scaled by that: 3 records, speed 2000, body 900 and view 300 give 3 * 2000 * 1200 /
			// 900 = 8000.
			scrollRanges.add(new ScrollRange(scrollBodyWidth, -width, recordCount * scrollSpeed * (scrollBodyWidth + width) / scrollBodyWidth, 0)); //向右滚动
		}
		else if(!scrollJoin && scrollMode.equals("left")) {
			scrollRanges.add(new ScrollRange(-width, scrollBodyWidth, recordCount * scrollSpeed * (scrollBodyWidth + width) / scrollBodyWidth, 0)); //向左滚动
		}
		else if(!scrollJoin && scrollMode.equals("bottom")) {
			scrollRanges.add(new ScrollRange(scrollBodyHeight, -height, recordCount * scrollSpeed * (scrollBodyHeight + height) / scrollBodyHeight, 0)); //向下滚动
		}
		else if(!scrollJoin && scrollMode.equals("up")) {
			scrollRanges.add(new ScrollRange(-height, scrollBodyHeight, recordCount * scrollSpeed * (scrollBodyHeight + height) / scrollBodyHeight, 0)); //向上滚动
		}
		else if(scrollJoin && scrollMode.equals("right")) {
			// The second half repeats the first, so offsets scrollBodyWidth / 2 and 0 look alike
			// and restarting at the start is seamless.
			scrollRanges.add(new ScrollRange(scrollBodyWidth / 2, 0, scrollSpeed * recordCount, 0)); //向右滚动
		}
		else if(scrollJoin && scrollMode.equals("left")) {
			scrollRanges.add(new ScrollRange(0, scrollBodyWidth / 2, scrollSpeed * recordCount, 0)); //向左滚动
		}
		else if(scrollJoin && scrollMode.equals("bottom")) {
			scrollRanges.add(new ScrollRange(scrollBodyHeight / 2, 0, scrollSpeed * recordCount, 0)); //向下滚动
		}
		else if(scrollJoin && scrollMode.equals("up")) {
			scrollRanges.add(new ScrollRange(0, scrollBodyHeight / 2, scrollSpeed * recordCount, 0)); //向上滚动	
		}
		// Any mode value not matched above leaves the list empty.
		return scrollRanges;
	}
	
	private void setControlBarRecordIndex() {
		RecordListControlBar recordListControlBar = (RecordListControlBar)ListUtils.findObjectByType(getChildViews(), RecordListControlBar.class, false);
		if(recordListControlBar!=null) {
			recordListControlBar.setCurrentRecordIndex(switchRecordIndex);
		}
	}
	
	/**
	 * 启动滚动
	 */
	private void startupScroll(boolean byTouch) {
		final ScrollRange scrollRange = scrollRanges.get(scrollRangeIndex);
		final boolean isHorizontalScroll = (scrollMode.equals("bottom") || scrollMode.equals("up")) ? false : true;
		// A scheduled start jumps to the range start; after a drag the current offset is kept.
		if(!byTouch) { //不是手工滚动
			if(isHorizontalScroll) {
				scrollBody.getView().setScrollX(scrollRange.start);
			}
			else {
				scrollBody.getView().setScrollY(scrollRange.start);
			}
		}
		// A duration of 0 means no automatic scrolling, so nothing is scheduled.
		if(scrollRange.duration!=0) {
			switchRunnableTask = new Runnable() {
				public void run() {
					int scroll = isHorizontalScroll ? scrollBody.getView().getScrollX() : scrollBody.getView().getScrollY();
					// Remaining time is proportional to the remaining distance: a range from 0 to
					// 400 over 8000 ms, resumed at offset 100, gives 6000.
					startupAnimator(scrollRange.end, Math.abs(scrollRange.duration * (scrollRange.end - scroll) / (scrollRange.end - scrollRange.start))); //用剩余距离重新计算持续时间
				}
			};
			// Stored so stopScroll and detaching can remove it before it runs.
			getAndroidClient().handler.postDelayed(switchRunnableTask, scrollRange.delay);
		}
	}
	
	/**
	 * 停止滚动
	 */
	private void stopScroll() {
		if(scrollAnimator!=null) {
			// The listener's canceled flag keeps this from advancing to the next range.
			scrollAnimator.cancel();
		}
		if(scrollMode.equals("switch")) { //轮转
			getAndroidClient().handler.removeCallbacks(switchRunnableTask);
		}
	}
	
	/**
	 * 启动动画
	 */
	private void startupAnimator(int end, int duration) {
		if(scrollAnimator==null) {
			// Created once, bound to the scroll body's scrollY in up and bottom modes and to
			// scrollX otherwise.
			scrollAnimator = ObjectAnimator.ofInt(scrollBody.getView(), (scrollMode.equals("bottom") || scrollMode.equals("up")) ? "scrollY" : "scrollX", new int[]{0});
			scrollAnimator.addListener(new Animator.AnimatorListener() {
				private boolean canceled = false;
				
				public void onAnimationCancel(Animator animation) {
					// Android also calls onAnimationEnd after a cancel; this flag keeps that end
					// from starting the next step.
					canceled = true;
				}

				public void onAnimationEnd(Animator animation) {
					if(!canceled) {
						onScrollAnimationEnd();
					}
				}

				public void onAnimationRepeat(Animator animation) {
					
				}

				public void onAnimationStart(Animator animation) {
					// Reset on every start because the same animator is reused.
					canceled = false;
				}
			});
		}
		// With a single value the animator runs from the property's current value to end, so it
		// continues from wherever the body is.
		scrollAnimator.setIntValues(end);
		scrollAnimator.setDuration(duration);
		scrollAnimator.start();
	}
	
	/**
	 * 滚动范围
	 *
	 */
	private class ScrollRange {
		/**
		 * Scroll offsets in pixels; end may be lower than start, or negative, when scrolling runs
		 * backwards.
		 */
		private int start; //开始位置
		private int end; //结束位置
		/**
		 * Milliseconds, as passed to setDuration and postDelayed.
		 */
		private int duration; //持续时间
		private int delay; //开始滚动前的延迟
		
		public ScrollRange(int start, int end, int duration, int delay) {
			super();
			this.start = start;
			this.end = end;
			this.duration = duration;
			this.delay = delay;
		}
	}
	
	/**
	 * 滚动动画完成
	 */
	public void onScrollAnimationEnd() {
		if(scrollRangeIndex==-1) { //手工滚动
			// After a drag, scrolling continues with the range that starts at the record now
			// shown.
			scrollRangeIndex = switchRecordIndex;
			setControlBarRecordIndex();
		}
		else {
			// Ranges run in a loop; with a single range, scrolling restarts from its start.
			scrollRangeIndex = scrollRangeIndex < scrollRanges.size() - 1 ? scrollRangeIndex + 1 : 0; //获取下一范围的序列号
			if(scrollMode.equals("switch")) { //轮转
				switchRecordIndex = switchRecordIndex < recordCount - 1 ? switchRecordIndex + 1 : 0;
				setControlBarRecordIndex();
			}
		}
		// Jumps to the new range's start, which in switch mode shows the same record as the copy
		// slot the last step ended on.
		startupScroll(false); //启动下次滚动
	}
	
	/**
	 * 加载子视图
	 */
	public void loadChildViews() {
		// Without scrolling, the element list is loaded once per record, each time after
		// setRecordIndex points the list at that record.
		if(scrollMode==null || scrollMode.equals("none")) { //非滚动模式
			RecordList recordList = (RecordList)getParentView();
			int recordCount = recordList.getRecordCount();
			for(int i = 0; i < recordCount; i++) {
				recordList.setRecordIndex(i);
				//加入分隔条定义
				if(getChildViews()!=null && (!getChildViews().isEmpty()) && recordList.getSeparatorDefinition()!=null) {
					JSONArray elements = JSONUtils.getJSONArray(getElementDefinition(), "elements");
					if(elements!=null && elements.length()>0 && JSONUtils.getJSONObject(elements, 0)!=recordList.getSeparatorDefinition()) {
						JSONUtils.addJSONArrayElement(getElementDefinition(), "elements", recordList.getSeparatorDefinition(), 0);
					}
				}
				else if(getChildViews()==null || getChildViews().isEmpty()) { //重建时第一条记录前不要分隔条
					JSONArray elements = JSONUtils.getJSONArray(getElementDefinition(), "elements");
					// A separator left at the head from an earlier load is taken out again.
					if(elements!=null && elements.length()>0 && JSONUtils.getJSONObject(elements, 0)==recordList.getSeparatorDefinition()) {
						elements.remove(0);
					}
				}
				super.loadChildViews();
			}
			return;
		}
		super.loadChildViews();
	}
}
