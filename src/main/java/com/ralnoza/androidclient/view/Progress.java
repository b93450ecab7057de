/*
 * Progress indicator whose child 0 is a ProgressBar and child 1 is a ProgressThumb. The children
 * read progress and secondaryProgress back through the getters when they draw or lay out. Every
 * change to the main value goes through updateProgress, which clamps it and invalidates both
 * children. A "nonQuantifiable" progress animates itself with a self-rescheduling handler timer in
 * scroll. A "seekable" rect progress lets the user tap or drag, then reports the value to its
 * ProgressEventListener. init must run after the children exist, because it casts and resizes
 * them.
 */
package com.ralnoza.androidclient.view;

import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;
import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.MotionUtils;
import com.ralnoza.androidclient.util.StringUtils;

import org.json.JSONObject;

/**
 * 进度条控件
 */
public class Progress extends Division {
	
	/**
	 * Compared against "nonQuantifiable" and "seekable"; other values get neither the timer nor
	 * touch handling.
	 */
	private String progressType;	//进度类型
	/**
	 * In switch-image mode this holds an index into switchImages rather than a percentage.
	 */
	private float progress = 0.0f; //当前进度，取值范围为0..100
	private float secondaryProgress = 0.0f; //辅助进度，取值范围为0..100
	private ProgressEventListener progressEventListener; //进度事件监听器
	
	private String[] switchImages; //用于非定量进度改变背景图片方式的图片组
	private boolean touchOnThumb; //是否在thumb上点击或移动
	
	public Progress(Activity activity, JSONObject viewDefinition, View parentView) {
		super(activity, viewDefinition, parentView);
		
		progressType = JSONUtils.getString(viewDefinition, "progressType");
		if("nonQuantifiable".equals(progressType)) { //非定量
			// "images" is a comma-separated list. When switchImage is off the array stays null, so
			// scroll uses the sliding percentage animation instead.
			switchImages = JSONUtils.getBoolean(viewDefinition, "switchImage") ? JSONUtils.getString(viewDefinition, "images").split(",") : null; //用于非定量进度改变背景图片方式的图片组
		}
	}

	/**
	 * @see com.ralnoza.androidclient.view.Division#init()
	 */
	@Override
	public void init() {
		super.init();
		// Touch seeking is wired only for seekable progress drawn as a rect.
		if("seekable".equals(progressType) && "rect".equals(getStyleSheet().getShape())) { //矩形可定位进度条
			addTouchEventListener();
		}
		//非定量进度？
		if("nonQuantifiable".equals(progressType)) {
			// The first scroll call only schedules the timer; it does not move or redraw anything.
			scroll(true);
		}
		//矩形进度条需要重新计算进度条及进度标记的大小
		if("rect".equals(getStyleSheet().getShape()) && getChildViews()!=null && !getChildViews().isEmpty()) {
			// Relies on the child order: index 0 is the bar and index 1 is the thumb.
			ProgressThumb thumb = (ProgressThumb)getChildViews().get(1); //获取进度标记
			//重新设置宽度和高度
			double width = StringUtils.parseInt(thumb.getStyleSheet().getWidth(), 0);
			thumb.getStyleSheet().setWidth("" + width);
			thumb.getStyleSheet().setHeight("" + StringUtils.parseInt(thumb.getStyleSheet().getHeight(), 0));
			if(width>0) {
				width = DimensionUtils.dp2px(getActivity(), width);
				ProgressBar bar = (ProgressBar)getChildViews().get(0); //获取进度条
				// Half the thumb width on each side lines the thumb's centre up with the bar's
				// ends. For example, a 40px thumb gives 20px margins, so at 0 the thumb centre
				// sits at 20px, where the bar starts.
				bar.getStyleSheet().setMarginLeft(width/2);
				bar.getStyleSheet().setMarginRight(width/2);
			}
		}
	}

	/**
	 * 启动滚动
	 */
	public void startScroll() {
		scroll(true);
	}
	
