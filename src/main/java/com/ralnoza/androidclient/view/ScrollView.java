/*
 * Builds a scrollable container element that wraps its content in a platform vertical scroll view,
 * a horizontal scroll view, or both, chosen from the style sheet's size and scrollBar settings,
 * and optionally adds a pull-to-refresh bar and a pull-to-load-more bar around the content.
 * Touches on the content body register activity touch listeners that feed onTouchMove and
 * onTouchEnd, which move each PullBar through its hint states and, on release, call refresh or
 * loadMore. Scroll callbacks from the platform views position a single custom thumb, fade it in,
 * and notify an optional ScrollEventListener. After the finger lifts, onScrollEnd keeps polling
 * until scrolling has been idle long enough, then reports the end and fades the thumb out. The
 * page counter goes up with each loadMore result and is reset to 1 when a refresh completes.
 */
package com.ralnoza.androidclient.view;

import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AnimatorUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.EdgeEffectUtils;
import com.ralnoza.androidclient.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrollView extends View {
	
	/**
	 * Holds the child elements once createView has built it; it stays null when createView returns
	 * early, so addChildView and removeAllViews fall back to the base view.
	 */
	protected ViewGroup contentBodyView;
	private android.widget.ScrollView verticalScrollView;
	private HorizontalScrollView horizontalScrollView;
	/**
	 * Stacks the refresh bar, the content body and the load-more bar from top to bottom, and is
	 * the single child placed inside the innermost scroll view.
	 */
	private ViewGroup contentView;
	private PullBar pullToRefreshBar = new PullBar(true);
	private PullBar pullToLoadMoreBar = new PullBar(false);
	/**
	 * Raw screen Y where the current pull gesture was anchored; -1 means no anchor.
	 */
	private float pullStartY = -1;
	/**
	 * Last page number loaded; loadMore requests page + 1 and onRefreshCompleted(true) resets it
	 * to 1.
	 */
	private int page = 1;
	private android.view.View scrollBarThumb;
	/**
	 * Time of the latest scroll callback in milliseconds, or -1 outside a scroll session; the
	 * change away from -1 is what shows the thumb and registers the touch listener once per
	 * session.
	 */
	private long lastScrolled = -1;
	private ScrollTouchEventListener scrollTouchEventListener = null;
	/**
	 * Records which scroller reported last, so onScrollEnd reads offsets from the same one; it is
	 * only updated while a ScrollEventListener is set.
	 */
	private boolean horizontalScrolling;
	private ScrollEventListener scrollEventListener = null;
	/**
	 * When true, fling velocity is forced to zero and the idle wait in onScrollEnd shrinks from
	 * 300 ms to 10 ms.
	 */
	private boolean flyDisabled = false; //是否禁止惯性滚动

	public ScrollView(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/**
	 * Before createView has made the body, children go to the base view; afterwards they land
	 * between the two pull bars inside the scrolled content.
	 */
	protected void addChildView(android.view.View childView) {
		if(contentBodyView==null) {
			super.addChildView(childView);
		}
		else {
			contentBodyView.addView(childView);
		}
	}
	
	protected void removeAllViews() {
		if(contentBodyView==null) {
			super.removeAllViews();
		}
		else {
			contentBodyView.removeAllViews();
		}
	}
	
	protected ViewGroup createView() {
		final ViewGroup view = super.createView();
		String pullToRefreshPageId = JSONUtils.getString(getElementDefinition(), "pullToRefreshPageId");
		String pullToLoadMorePageId = JSONUtils.getString(getElementDefinition(), "pullToLoadMorePageId");
		// Each pull feature is enabled only when its page id is present and not empty.
		boolean pullToRefresh = pullToRefreshPageId!=null && !pullToRefreshPageId.isEmpty();
		boolean pullToLoadMore = pullToLoadMorePageId!=null && !pullToLoadMorePageId.isEmpty();
		//创建垂直滚动页面
		createVerticalScrollView(view, pullToRefresh, pullToLoadMore);
		//创建水平页面
		createHorizontalScrollView(view);
		// Returning here leaves contentView and contentBodyView null, so doMeasure and doLayout
		// skip them. Pull bars alone still force the content layers to be built, even without any
		// scroller.
		if(verticalScrollView==null && horizontalScrollView==null && !pullToRefresh && !pullToLoadMore) { //既不支持垂直滚动，也不支持水平滚动
			return view;
		}
		contentView = new WrapLayout(getActivity(), null) {
			
			protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// While a bar is processing, its height comes from the measured height of child 2
				// (the processing hint), whatever the drag distance was. Because of the else-if,
				// only one bar is updated per pass.
				if(pullToRefreshBar.status==PullBar.REFRESH_HINT) { //处理中,按提示内容取高度
					pullToRefreshBar.height = pullToRefreshBar.view.getChildViews().get(pullToRefreshBar.status).getView().getMeasuredHeight();
				}
				else if(pullToLoadMoreBar.status==PullBar.REFRESH_HINT) { //处理中,按提示内容取高度
					pullToLoadMoreBar.height = pullToLoadMoreBar.view.getChildViews().get(pullToLoadMoreBar.status).getView().getMeasuredHeight();
				}
				// Hidden bars add nothing. For example, a body of 1000 px with a refresh bar at 60
				// px in LOOSEN_HINT measures 1060 px.
				int height = contentBodyView.getMeasuredHeight() +
							 (pullToRefreshBar.status==PullBar.INVALID ? 0 : pullToRefreshBar.height) +
							 (pullToLoadMoreBar.status==PullBar.INVALID ? 0 : pullToLoadMoreBar.height);
				return new Size(contentBodyView.getMeasuredWidth(), height);
			}
			
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// Shifts both bars by the horizontal scroll offset so they stay at the visible
				// left edge; a scrollX of 300 places the bars at x 300.
				int offsetX = horizontalScrollView==null ? 0 : horizontalScrollView.getScrollX();
				//刷新提醒栏布局
				if(pullToRefreshBar.view!=null) {
					pullToRefreshBar.view.layout(offsetX,
												 0, 
												 offsetX + pullToRefreshBar.view.getView().getMeasuredWidth(),
												 (pullToRefreshBar.status==PullBar.INVALID ? 0 : pullToRefreshBar.height));
				}
				//内容布局
				int offsetY = (pullToRefreshBar.status==PullBar.INVALID ? 0 : pullToRefreshBar.height);
				contentBodyView.layout(0, 
									   offsetY, 
									   contentBodyView.getMeasuredWidth(),
									   contentBodyView.getMeasuredHeight() + offsetY);
				//加载更多提醒栏布局
				if(pullToLoadMoreBar.view!=null) {
					// The load-more bar starts at the body's bottom edge.
					offsetY += contentBodyView.getMeasuredHeight();
					pullToLoadMoreBar.view.getView().layout(offsetX, 
													  		offsetY, 
													  		offsetX + pullToLoadMoreBar.view.getView().getMeasuredWidth(),
													  		offsetY + (pullToLoadMoreBar.status==PullBar.INVALID ? 0 : pullToLoadMoreBar.height));
				}
				// Keeps the bar being dragged on screen. A refresh bar in PULL_HINT or LOOSEN_HINT
				// pins the scroll to the top, and a load-more bar in those states pins it to the
				// bottom. Hidden and processing bars leave the scroll position alone.
				if(verticalScrollView!=null) {
					if(pullToRefreshBar.status==PullBar.INVALID || pullToRefreshBar.status==PullBar.REFRESH_HINT) {
						if(pullToLoadMoreBar.status==PullBar.INVALID || pullToLoadMoreBar.status==PullBar.REFRESH_HINT) {
						}
						else { //正在上拉
							verticalScrollView.setScrollY(contentView.getHeight()); //滚到最底
						}
					}
					else { //正在下拉
						verticalScrollView.setScrollY(0); //滚到最顶
					}
				}
			}
		};
		// The body is at least as large as the container in each direction. getContentWidth and
		// getContentHeight return 0 here, so by default the body just fills the container.
		contentBodyView = new WrapLayout(getActivity(), null) {
			
			protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				return new Size(Math.max(getContentWidth(), view.getMeasuredWidth()),
								Math.max(getContentHeight(), view.getMeasuredHeight()));
			}

			// On ACTION_DOWN it registers an activity-level listener that receives the rest of the
			// gesture. Returning false leaves the event unconsumed, so the scroll views still
			// handle it, and the move and end events reach the pull logic through that listener
			// instead.
			public boolean onTouchEvent(MotionEvent ev) {
				if(ev.getAction()==MotionEvent.ACTION_DOWN) { //按下
					getActivity().addTouchEventListener(true, ev, new Activity.TouchEventListener(null) {
						public void onTouchMove(MotionEvent ev) throws Exception {
							super.onTouchMove(ev);
							ScrollView.this.onTouchMove(ev);
						}
						public void onTouchEnd(MotionEvent ev) throws Exception {
							super.onTouchEnd(ev);
							ScrollView.this.onTouchEnd();
						}
					});
				}
				return false;
			}
			
		};
		contentView.addView(contentBodyView);
		(horizontalScrollView==null ? (verticalScrollView==null ? view : verticalScrollView) : horizontalScrollView).addView(contentView);
		return view;
	}
	
	/**
	 * True only when a vertical scroller exists and the content is taller than this view.
	 * contentView is always built whenever verticalScrollView exists.
	 */
	public boolean isVerticalScrollable() {
		return verticalScrollView!=null &&
			   getView().getHeight()<contentView.getHeight();
	}
	
	public boolean isHorizontalScrollable() {
		return horizontalScrollView!=null &&
			   getView().getWidth()<contentView.getWidth();
	}
	
	/**
	 * 创建垂直滚动支持
	 * @param view
	 * @param pullToRefresh
	 * @param pullToLoadMore
	 */
	private void createVerticalScrollView(final ViewGroup view, boolean pullToRefresh, boolean pullToLoadMore) {
		// Vertical scrolling is created only when the height is not "auto" and the scrollBar
		// setting is a prefix of "scrollY". "scrollY" qualifies, and so does "scroll", which is
		// also a prefix of "scrollX" and therefore enables both axes.
		if("auto".equals(getStyleSheet().getHeight()) || getStyleSheet().getScrollBar()==null || "scrollY".indexOf(getStyleSheet().getScrollBar())!=0) {
			return;
		}
		//创建垂直滚动页面
		verticalScrollView = new android.widget.ScrollView(getActivity()) {
		    // Passes the scroller itself along, so the shared handler can tell which axis moved.
		    protected void onScrollChanged(int l, int t, int oldl, int oldt){
		        super.onScrollChanged(l, t, oldl, oldt);
		        ScrollView.this.onScrollChanged(l, t, this);
		    }
		    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		    	super.onSizeChanged(w, h, oldw, oldh);
		    	onScrollViewSizeChanged(w, h, this);
		    }
		    public void fling(int velocityX) {
		    	super.fling(flyDisabled ? 0 : velocityX);
		    }
		};
		// The thumb is added before the scroller and so sits beneath it; onScrollChanged calls
		// bringToFront to raise it each time it is laid out.
		createScrollBarThumb(view);
		view.addView(verticalScrollView);
		// The overscroll edge effect is turned off when pull bars are configured, since the bars
		// show the pull instead.
		if(pullToRefresh || pullToLoadMore) { //不显示边缘灰色阴影
			verticalScrollView.setOverScrollMode(android.widget.ScrollView.OVER_SCROLL_NEVER);
		}
		EdgeEffectUtils.changeEdgeGlowColor(verticalScrollView, getStyleSheet().getEdgeGlowColor());
		// The native bar is hidden because the custom thumb replaces it.
		verticalScrollView.setVerticalScrollBarEnabled(false);
	}
	
	/**
	 * 创建水平滚动支持
	 * @param view
	 */
	private void createHorizontalScrollView(ViewGroup view) {
		// Same rule as the vertical check, but with the width and the "scrollX" prefix.
		if("auto".equals(getStyleSheet().getWidth()) || getStyleSheet().getScrollBar()==null || "scrollX".indexOf(getStyleSheet().getScrollBar())!=0) {
			return;
		}
		//创建水平页面
		horizontalScrollView = new HorizontalScrollView(getActivity()) {
			// X position at which the finger was seen at a horizontal edge; -1 means there is no
			// edge anchor.
			private float startX = -1;
			protected void onScrollChanged(int l, int t, int oldl, int oldt){
		        super.onScrollChanged(l, t, oldl, oldt);
		        ScrollView.this.onScrollChanged(l, t, this);
		    }
		    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		    	super.onSizeChanged(w, h, oldw, oldh);
		    	onScrollViewSizeChanged(w, h, this);
		    }
		    // Always declines to intercept, so children keep their touches. Only events that reach
		    // this scroller's own onTouchEvent can scroll it.
		    public boolean onInterceptTouchEvent(MotionEvent ev) {
		    	return false;
		    }
		    public void fling(int velocityX) {
		    	super.fling(flyDisabled ? 0 : velocityX);
		    }
		    public boolean onTouchEvent(MotionEvent ev) { //已经滚到最左边或者最右边时,不处理继续向边缘外的拖动
		    	// With content 1200 px wide in a 400 px view, isRight holds once scrollX is 800 or
		    	// more.
		    	boolean isLeft = getScrollX()<=0;
		    	boolean isRight = getScrollX()>=contentView.getWidth()-getWidth();
		    	if(ev.getAction()==MotionEvent.ACTION_DOWN) { //按下
		    		startX = -1;
		    	}
		    	// The first event found at an edge records its X. A later drag outward past that
		    	// point (rightward at the left edge, leftward at the right edge) returns false
		    	// before super sees it, so there is no overscroll. Leaving the edge clears the
		    	// anchor.
		    	if(startX==-1) {
		    		if(isLeft || isRight) {
		    			startX = ev.getX();
		    		}
		    		else {
		    			startX = -1;
		    		}
		    	}
		    	else if(isLeft || isRight) {
		    		if((isLeft && ev.getX()>startX)|| (isRight && ev.getX()<startX)) {
		    			return false;
		    		}
		    	}
		    	else {
		    		startX = -1;
		    	}
		    	return super.onTouchEvent(ev);
		    }
		};
		// Creates the thumb only if the vertical path has not already done so, so both axes share
		// one thumb.
		createScrollBarThumb(view);
		(verticalScrollView!=null ? verticalScrollView : view).addView(horizontalScrollView);
		EdgeEffectUtils.changeEdgeGlowColor(horizontalScrollView, getStyleSheet().getEdgeGlowColor());
		horizontalScrollView.setHorizontalScrollBarEnabled(false);
	}
	
	/**
	 * 滚动页面尺寸变化
	 * @param width
	 * @param height
	 * @param scrollView
	 */
	private void onScrollViewSizeChanged(final int width, final int height, final FrameLayout scrollView) {
		// Does nothing unless a listener is set.
		if(scrollEventListener==null) {
			return;
		}
		// Posted through the client's handler, so the listener runs later and reads contentView's
		// size at that point rather than inside the size-change callback.
		getAndroidClient().handler.post(new Runnable() {
			public void run() {
				scrollEventListener.onSizeChanged(width, height, contentView.getWidth(), contentView.getHeight(), scrollView);
			}
		});
	}
	
	/**
	 * 创建滚动条
	 * @param view
	 */
	private void createScrollBarThumb(ViewGroup view) {
		// Created once and kept fully transparent until the first scroll of a session fades it in.
		if(scrollBarThumb==null) {
			scrollBarThumb = new android.view.View(getActivity());
			scrollBarThumb.setBackgroundColor(getStyleSheet().getScrollBarColor());
			scrollBarThumb.setAlpha(0);
			view.addView(scrollBarThumb);
		}
	}
	
	/**
	 * Thumb length is proportional to the visible fraction, with a floor. For a 500 px view over
	 * 2000 px of content: 500/2000×500 = 125; the 5 dp minimum and the smaller of 20 dp and 50 px
	 * do not change that. At offsetY 750 the thumb top is 750/1500×375 ≈ 188.
	 */
	private void onScrollChanged(int offsetX, int offsetY, FrameLayout scrollView) {
		if(scrollView==verticalScrollView) { //垂直滚动条宽度等于宽度,高度按比例缩小
			//计算滚动条高度
			int thumbHeight = Math.round(getView().getHeight() / (float)contentView.getHeight() * getView().getHeight());
			//调整滚动条最小高度为5DIP
			thumbHeight = Math.max(DimensionUtils.dp2px(getActivity(), 5), thumbHeight);
			//滚动条高度不小于20DIP和页面高度1/10中的较小值
			thumbHeight = Math.max(Math.min(DimensionUtils.dp2px(getActivity(), 20), getView().getHeight()/10), thumbHeight);
			// The thumb's right edge is inset from the view's right edge by the margin, and the
			// thumb extends leftward by the scrollbar width.
			int thumbX = getView().getWidth() - getStyleSheet().getScrollBarMargin();
			int thumbY = Math.round(offsetY/(float)(contentView.getHeight()-getView().getHeight()) * (getView().getHeight()-thumbHeight));
			scrollBarThumb.layout(thumbX - getStyleSheet().getScrollBarWidth(), thumbY, thumbX, thumbY + thumbHeight);
			scrollBarThumb.bringToFront();
		}
		else {
			//计算滚动条宽度
			int thumbWidth = Math.round(getView().getWidth() / (float)contentView.getWidth() * getView().getWidth());
			//调整滚动条最小宽度为5DIP
			thumbWidth = Math.max(DimensionUtils.dp2px(getActivity(), 5), thumbWidth);
			//滚动条宽度不小于20DIP和页面宽度1/10中的较小值
			thumbWidth = Math.max(Math.min(DimensionUtils.dp2px(getActivity(), 20), getView().getWidth()/10), thumbWidth);
			// For the horizontal axis the thumb's bottom edge is inset by the margin, and the
			// thumb extends upward by the scrollbar width.
			int thumbY = getView().getHeight() - getStyleSheet().getScrollBarMargin();
			int thumbX = Math.round(offsetX/(float)(contentView.getWidth()-getView().getWidth()) * (getView().getWidth()-thumbWidth));
			scrollBarThumb.layout(thumbX, thumbY - getStyleSheet().getScrollBarWidth(), thumbX + thumbWidth, thumbY);
			scrollBarThumb.bringToFront();
		}
		if(scrollEventListener!=null) {
			horizontalScrolling = scrollView!=verticalScrollView;
			scrollEventListener.onScrolling(scrollView.getScrollX(), scrollView.getScrollY(), getView().getWidth(), getView().getHeight(), contentView.getWidth(), contentView.getHeight(), scrollView);
		}
		// Only the first callback after lastScrolled was -1 fades the thumb in and registers the
		// touch listener; later callbacks only refresh the timestamp.
		boolean scrolled = lastScrolled!=-1;
		lastScrolled = System.currentTimeMillis();
		if(!scrolled) {
			scrollBarThumb.animate().alpha(1).setDuration(200); //显示滚动条
			if(scrollTouchEventListener==null) {
				scrollTouchEventListener = new ScrollTouchEventListener();
			}
			getActivity().addTouchEventListener(false, null, scrollTouchEventListener);
		}
	}
	
	/**
	 * Polls until scrolling goes quiet after the finger has lifted. It exits at once if no scroll
	 * session is active.
	 */
	private void onScrollEnd(final int delay) {
		if(lastScrolled==-1) {
			return;
		}
		getAndroidClient().handler.postDelayed(new Runnable() {
			
			public void run() {
				// While the finger is down, this check stops. The listener's onTouchEnd schedules
				// a new check once the finger lifts.
				if(scrollTouchEventListener==null || !scrollTouchEventListener.touchUp) { //没有抬起手指
					return;
				}
				// Reschedules while the last scroll is more recent than the larger of the idle
				// threshold and delay. A fling that keeps scrolling for 900 ms after lift is
				// rechecked every 300 ms until one check finds 300 ms of quiet.
				if(System.currentTimeMillis()-lastScrolled < Math.max(flyDisabled ? 10 : 300, delay)) { //滚动没有结束
					onScrollEnd(Math.max(flyDisabled ? 10 : 300,  delay));
					return;
				}
				if(scrollEventListener!=null) {
					FrameLayout scrollView = horizontalScrolling ? horizontalScrollView  : verticalScrollView;
					scrollEventListener.onScrollEnd(scrollView.getScrollX(), scrollView.getScrollY(), getView().getWidth(), getView().getHeight(), contentView.getWidth(), contentView.getHeight(), scrollView);
				}
				// Ends the session: the next scroll callback will show the thumb and register the
				// listener again.
				lastScrolled = -1;
				getActivity().removeTouchEventListener(scrollTouchEventListener);
				scrollBarThumb.animate().alpha(0).setDuration(1000); //隐藏
			}
		}, delay);
	}

	private void onTouchMove(MotionEvent ev) {
		// Without a vertical scroller, both edge flags are true, so pulls are recognised anywhere.
		boolean verticalScrollTop = verticalScrollView==null || verticalScrollView.getScrollY()==0; //已经滚到顶部
		boolean verticalScrollBottom = verticalScrollView==null || verticalScrollView.getScrollY()>=contentView.getHeight()-verticalScrollView.getHeight(); //已经滚到底部
		// The first move at an edge only sets the anchor; pull bars are judged from the moves that
		// follow.
		if(pullStartY==-1 && (verticalScrollTop || verticalScrollBottom)) {
			pullStartY = ev.getRawY();
			return;
		}
		if(pullStartY==-1) {
			return;
		}
		// Values below REFRESH_HINT mean PULL_HINT or LOOSEN_HINT, that is, a bar being dragged.
		// INVALID is 10, so it falls outside this test.
		if(pullToRefreshBar.status<PullBar.REFRESH_HINT) { //正在下拉
			onResizePullBar(pullToRefreshBar, ev.getRawY());
		}
		else if(pullToLoadMoreBar.status<PullBar.REFRESH_HINT) { //正在上拉
			onResizePullBar(pullToLoadMoreBar, ev.getRawY());
		}
		else if(verticalScrollTop || verticalScrollBottom) {
			// A new bar starts only when neither bar is visible, and only after an 8 dp drag from
			// the anchor: downward at the top for refresh, upward at the bottom for load-more.
			if(pullToRefreshBar.status==PullBar.INVALID && pullToLoadMoreBar.status==PullBar.INVALID) {
				if(pullToRefreshBar.status==PullBar.INVALID && verticalScrollTop &&
				   ev.getRawY()>pullStartY+DimensionUtils.dp2px(getActivity(), 8)) { //下拉
					onCreatePullBar(pullToRefreshBar, ev.getRawY());
				}
				else if(pullToLoadMoreBar.status==PullBar.INVALID && verticalScrollBottom &&
				   ev.getRawY()<pullStartY-DimensionUtils.dp2px(getActivity(), 8)) { //上拉
					onCreatePullBar(pullToLoadMoreBar, ev.getRawY());
				}
			}
		}
		else {
			// Moving away from both edges drops the anchor, so a later pull must start at an edge
			// again.
			pullStartY = -1;
		}
	}
	
	private void onTouchEnd() {
		pullStartY = -1;
		// Releases whichever bar is being dragged; a processing or hidden bar is left as it is.
		if(pullToRefreshBar.status<PullBar.REFRESH_HINT) { //放开手指
			onLoosenPullBar(pullToRefreshBar);
		}
		else if(pullToLoadMoreBar.status<PullBar.REFRESH_HINT) { //放开手指
			onLoosenPullBar(pullToLoadMoreBar);
		}
	}
	
	private void onCreatePullBar(final PullBar pullBar, final float startY) {
		// Does nothing while isLoading reports true.
		if(isLoading()) { //加载未完成
			return;
		}
		// The bar's sub-page is created once, the first time that bar is pulled, at the current
		// view width and zero height. It goes at the start of contentView for refresh and at the
		// end for load-more, with its content aligned toward the body.
		if(pullBar.view==null) {
			String pageId = JSONUtils.getString(getElementDefinition(), pullBar.refreshBar ? "pullToRefreshPageId" : "pullToLoadMorePageId");
			pullBar.view = createSubPage(pageId, getView().getWidth() + "px", "0", "no");
			if(pullBar.view==null) {
				return;
			}
			pullBar.view.getStyleSheet().setVerticalAlign(pullBar.refreshBar ? "bottom" : "top");
			contentView.addView(pullBar.view.getView(), pullBar.refreshBar ? 0 : contentView.getChildCount());
		}
		// Re-anchors at the point where the bar appeared, so the bar grows from zero instead of
		// jumping by the 8 dp threshold.
		this.pullStartY = startY;
		pullBar.height = 0;
		setPullBarStatus(pullBar, PullBar.PULL_HINT);
		setIcon(pullBar, true, false, false);
	}
	
	private void onResizePullBar(PullBar pullBar, float touchY) {
		// The sign is flipped for load-more so that dragging away from the body is positive for
		// both bars.
		int offset = Math.round(touchY-pullStartY);
		pullBar.height = (pullBar.refreshBar ? 1 : -1) * offset;
		if(pullBar.height>=0) {
			int height = 0;
			// Damped growth: each pixel of bar height costs 1 + height/(80×density) pixels of
			// drag. At density 1, a 100 px drag stops after 70 iterations (70 + 70×71/160 ≈ 101),
			// giving a bar 70 px tall.
			for(double dragDistance = 0; dragDistance < pullBar.height; dragDistance+=1+(height/80.0/getAndroidClient().density)) {
				height++;
			}
			pullBar.height = height;
			boolean pullToLoosen = false;
			boolean loosenToPull = false;
			// Switches to LOOSEN_HINT once the height exceeds the pull hint child's height, and
			// back to PULL_HINT when it drops below the loosen hint child's height.
			if(pullBar.status==PullBar.PULL_HINT && pullBar.height > pullBar.view.getChildViews().get(PullBar.PULL_HINT).getView().getHeight()) {
				setPullBarStatus(pullBar, PullBar.LOOSEN_HINT);
				pullToLoosen = true;
			}
			else if(pullBar.status==PullBar.LOOSEN_HINT && pullBar.height<pullBar.view.getChildViews().get(PullBar.LOOSEN_HINT).getView().getHeight()) {
				setPullBarStatus(pullBar, PullBar.PULL_HINT);
				loosenToPull = true;
			}
			setIcon(pullBar, false, pullToLoosen, loosenToPull);
			contentView.requestLayout();
		}
		else {
			// Dragging back past the anchor hides the bar. onTouchMove can then start a new bar
			// after another 8 dp drag.
			setPullBarStatus(pullBar, PullBar.INVALID);
			contentView.requestLayout();
		}
	}
	
	private void onLoosenPullBar(PullBar pullBar) {
		// Starts the idle check so the thumb and listener are cleaned up once scrolling settles.
		onScrollEnd(0);
		// Released before the threshold, the bar simply hides. Released in LOOSEN_HINT, it shows
		// the processing child and starts a refresh or a load, logging any exception.
		if(pullBar.status==PullBar.PULL_HINT) { //拉取提示
			setPullBarStatus(pullBar, PullBar.INVALID);
			contentView.requestLayout();
		}
		else {
			setPullBarStatus(pullBar, PullBar.REFRESH_HINT);
			setIcon(pullBar, false, false, false);
			contentView.requestLayout();
			try {
				if(pullBar.refreshBar) { //刷新提醒
					refresh(false);
				}
				else {
					loadMore();
				}
			}
			catch(Exception e) {
				Log.e("ScrollView", "onLoosenPullBar", e);
			}
		}
	}
	
	public void loadMore() throws Exception {
		Page page = getActivity().getPage();
		String url = page.getUrl();
		if(url.indexOf('?')==-1) {
			url += '?';
		}
		else {
			url += '&';
		}
		// For a page URL "/list" and element id "r1" at page 1, this builds
		// "/list?mobile.loadMore=r1&page=2".
		url += "mobile.loadMore=" + JSONUtils.getString(getElementDefinition(), "id") + "&page=" + (this.page + 1);
		ServiceFactory.getDataService().openRequest(url, true, true, true, false, 0, 0, new DataService.DataServiceCallback() {
			public void onJsonDownloaded(Object jsonObject, boolean cached) throws Exception {
				fillMoreData(jsonObject);
			}
			// onLoadMoreCompleted runs at the end, whether or not an error occurred, so the bar is
			// removed either way.
			public void onEnd(boolean error) throws Exception {
				super.onEnd(error);
				onLoadMoreCompleted();
			}
		});
	}
	
	/**
	 * 向列表固件中填充数据
	 * @param jsonObject
	 */
	private void fillMoreData(Object jsonObject) {
		// The page number goes up before the data is examined, even when elementInstances is
		// missing and the loop runs zero times.
		setPage(this.page + 1);
		int recordListCount = 0;
		JSONArray elementInstances = JSONUtils.getJSONArray((JSONObject)jsonObject, "elementInstances");
		while(recordListCount< (elementInstances==null ? 0 : elementInstances.length())) {
			final JSONObject recordListData = JSONUtils.getJSONObject(elementInstances, recordListCount);
			final String recordListId = JSONUtils.getString(recordListData, "id");
			//查找匹配的记录列表
			traversalChildView(new TraversalViewCallback() {
				
				// Passes each returned record set to the RecordList whose definition id matches.
				// The callback returns true for every RecordList, matched or not, and false for
				// every other view.
				public boolean processView(com.ralnoza.androidclient.view.View view) throws Exception {
					if(view instanceof RecordList) {
						if(recordListId.equals(JSONUtils.getString(view.getElementDefinition(), "id"))) {
							((RecordList)view).loadMore(recordListData);
						}
						return true;
					}
					return false;
				}
			});
			recordListCount++;
		}
	}
	
	public void onRefreshCompleted(boolean isRefresh) {
		// The bar is removed only while it shows the processing state; page is reset only for a
		// real refresh.
		if(pullToRefreshBar.status==PullBar.REFRESH_HINT) { //刷新提醒控件存在
			removePullBar(pullToRefreshBar);
		}
		if(isRefresh) {
			this.page = 1;
		}
	}
	
	public void onLoadMoreCompleted() {
		if(verticalScrollView==null) { //不支持垂直滚动
			removePullBar(pullToLoadMoreBar);
		}
		else {
			// With a vertical scroller, removal waits 500 ms before hiding the bar.
			getAndroidClient().handler.postDelayed(new Runnable() {
				public void run() {
					removePullBar(pullToLoadMoreBar);
				}
			}, 500);
		}
	}
	
	/**
	 * The status doubles as a child index: child 0 is the pull hint, 1 the loosen hint, 2 the
	 * processing hint. Only the matching child is made visible. INVALID skips the loop, so a bar
	 * whose view was never created can still be set to it; the bar is hidden because layout gives
	 * it zero height.
	 */
	private void setPullBarStatus(PullBar pullBar, int status) {
		pullBar.status = status;
		for(int i=0; status!=PullBar.INVALID && i<pullBar.view.getChildViews().size(); i++) {
			View view = pullBar.view.getChildViews().get(i);
			view.getView().setVisibility(i==status ? android.view.View.VISIBLE : android.view.View.GONE);
		}
	}
	
	private void removePullBar(PullBar pullBar) {
		setPullBarStatus(pullBar, PullBar.INVALID);
		// The relayout is posted rather than run directly.
		getAndroidClient().handler.post(new Runnable() {
			public void run() {
				contentView.requestLayout();
			}
		});
	}
	
	private void setIcon(final PullBar pullBar, final boolean init, final boolean pullToLoosen, final boolean loosenToPull) {
		if(pullBar.status==PullBar.INVALID) { //已经隐藏,不显示图标
			return;
		}
		// Walks the visible hint child and updates its arrow and progress widgets, which are found
		// by their fieldName.
		pullBar.view.getChildViews().get(pullBar.status).traversalChildView(new TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				String fieldName = JSONUtils.getString(view.getElementDefinition(), "fieldName");
				if("arrowIcon".equals(fieldName)) { //箭头图标
					setArrowIcon(pullBar, (Image)view, init, pullToLoosen, loosenToPull);
				}
				else if("pushProgress".equals(fieldName)) { //拉动进度
					// Progress wraps around every child height: a bar height of 90 over a 60 px
					// child gives 50%.
					int totalHeight = pullBar.view.getChildViews().get(pullBar.status).getView().getHeight();
					if(totalHeight>0) {
						((Progress)view).setProgress(100f*(pullBar.height % totalHeight) / totalHeight);
					}
				}
				else if("loadProgress".equals(fieldName) || "refreshProgress".equals(fieldName)) { //处理中图标
					((Progress)view).startScroll();
				}
				return false;
			}
		});
	}
	
	private void setArrowIcon(PullBar pullBar, Image arrowIcon, boolean init, boolean pullToLoosen, boolean loosenToPull) {
		if(init) { //初始化箭头
			// The two bars use mirrored angle pairs: 0/180 for the initial setting, 0→180 versus
			// 180→0 and 180→360 versus 360→180 for the transitions, with 600 passed as the last
			// argument for transitions and 0 for the initial setting.
			AnimatorUtils.rotation(arrowIcon.getView(), pullBar.refreshBar ? 0 : 180, pullBar.refreshBar ? 0 : 180, 0);
		}
		else if(pullToLoosen) { //拉取提示转为放开提示
			AnimatorUtils.rotation(arrowIcon.getView(), pullBar.refreshBar ? 0 : 180, !pullBar.refreshBar ? 0 : 180, 600);
		}
		else if(loosenToPull) { //放开提示转为拉取提示
			AnimatorUtils.rotation(arrowIcon.getView(), pullBar.refreshBar ? 180 : 360, !pullBar.refreshBar ? 180 : 360, 600);
		}
	}

	/**
	 * Returning 0 lets the body size itself to the container; subclasses can override this.
	 */
	protected int getContentWidth() {
		return 0;
	}

	protected int getContentHeight() {
		return 0;
	}

	protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Size measuredSize = super.doMeasure(widthMeasureSpec, heightMeasureSpec);
		if(contentView!=null) {
			// contentView is measured with the same specs as this view, after the base
			// measurement.
			contentView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		return measuredSize;
	}
	
	protected void doLayout(boolean changed, int l, int t, int r, int b) {
		if(verticalScrollView!=null) {
			verticalScrollView.layout(0, 0, getView().getMeasuredWidth(), getView().getMeasuredHeight());
		}
		if(horizontalScrollView!=null) {
			// The horizontal scroller takes its height from the content rather than from the view;
			// the vertical scroller fills the view.
			horizontalScrollView.layout(0, 0, getView().getMeasuredWidth(), contentView.getMeasuredHeight());
		}
		if(contentView!=null) {
			// contentView is laid out at the origin; the enclosing scroller supplies the scroll
			// offset.
			contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
		}
		super.doLayout(changed, l, t, r, b);
	}
	
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
	
	/**
	 * 设置滚动事件监听
	 * @param scrollEventListener
	 */
	public void setScrollEventListener(ScrollEventListener scrollEventListener) {
		this.scrollEventListener = scrollEventListener;
	}
	
	public boolean isFlyDisabled() {
		return flyDisabled;
	}

	public void setFlyDisabled(boolean flyDisabled) {
		this.flyDisabled = flyDisabled;
	}

	/**
	 * 下拉或上推提醒控件
	 * 
	 */
	private class PullBar {
		public static final int PULL_HINT = 0; //下拉或上推
		public static final int LOOSEN_HINT = 1; //放开手指
		public static final int REFRESH_HINT = 2; //处理中...
		public static final int INVALID = 10; //不显示
		
		public boolean refreshBar = true; //刷新
		/**
		 * Current displayed height in pixels; layout ignores it while status is INVALID.
		 */
		public int height = -1;
		private int status = PullBar.INVALID;
		/**
		 * The bar's sub-page, created on first pull and then reused.
		 */
		private View view;
		
		public PullBar(boolean refreshBar) {
			this.refreshBar = refreshBar;
		}
	}
	
	/**
	 * Records whether the finger is up. On touch end it starts the idle check, with a 10 ms delay
	 * when flinging is disabled and 300 ms otherwise.
	 */
	private class ScrollTouchEventListener extends Activity.TouchEventListener {
		private boolean touchUp = false;

		private ScrollTouchEventListener() {
			super(null);
		}

		public boolean onTouchStart(MotionEvent ev) throws Exception {
			touchUp = false;
			return super.onTouchStart(ev);
		}

		public void onTouchEnd(MotionEvent ev) throws Exception {
			super.onTouchEnd(ev);
			touchUp = true;
			onScrollEnd(flyDisabled ? 10 : 300);
		}
	}
	
	/**
	 * All methods are empty no-ops, so a subclass overrides only the events it needs. onScrolling
	 * fires on each scroll change, onScrollEnd after the idle check, and onSizeChanged through a
	 * handler post.
	 */
	public static class ScrollEventListener {
		
		/**
		 * 滚动
		 * @param scrollX
		 * @param scrollY
		 * @param scrollViewWidth
		 * @param scrollViewHeight
		 * @param contentWidth
		 * @param contentHeight
		 * @param scrollView
		 */
		public void onScrolling(int scrollX, int scrollY, int scrollViewWidth, int scrollViewHeight, int contentWidth, int contentHeight, FrameLayout scrollView) {
			
		}
		
		/**
		 * 滚动结束
		 * @param scrollX
		 * @param scrollY
		 * @param scrollViewWidth
		 * @param scrollViewHeight
		 * @param contentWidth
		 * @param contentHeight
		 * @param scrollView
		 */
		public void onScrollEnd(int scrollX, int scrollY, int scrollViewWidth, int scrollViewHeight, int contentWidth, int contentHeight, FrameLayout scrollView) {
			
		}
		
		/**
		 * 滚动页尺寸变化
		 * @param scrollViewWidth
		 * @param scrollViewHeight
		 * @param contentWidth
		 * @param contentHeight
		 * @param scrollView
		 */
		public void onSizeChanged(int scrollViewWidth, int scrollViewHeight, int contentWidth, int contentHeight, FrameLayout scrollView) {
			
		}
	}
}
