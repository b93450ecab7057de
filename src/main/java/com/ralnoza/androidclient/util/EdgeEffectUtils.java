/*
 * Recolours the overscroll glow of a HorizontalScrollView, ScrollView or ViewPager. It reads the
 * view's two private edge-effect fields through BeanUtils reflection and calls setColor on each
 * one; any other view type returns at once.
 */
package com.ralnoza.androidclient.util;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

/**
 * 修改滚动边界光影颜色
 *
 */
public class EdgeEffectUtils {
	
	public static void changeEdgeGlowColor(View view, int color) {
		// Any failure, including a field that is missing on this platform, lands in the catch
		// blocks below and is swallowed, so the call then quietly does nothing.
		try {
			// -1 selects a fixed pale yellow default. Since -1 equals opaque white as an ARGB int,
			// white itself cannot be requested.
			if(color==-1) color = Color.argb(255, 242, 245, 169);
			Class<?> viewClass = null;
			String[] fields = null;
			if(view instanceof HorizontalScrollView) {
				viewClass = HorizontalScrollView.class;
				fields = new String[]{"mEdgeGlowLeft", "mEdgeGlowRight"};
			}
			else if(view instanceof ScrollView) {
				viewClass = ScrollView.class;
				fields = new String[]{"mEdgeGlowTop", "mEdgeGlowBottom"};
			}
			else if(view instanceof ViewPager) {
				viewClass = ViewPager.class;
				fields = new String[]{"mLeftEdge", "mRightEdge"};
			}
			else return;
			for(int i = 0; i < fields.length; i++) {
				Object edgeEffect = BeanUtils.getDeclaredFieldValue(viewClass, view, fields[i]);
				EdgeEffect mEdgeEffect = null;
				if (edgeEffect instanceof EdgeEffect) {
					mEdgeEffect = (EdgeEffect) edgeEffect;
				}
				else if (edgeEffect instanceof EdgeEffectCompat) {
					// A support-library EdgeEffectCompat wraps the platform EdgeEffect in its own
					// mEdgeEffect field, so it is unwrapped one level.
					mEdgeEffect = (EdgeEffect) BeanUtils.getDeclaredFieldValue(EdgeEffectCompat.class, edgeEffect, "mEdgeEffect");
				}
				mEdgeEffect.setColor(color);
			}
		}
		catch (Error e) {
		}
		catch (Exception e) {}
	}
}
