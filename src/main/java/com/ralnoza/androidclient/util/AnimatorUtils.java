/*
 * Runs view property animations. Rotation jumps straight to the end angle when duration is zero or
 * less. Alpha fades are tracked per view in a static WeakHashMap, so a new fade can first silence
 * and cancel the one still running.
 */
package com.ralnoza.androidclient.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 属性动画
 *
 */
public class AnimatorUtils {
	/**
	 * Weak keys let a view drop out of the map once nothing else references it.
	 */
	private static Map<View, Animator> alphaAnimators = new WeakHashMap<View, Animator>(); //视图正在执行的透明度动画

	/**
	 * 旋转,duration为0时直接设置角度
	 * @param view
	 * @param fromDegrees
	 * @param toDegrees
	 * @param duration
	 */
	public static void rotation(View view, float fromDegrees, float toDegrees, long duration) {
		if(duration<=0) {
			view.setRotation(toDegrees);
			return;
		}
		ObjectAnimator.ofFloat(view, "rotation", fromDegrees, toDegrees).setDuration(duration).start();
	}

	/**
	 * 透明度渐变,先取消该视图正在执行的透明度动画(不调用其监听器)
	 * @param view
	 * @param toAlpha
	 * @param duration
	 * @param listener
	 */
	public static void alpha(View view, float toAlpha, long duration, AnimatorListener listener) {
		Animator running = alphaAnimators.remove(view);
		if(running!=null) {
			// Listeners are removed before cancel because cancel would otherwise call
			// onAnimationCancel and onAnimationEnd on the earlier caller's listener.
			running.removeAllListeners();
			running.cancel();
		}
		// Starting from the view's current alpha lets a new fade continue from where the cancelled
		// one stopped.
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), toAlpha).setDuration(duration);
		if(listener!=null) {
			animator.addListener(listener);
		}
		alphaAnimators.put(view, animator);
		animator.start();
	}

	/**
	 * 动画监听器,按需覆盖
	 */
	public static class AnimatorListener implements Animator.AnimatorListener {
		/**
		 * Empty bodies let a subclass override only the events it needs.
		 */
		public void onAnimationStart(Animator animator) {
		}

		public void onAnimationEnd(Animator animator) {
		}

		public void onAnimationCancel(Animator animator) {
		}

		public void onAnimationRepeat(Animator animator) {
		}
	}
}
