/*
 * Shows a month calendar built from three side-by-side panels for the previous, current and next
 * month, inside a horizontally scrolled body three viewports wide that is kept scrolled to the
 * middle panel. initDialogBody fills in only the middle panel; after the first layout the
 * neighbouring panels are built and written with a delay, and onInitChildView registers every day
 * cell into dayPickers. Swiping, or turning the middle year or month picker, ends in update, which
 * recentres the body and rewrites every loaded panel for the new month. Clicking a day in the
 * middle panel records the selection, and doOk returns it through the parameters.
 */
package com.ralnoza.androidclient.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DateTimeUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.LunarUtils;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 日历
 *
 */
public class CalendarDialog extends com.ralnoza.androidclient.dialog.Dialog {

	/**
	 * Fetched lazily as the dialog's "today" child style and copied into each day cell's activated
	 * state.
	 */
	private StyleSheet todayStyleSheet;
	private View[] datePickerViews = new View[3]; //日期选择器，0:上个月;1:本月;2:下个月
	private Map<Integer, List<View>> dayPickers = new HashMap<>(); //日期选择器，key=index，0:上个月;1:本月;2:下个月，value=List<View>
	private ListPicker[] yearPickers = new ListPicker[3]; //年份选择器，0:上个月;1:本月;2:下个月
	private ListPicker[] monthPickers = new ListPicker[3]; //月份选择器，0:上个月;1:本月;2:下个月
	private View calendarScrollView;
	private View calendarBody;
	/**
	 * Year and 0-based month shown in the middle panel; the side panels and all picker items are
	 * derived from these two fields.
	 */
	private int currentYear; //当前选择的年份
	private int currentMonth; //当前选择的月份
	/**
	 * The selection is a year, a 0-based month and a day; selectedYear stays 0 while nothing is
	 * chosen, which doOk treats as no result.
	 */
	private int selectedYear; //已选择的年
	private int selectedMonth; //已选择的月
	private int selectedDay; //已选择的日
	private View selectedDayView; //已选择的日期View
	