	/**
	 * 滚动进度
	 */
	private void scroll(final boolean first) {
		// Returning without posting ends the timer loop; startScroll restarts it.
		if(!isVisible()) { //控件已隐藏
			return;
		}
		// "speed" in ms is the length of one full sweep. In uniform mode, 120 steps of 1/120 each
		// wait speed/120. Otherwise, with speed 3000: 900ms (30%) at zero, about 15.6ms per 1/24
		// step up to 80 (300ms, 10%), then 75ms per 1/120 step up to 100 (1800ms, 60%).
		double interval = JSONUtils.getInt(getElementDefinition(), "speed", 3000); //每次滚动的时间间隔
		if(switchImages!=null) { //切换图片方式的非定量进度条
			// Cycles the index 0..length-1 and wraps to 0; the first pass always resets it to 0.
			progress = (first || progress==switchImages.length-1 ? 0 : progress + 1);
			if(!first) {
				getView().invalidate();
			}
		}
		else {
			double step = 1 / 120.0; //每次滚动的进度比例
			if(JSONUtils.getBoolean(getElementDefinition(), "uniform")) { //是否匀速
				interval *= step;
			}
			else {
				if(progress==0) {
					interval *= 0.3;
				}
				else if(progress<80) { //前80%
					step = 1 / 24.0;
					interval = 0.1 * interval * step / 0.8;
				}
				else { //后20%
					interval = 0.6 * interval * step / 0.2;
				}
			}
			float scrollPosition = (float)(progress + 100.0 * step);
			if(!first) {
				// Reaching 100 wraps to 0, so the bar loops for as long as the view stays visible.
				updateProgress(scrollPosition>=100 ? 0 : scrollPosition);
			}
		}
		//设置定时器函数
		getAndroidClient().handler.postDelayed(new Runnable() {

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				scroll(false);
			}
			
		}, Math.max(1, (int)interval));
	}
	
	@Override
	protected void draw(ShapeDrawable drawable, Canvas canvas, final StyleSheet styleSheet, String backgroundImageType) throws Exception {
		// Save and restore keep the rotation below from leaking into later drawing on this canvas.
		int saveCount = canvas.save();
		if(switchImages!=null) {
			// progress is used here as the image index, and the background image is replaced on
			// every draw.
			styleSheet.setBackgroundImage(new StyleSheet.StyleMap<String, String>(switchImages[(int)progress]));
		}
		else if("nonQuantifiable".equals(progressType) && "oval".equals(getStyleSheet().getShape())) { //非定量的圆形进度条
			Shape shape = drawable.getShape(); //获取初始shape
			// Spins the whole drawing by the progress fraction of a turn; for example, 25 rotates
			// by 90 degrees about the centre.
			canvas.rotate(360f * progress / 100f, shape.getWidth()/2, shape.getHeight()/2); //旋转画布
		}
		super.draw(drawable, canvas, styleSheet, backgroundImageType);
		canvas.restoreToCount(saveCount);
	}

	/**
	 * 设置当前进度
	 * @param progress
	 */
	public void setProgress(float progress) {
		// While a thumb drag is in progress, outside updates are ignored so they don't fight the
		// finger.
		if(!touchOnThumb) { //没有在thumb上点击或移动
			updateProgress(progress);
		}
	}
	
	/**
	 * 更新进度
	 * @param progress
	 */
	private void updateProgress(float progress) {
		// Clamps to 0..100; an unchanged value skips the redraw.
		progress = Math.min(100, Math.max(0, progress));
		if(this.progress==progress) {
			return;
		}
		this.progress = progress;
		//更新进度条
		getChildViews().get(0).getView().invalidate();
		//更新进度标记
		getChildViews().get(1).getView().invalidate();
		// requestLayout is needed because ProgressThumb computes its position from progress in
		// layout.
		getChildViews().get(1).getView().requestLayout();
	}

	/**
	 * 设置当前辅助进度
	 * @param secondaryProgress
	 */
	public void setSecondaryProgress(float secondaryProgress) {
		// Secondary progress affects only the bar, so only child 0 is redrawn.
		secondaryProgress = Math.min(100, Math.max(0, secondaryProgress));
		if(this.secondaryProgress==secondaryProgress) {
			return;
		}
		this.secondaryProgress = secondaryProgress;
		//更新进度条
		getChildViews().get(0).getView().invalidate();
	}
	
	/**
	 * 添加触屏事件
	 */
	private void addTouchEventListener() {
		setTouchEventListener(new Activity.TouchEventListener(null) {

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onClick(android.view.MotionEvent)
			 */
			@Override
			public boolean onClick(MotionEvent event) throws Exception {
				super.onClick(event);
				ProgressBar bar = (ProgressBar)getChildViews().get(0); //获取进度条
				// A tap that MotionUtils reports as on the bar jumps progress to the tap point and
				// fires seek.
				int[] position = MotionUtils.isTouchOn(bar.getView(), -1, 16, event); //点击在进度条上
				if(position!=null) { //是
					setProgress(event); //设置进度
					onSeek(); //引发seek事件
				}
				return true;
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onTouchStart(android.view.MotionEvent)
			 */
			@Override
			public boolean onTouchStart(MotionEvent event) throws Exception {
				View thumb = getChildViews().get(1); //获取进度标记
				// Dragging mode is decided once, at touch start, by whether the touch lands on the
				// thumb.
				touchOnThumb = MotionUtils.isTouchOn(thumb.getView(), 30, 30, event)!=null; //是否在thumb上点击
				return super.onTouchStart(event);
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onTouchMove(android.view.MotionEvent)
			 */
			@Override
			public void onTouchMove(MotionEvent event) throws Exception {
				super.onTouchMove(event);
				if(touchOnThumb) { //在thumb上点击
					setProgress(event); //设置进度
				}
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onTouchEnd(android.view.MotionEvent)
			 */
			@Override
			public void onTouchEnd(MotionEvent event) throws Exception {
				super.onTouchEnd(event);
				if(touchOnThumb) { //在thumb上点击
					onSeek(); //引发seek事件
					// Clearing the flag after the seek event lets setProgress(float) update the
					// bar again.
					touchOnThumb = false; //进度调整结束
				}
			}
		});
	}
	
	/**
	 * 设置当前进度
	 * @param event
	 */
	private void setProgress(MotionEvent event) {
		int[] position = new int[2];
		ProgressBar bar = (ProgressBar)getChildViews().get(0); //获取进度条
		bar.getView().getLocationOnScreen(position); //获取进度条位置
		//重新计算进度
		updateProgress((event.getRawX() - position[0]) / (float)bar.getView().getWidth() * 100f);
	}
	
	/**
	 * 引发seek事件
	 */
	private void onSeek() {
		// Listener exceptions are logged rather than passed back to the touch handler.
		try {
			if(progressEventListener!=null) {
				progressEventListener.onSeek(progress);
			}
		}
		catch (Exception e) {
			Log.e("Progress", "onSeek", e);
		}
	}
	
	/**
	 * 获取当前进度
	 * @return Returns the progress.
	 */
	public float getProgress() {
		return progress;
	}
	
	/**
	 * 获取当前辅助进度
	 * @return Returns the secondaryProgress.
	 */
	public float getSecondaryProgress() {
		return secondaryProgress;
	}
	
	/**
	 * @param progressEventListener The progressEventListener to set.
	 */
	public void setProgressEventListener(ProgressEventListener progressEventListener) {
		this.progressEventListener = progressEventListener;
	}

	/**
	 * @return Returns the progressType.
	 */
	public String getProgressType() {
		return progressType;
	}
	
	/**
	 * 进度事件监听接口
	 */
	public static interface ProgressEventListener {
		/**
		 * Receives the clamped 0..100 value after a tap or at the end of a drag.
		 */
		public void onSeek(float progress) throws Exception;
	}
}
