/*
 * Guide pages in a view pager that end the guide when the user swipes past the last page. A touch
 * down on the last page records where the finger started along the pager's scroll axis and
 * registers a touch listener with the activity. When that touch ends more than 50dp further toward
 * the next page, the page service is told the guide is finished.
 */
package com.ralnoza.androidclient.view;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;

import org.json.JSONObject;

public class PilotPage extends ViewPagerFlagment {

	public PilotPage(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ViewPagerFlagment#createView()
	 */
	@Override
	protected ViewGroup createView() {
		ViewGroup view = super.createView();
		//设置导引页关闭事件
		view.setOnTouchListener(new android.view.View.OnTouchListener() {
			// Start coordinate of the current gesture, written again on each touch down on the
			// last page.
			private float start;
			
			@Override
			public boolean onTouch(android.view.View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					android.support.v4.view.ViewPager viewPager = (android.support.v4.view.ViewPager)PilotPage.this.getViewPager().getView();
					if(viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) { //已经滚动到最后一页
						//侦听滚动完成事件
						final boolean verticalScroll = PilotPage.this.getViewPager().verticalScroll; //是否垂直滚动
						start = verticalScroll ? event.getRawY() : event.getRawX();
						PilotPage.this.getActivity().addTouchEventListener(true, event, new Activity.TouchEventListener(null) {

							@Override
							public void onTouchEnd(MotionEvent event) throws Exception {
								// For example, a horizontal swipe from x 900 to x 700 moves 200px;
								// at 2px per dp the limit is 100px, so onPiloted runs. Only moves
								// left or up count.
								if(start - (verticalScroll ? event.getRawY() : event.getRawX()) > DimensionUtils.dp2px(PilotPage.this.getActivity(), 50.0)) { //滚动超过50dp
									ServiceFactory.getPageService().onPiloted(); //执行导引完成处理
								}
							}
						});
					}
				}
				// Returns false so the touch still reaches the pager.
				return false;
			}
		});
		return view;
	}
}