	public CalendarDialog(Map<String, Object> parameters) {
		super(parameters);
		// The initial date comes from the "date" parameter, else from parsing the text of the
		// "editText" parameter; only a date found this way becomes the selection, while falling
		// back to today leaves nothing selected.
		Date date = (Date)parameters.get("date");
		if(date==null) {
			EditText editText = (EditText)getParameters().get("editText");
			if(editText!=null) {
				date = DateTimeUtils.parseDate(editText.getText().toString(), null);
			}
		}
		if(date==null) {
			date = DateTimeUtils.date();
		}
		else { //有选择的日期
			selectedYear = DateTimeUtils.getYear(date);
			selectedMonth = DateTimeUtils.getMonth(date);
			selectedDay = DateTimeUtils.getDay(date);
		}
		currentYear = DateTimeUtils.getYear(date);
		currentMonth = DateTimeUtils.getMonth(date);
		String[][] yearItems = generateYearItems();
		String[][] monthItems = generateMonthItems();
		for(int i=0; i<yearPickers.length; i++) {
			// The middle year picker lists 21 years with the current one at index 10, and the
			// middle month picker starts at currentMonth + 1 because its index 0 is a sentinel;
			// side pickers start at index 1, the middle of their three items.
			yearPickers[i] = new ListPicker(yearItems[i], 3, "yearPicker", true, i==1 ? 10 : 1);
			monthPickers[i] = new ListPicker(monthItems[i], 3, "monthPicker", true, i==1 ? currentMonth + 1 : 1);
		}
		yearPickers[1].setListPickerListener(new ListPicker.ListPickerListener() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.dialog.ListPicker.ListPickerListener#onChanged(int)
			 */
			@Override
			public void onChanged(int index) {
				// Index 10 is currentYear, so the year shifts by index - 10; index 12, for
				// example, moves two years forward and keeps the month.
				update(currentYear - 10 + index, currentMonth);
			}
		});
		// Indices 1 to 12 map to months 0 to 11 of the current year.
		monthPickers[1].setListPickerListener(new ListPicker.ListPickerListener() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.dialog.ListPicker.ListPickerListener#onChanged(int)
			 */
			@Override
			public void onChanged(int index) {
				//0:上一年12月，13:下一年1月
				update(currentYear + (index==0 ? -1 : (index==13 ? 1 : 0)), index==0 ? 11 : (index==13 ? 0 : index - 1));
			}
		});
	}
	
	/**
	 * 生成年份列表
	 * @return
	 */
	private String[][] generateYearItems() {
		int year;
		String[][] yearItems = new String[3][];
		for(int i=0; i<yearItems.length; i++) {
			// Entry 1 holds 21 years from currentYear - 10; entries 0 and 2 hold three years whose
			// middle one is the year of the previous or next month. For year Y in month 0 the
			// previous panel starts at Y-2, so index 1 shows Y-1; in month 11 the next panel
			// starts at Y, so index 1 shows Y+1.
			year = currentYear - (i==1 ? 10 : (i==0 ? (currentMonth==0 ? 2 : 1) : (currentMonth==11 ? 0 : 1)));
			yearItems[i] = new String[i==1 ? 21 : 3];
			for(int j=0; j<yearItems[i].length; j++) {
				yearItems[i][j] = year++ + "年";
			}
		}
		return yearItems;
	}

	/**
	 * 生成月份列表
	 * @return
	 */
	private String[][] generateMonthItems() {
		int month;
		String[][] monthItems = new String[3][];
		for(int i=0; i<monthItems.length; i++) {
			// Labels run from start + 1 onward and any value outside 1..12 becomes null. The
			// middle list runs 0..13, putting null sentinels around 1月 to 12月; for currentMonth 0
			// the previous panel gets 11, 12, 13, i.e. 11月, 12月, null, so index 1 reads 12月, and
			// for currentMonth 11 the next panel gets null, 1月, 2月.
			month = (i==1 ? -1 : (i==0 ? (currentMonth==0 ? 10 : currentMonth - 2) : (currentMonth==11 ? -1 : currentMonth)));
			monthItems[i] = new String[i==1 ? 14 : 3];
			for(int j=0; j<monthItems[i].length; j++) {
				month++;
				monthItems[i][j] = month>=1 && month<=12 ? (month + "月") : null;
			}
		}
		return monthItems;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#getDialogStyleClassName()
	 */
	@Override
	protected String getDialogStyleClassName() {
		return "calendarDialog";
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#doOk(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.View)
	 */
	@Override
	protected void doOk(Activity activity, View view) throws Exception {
		// Only a chosen day produces a result: the date text with a 1-based month and its parsed
		// Date go into the parameters for the caller; otherwise the dialog finishes without a
		// result being set here.
		if(selectedYear!=0) {
			String dateText = selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay;
			getParameters().put("date", DateTimeUtils.parseDate(dateText, null));
			getParameters().put("dateText", dateText);
			activity.setResult(android.app.Activity.RESULT_OK); //设置返回代码
		}
		activity.finish();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#initDialogBody(org.json.JSONObject)
	 */
	@Override
	protected void initDialogBody(JSONObject parentElementDefinition) {
		// The tree is scroll view, then a non-wrapping body so the three panels stay on one row,
		// then the panels; the flags set in each definition let onInitChildView and
		// onPageElementCreated recognise the views later.
		JSONObject calendarScrollViewDefinition = ServiceFactory.getPageService().generatePageElement(parentElementDefinition, "division");
		JSONUtils.setBoolean(calendarScrollViewDefinition, "calendarScrollView", true);
		
		JSONObject calendarBodyDefinition = ServiceFactory.getPageService().generatePageElement(calendarScrollViewDefinition, "division");
		JSONUtils.setBoolean(calendarBodyDefinition, "calendarBody", true);
		JSONUtils.setString(calendarBodyDefinition, "wrap", "no");
		JSONObject datePickerDefinition;
		for(int i=0; i<3; i++) {
			datePickerDefinition = ServiceFactory.getPageService().generatePageElement(calendarBodyDefinition, "division"); //日期选择器
			JSONUtils.setString(datePickerDefinition, "wrap", "auto");
			JSONUtils.setInt(datePickerDefinition, "datePickerIndex", i);
			// Only the current-month panel gets content now; panels 0 and 2 stay empty until
			// writeDatePicker fills them after the first layout.
			if(i==1) {
				loadDatePickerDefinition(datePickerDefinition, i);
			}
		}
	}
	
	/**
	 * 加载日历选择器定义
	 * @param datePickerDefinition
	 * @param datePickerIndex
	 */
	private void loadDatePickerDefinition(JSONObject datePickerDefinition, int datePickerIndex) {
		JSONObject yearMonthBarDefinition = ServiceFactory.getPageService().generatePageElement(datePickerDefinition, "division"); //年月分栏
		JSONUtils.setString(yearMonthBarDefinition, "styleClassName", "yearMonthBar");
		yearPickers[datePickerIndex].init(yearMonthBarDefinition);
		monthPickers[datePickerIndex].init(yearMonthBarDefinition);
		
		// Sunday comes first, so columns 0 and 6 get the weekend styles.
		String[] weeks = {"日", "一", "二", "三", "四", "五", "六"};
		for(int i=0; i<weeks.length; i++) {
			JSONObject weekDefinition = ServiceFactory.getPageService().generatePageElement(datePickerDefinition, "textView");
			JSONUtils.setString(weekDefinition, "styleClassName", i==0 || i==6 ? "weekend" : "week");
			JSONUtils.setInt(weekDefinition, "week", i);
			JSONUtils.setString(weekDefinition, "text", weeks[i]);
		}
		
		JSONObject dayDefinition;
		// Six rows of seven cells cover any month however its first day falls; each cell's "day"
		// value is its index 0..41, and its two text children, day number first and lunar label
		// second, are read by position in writeDays and onClick.
		for(int i=0; i<6; i++) {
			for(int j=0; j<weeks.length; j++) {
				dayDefinition = ServiceFactory.getPageService().generatePageElement(datePickerDefinition, "division"); //日期
				JSONUtils.setString(dayDefinition, "styleClassName", j==0 || j==6 ? "weekendDay" : "day");
				JSONUtils.setString(dayDefinition, "wrap", "always");
				JSONUtils.setInt(dayDefinition, "day", i * 7 + j);
				JSONUtils.setBoolean(ServiceFactory.getPageService().generatePageElement(dayDefinition, "textView"), "dayNumber", true); //日
				JSONUtils.setBoolean(ServiceFactory.getPageService().generatePageElement(dayDefinition, "textView"), "lunar", true); //农历
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#onInitChildView(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.pages.DialogPage, com.ralnoza.androidclient.view.View, com.ralnoza.androidclient.model.StyleSheet)
	 */
	@Override
	public void onInitChildView(final Activity activity, DialogPage parentPage, final View view, final StyleSheet styleSheet) throws Exception {
		super.onInitChildView(activity, parentPage, view, styleSheet);
		if(JSONUtils.getBoolean(view.getElementDefinition(), "calendarScrollView")) {
			//日历滚动
			calendarScrollView = view;
			styleSheet.setWidth("100%");
		}
		else if(JSONUtils.getBoolean(view.getElementDefinition(), "calendarBody")) {
			//日历身体
			calendarBody = view;
			// The body is three viewports wide, so each panel at 33.33% fills exactly the visible
			// width of the scroll view.
			styleSheet.setWidth("300%");
		}
		else {
			int datePickerIndex = JSONUtils.getInt(view.getElementDefinition(), "datePickerIndex", -1);
			if(datePickerIndex!=-1) { //日期选择器
				styleSheet.setWidth("33.33%");
				styleSheet.setMarginLeft(DimensionUtils.dp2px(activity, 3)); //左边空隙
			}
			else if(JSONUtils.getInt(view.getElementDefinition(), "week", -1)>0) { //星期
				styleSheet.setBorderLeftWidth(0);
			}
			else {
				int day = JSONUtils.getInt(view.getElementDefinition(), "day", -1);
				if(day>=0) { //日期
					// Cells drop the left border except in column 0, and always the top border, so
					// the grid draws single lines.
					if(day%7>0) {
						styleSheet.setBorderLeftWidth(0);
					}
					styleSheet.setBorderTopWidth(0);
					//今天的样式
					if(todayStyleSheet==null) {
						todayStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(getDialogStyleSheet(), "today");
					}
					// The today colours and image go into the "activated_normal" state, which
					// writeDays switches on with setActivated for today's cell.
					styleSheet.getFontColor().put("activated_normal", todayStyleSheet.getFontColor().get(null));
					styleSheet.getBackgroundColor().put("activated_normal", todayStyleSheet.getBackgroundColor(null));
					styleSheet.getBackgroundImage().put("activated_normal", todayStyleSheet.getBackgroundImage().get(null));
					
					// Cells are grouped by their parent panel's index in creation order, which is
					// row-major, so list position i is grid cell i as writeDays assumes.
					datePickerIndex = JSONUtils.getInt(view.getParentView().getElementDefinition(), "datePickerIndex", -1);
					List<View> days = dayPickers.get(datePickerIndex);
					if(days==null) {
						days = new ArrayList<View>();
						dayPickers.put(datePickerIndex, days);
					}
					days.add(view);
					// Only middle-panel cells react to clicks, which lets onClick take the month
					// from currentYear and currentMonth.
					if(datePickerIndex==1) { //本月
						//注册事件
						view.setTouchEventListener(new Activity.TouchEventListener(null) {
							/* (non-Javadoc)
							 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onClick(android.view.MotionEvent)
							 */
							@Override
							public boolean onClick(MotionEvent event) throws Exception {
								super.onClick(event);
								CalendarDialog.this.onClick(view);
								return true;
							}
						});
					}
				}
				else if(JSONUtils.getBoolean(view.getElementDefinition(), "dayNumber")) { //日期数字
					ServiceFactory.getStyleService().inheritFontStyle(styleSheet, view.getParentView().getStyleSheet());
				}
				else if(JSONUtils.getBoolean(view.getElementDefinition(), "lunar")) { //农历
					ServiceFactory.getStyleService().inheritFontStyle(styleSheet, view.getParentView().getStyleSheet());
					StyleSheet lunarStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(getDialogStyleSheet(), "lunar");
					styleSheet.setFontSize(lunarStyleSheet.getFontSize());
				}
				else {
					//年份/月份选择器
					for(int i=0; i<yearPickers.length; i++) {
						yearPickers[i].onResetStyleSheet(view, styleSheet);
						monthPickers[i].onResetStyleSheet(view, styleSheet);
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.dialog.Dialog#onPageElementCreated(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.pages.DialogPage, com.ralnoza.androidclient.view.View)
	 */
	@Override
	public void onPageElementCreated(Activity activity, DialogPage parentPage, View view) throws Exception {
		super.onPageElementCreated(activity, parentPage, view);
		int datePickerIndex = JSONUtils.getInt(view.getElementDefinition(), "datePickerIndex", -1);
		if(datePickerIndex!=-1) { //日期选择器
			// Panel views are kept by index so writeDatePicker can later build panels 0 and 2 into
			// them.
			datePickerViews[datePickerIndex] = view;
			yearPickers[datePickerIndex].onPageElementCreated(view);
			monthPickers[datePickerIndex].onPageElementCreated(view);
		}
		else if(calendarScrollView==view){
			//日历滚动
			view.getView().addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
				private boolean first = true;
				
				@Override
				public void onLayoutChange(android.view.View v, int left,
						int top, int right, int bottom, int oldLeft,
						int oldTop, int oldRight, int oldBottom) {
					// Every layout pass recentres the body on the middle panel, since the scroll
					// offset depends on the measured viewport width.
					calendarBody.getView().setScrollX(calendarScrollView.getView().getWidth());
					if(first) {
						first = false;
						writeDatePicker(1); //先写本月，其它月份稍后加载，减轻界面卡顿
						// Panel 0 is written after 200 ms and panel 2 after 400 ms; until then
						// dayPickers has no key for them, so update skips them.
						for(int i=0; i<2; i++) {
							final int pickerIndex = i==0 ? 0 : 2;
							datePickerViews[0].getActivity().getAndroidClient().handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									writeDatePicker(pickerIndex);
								}
							}, (i + 1) * 200);
						}
					}
				}
			});
			view.getView().setOnTouchListener(new android.view.View.OnTouchListener() {
				@Override
				public boolean onTouch(android.view.View v, MotionEvent event) {
					calendarScrollView.getActivity().addTouchEventListener(true, event, new Activity.TouchEventListener(null) {
						// startX starts at the raw X of the event that registered this listener;
						// each move scrolls the body by the finger's travel since the last move,
						// so dragging left reveals the next month.
						private float startX = event.getRawX();
						
						/* (non-Javadoc)
						 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onTouchMove(android.view.MotionEvent)
						 */
						@Override
						public void onTouchMove(MotionEvent event) throws Exception {
							super.onTouchMove(event);
							calendarBody.getView().scrollBy((int)(startX - event.getRawX()), 0);
							startX = event.getRawX();
						}

						/* (non-Javadoc)
						 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onTouchEnd(android.view.MotionEvent)
						 */
						@Override
						public void onTouchEnd(MotionEvent event) throws Exception {
							super.onTouchEnd(event);
							onScrollEnd();
						}
					});
					// Returning false leaves the event unconsumed for other handlers.
					return false;
				}
			});
		}
	}
	
	/**
	 * 写日期选择器
	 * @param datePickerIndex
	 */
	private void writeDatePicker(int datePickerIndex) {
		try {
			if(datePickerIndex!=1) {
				// A side panel is built into its existing empty view and its child views are
				// created, which runs onInitChildView and registers its day cells before writeDays
				// reads them.
				loadDatePickerDefinition(datePickerViews[datePickerIndex].getElementDefinition(), datePickerIndex);
				datePickerViews[datePickerIndex].loadChildViews();
			}
			writeDays(datePickerIndex);
		}
		catch(Exception e) {
			Log.e("CalendarDialog", "loadDatePickerDefinition", e);
		}
	}
	
	/**
	 * 写日期
	 * @param datePickerIndex
	 * @throws Exception
	 */
	private void writeDays(int datePickerIndex) throws Exception {
		int year = currentYear;
		int month = currentMonth;
		// The panel's month is the current one shifted by -1 or +1 with year wrap; panel 0 for
		// month 0, for example, is month 11 of the previous year.
		if(datePickerIndex==0 && --month==-1) { //上一月
			year--;
			month = 11;
		}
		else if(datePickerIndex==2 && ++month==12) { //下一月
			year++;
			month = 0;
		}
		Date date = DateTimeUtils.parseDate(year + "-" + (month + 1) + "-" + 1, null);
		// The month's length is the day number of its last date, found by adding one month to the
		// 1st and stepping back one day.
		int days = DateTimeUtils.getDay(DateTimeUtils.add(DateTimeUtils.add(date, Calendar.MONTH, 1), Calendar.DATE, -1));
		Date currentDate = DateTimeUtils.date();
		// These locals shadow the fields and hold today's date for the highlight, while year and
		// month here are the panel's.
		int currentYear = DateTimeUtils.getYear(currentDate);
		int currentMonth = DateTimeUtils.getMonth(currentDate);
		int currentDay = DateTimeUtils.getDay(currentDate);
		List<View> dayViews = dayPickers.get(datePickerIndex);
		// day starts at 1 - getWeek of the 1st and is pre-incremented per cell, so cell i shows 2
		// - getWeek + i; with getWeek 4, cells 0 to 2 get -2 to 0 and stay blank and cell 3 shows
		// 1, and values above the month length are blank too.
		int day = 1 - DateTimeUtils.getWeek(date);
		TextView dayNumberView;
		TextView lunarView;
		boolean blank;
		for(int i=0; i<dayViews.size(); i++) {
			View dayView = dayViews.get(i);
			//更新今天的状态
			dayView.setActivated(currentYear==year && currentMonth==month && currentDay==day + 1);
			// A match also re-finds selectedDayView after update cleared it.
			if(selectedYear==year && selectedMonth==month && selectedDay==day+1) { //已选择
				dayView.setSelected(true);
				selectedDayView = dayView;
			}
			else {
				dayView.setSelected(false);
			}
			//写日期
			blank = ++day<=0 || day>days;
			dayNumberView = (TextView)dayView.getChildViews().get(0);
			dayNumberView.setText(blank ? "" : (day + "")); //日期
			lunarView = (TextView)dayView.getChildViews().get(1);
			if(blank) {
				lunarView.setText(""); //农历
			}
			else {
				Date dayDate = DateTimeUtils.add(date, Calendar.DATE, day-1);
				try {
					String lunar = LunarUtils.getLunarDay(dayDate);
					// On the first day of a lunar month the lunar month name is shown instead of
					// the day name.
					if("初一".equals(lunar)) {
						lunar = LunarUtils.getLunarMonth(dayDate);
					}
					lunarView.setText(lunar);
				}
				catch(Exception e) {
					lunarView.setText("");
				}
			}
		}
	}
	
	/**
	 * 滚动结束，把日历移动到合适的位置
	 */
	private void onScrollEnd() {
		int year = currentYear;
		int month = currentMonth;
		int selectedDatePickerIndex;
		int scrollX = calendarBody.getView().getScrollX();
		// The release position picks a panel: more than a fifth of a width left of centre means
		// the previous month, more than a fifth right means the next, else the current; with width
		// 1000, scrollX 750 gives panel 0 and 1250 gives panel 2.
		if(scrollX<calendarScrollView.getView().getWidth()*0.8) { //上一个月
			selectedDatePickerIndex = 0;
		}
		else if(scrollX>calendarScrollView.getView().getWidth()*1.2) { //下一个月
			selectedDatePickerIndex = 2;
		}
		else { //本月
			selectedDatePickerIndex = 1;
		}
		if(selectedDatePickerIndex==0 && --month==-1) { //上一月
			year--;
			month = 11;
		}
		else if(selectedDatePickerIndex==2 && ++month==12) { //下一月
			year++;
			month = 0;
		}
		// The body animates over 300 ms to the chosen panel; at the end update recentres it and
		// rewrites all panels for the new month, so the view looks unchanged after the jump.
		ObjectAnimator animator = ObjectAnimator.ofInt(calendarBody.getView(), "scrollX", new int[] {calendarScrollView.getView().getWidth() * selectedDatePickerIndex});
		animator.setDuration(300);
		final int newYear = year;
		final int newMonth = month;
		animator.addListener(new Animator.AnimatorListener() {
			/* (non-Javadoc)
			 * @see android.animation.Animator.AnimatorListener#onAnimationCancel(android.animation.Animator)
			 */
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			/* (non-Javadoc)
			 * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
			 */
			@Override
			public void onAnimationEnd(Animator animation) {
				CalendarDialog.this.update(newYear, newMonth);
			}

			/* (non-Javadoc)
			 * @see android.animation.Animator.AnimatorListener#onAnimationRepeat(android.animation.Animator)
			 */
			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			/* (non-Javadoc)
			 * @see android.animation.Animator.AnimatorListener#onAnimationStart(android.animation.Animator)
			 */
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
		});
		animator.start();
	}
	
	/**
	 * 更新年、月
	 * @param newYear
	 * @param newMonth
	 */
	private void update(int newYear, int newMonth) {
		try {
			// The scroll is reset to the middle panel even when the month is unchanged, which
			// undoes a swipe that snapped back or a year pick at index 10.
			View calendarBodyView = calendarScrollView.getChildViews().get(0);
			calendarBodyView.getView().setScrollX(calendarScrollView.getView().getWidth());
			// Picker items and day cells are regenerated only when the year or month actually
			// changes.
			if(newYear!=CalendarDialog.this.currentYear || newMonth!=CalendarDialog.this.currentMonth) {
				CalendarDialog.this.currentYear = newYear;
				CalendarDialog.this.currentMonth = newMonth;
				String[][] yearItems = generateYearItems();
				String[][] monthItems = generateMonthItems();
				for(int i=0; i<yearPickers.length; i++) {
					yearPickers[i].setItems(yearItems[i], i==1 ? 10 : 1);
					monthPickers[i].setItems(monthItems[i], i==1 ? currentMonth + 1 : 1);
				}
				selectedDayView = null; //切换时清除已选择的日期View
				for(int i=0; i<3; i++) {
					if(dayPickers.containsKey(i)) { //未加载的相邻月份稍后按新的年月写入
						writeDays(i);
					}
				}
			}
		}
		catch(Exception e) {
			Log.e("CalendarDialog", "writeDatePicker", e);
		}
	}
	
	/**
	 * 响应日期点击
	 */
	private void onClick(final View dayView) {
		// The work is queued on the client handler instead of running inside the touch callback.
		dayView.getActivity().getAndroidClient().handler.post(new Runnable() {
			@Override
			public void run() {
				// The day is read from the cell's number text, so blank padding cells are ignored;
				// year and month come from the current fields because only middle cells are
				// clickable.
				String text = ((android.widget.TextView)dayView.getChildViews().get(0).getInnerView()).getText().toString();
				if(text==null || text.isEmpty()) {
					return;
				}
				if(selectedDayView!=null) {
					selectedDayView.setSelected(false);
				}
				selectedYear = currentYear;
				selectedMonth = currentMonth;
				selectedDay = Integer.parseInt(text);
				selectedDayView = dayView;
				dayView.setSelected(true);
			}
		});
	}
}
