/*
 * Hit-tests a raw screen touch against a view's on-screen box. When the view is smaller than
 * minWidth and minHeight (in dp), the box is widened equally on each side; the touch is returned
 * relative to the view's top-left corner.
 */
package com.ralnoza.androidclient.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * 判断手指触摸点是否落在View内
 *
 */
public class MotionUtils {
	
	/**
	 * 判断指定的view是否触摸到
	 * @param view
	 * @param event
	 * @return 触摸点在View中的位置，如果没有触摸到则返回null
	 */
	public static  int[] isTouchOn(View view, int minWidth, int minHeight, MotionEvent event) {
		int[] position = new int[2];
		view.getLocationOnScreen(position);
		double offsetX = DimensionUtils.px2dp(view.getContext(), view.getWidth()); //dp
		// Example: a 30dp-wide view with minWidth 48 gets (48 - 30) / 2 = 9dp of margin per side,
		// converted back to px; views already wider get 0.
		offsetX = DimensionUtils.dp2px(view.getContext(), Math.max(0, minWidth - offsetX) / 2); //需要补充的偏移量
		double offsetY = DimensionUtils.px2dp(view.getContext(), view.getHeight()); //dp
		offsetY = DimensionUtils.dp2px(view.getContext(), Math.max(0, minHeight - offsetY) / 2); //需要补充的偏移量
		int left = position[0] - (int)offsetX;
		int right = position[0] + view.getWidth() + (int)offsetX;
		int top = position[1] - (int)offsetY;
		int bottom = position[1] + view.getHeight() + (int)offsetY;
		if(event.getRawX() >= left && event.getRawX() <= right &&
		   event.getRawY() >= top && event.getRawY() <= bottom) {
			// The offset is measured from the unwidened corner, so touches in the added margin
			// give negative or beyond-size coordinates.
			return new int[]{(int)event.getRawX() - position[0], (int)event.getRawY() - position[1]};
		}
		return null;
	}
}
