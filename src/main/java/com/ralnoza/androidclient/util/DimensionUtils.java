package com.ralnoza.androidclient.util;

import android.content.Context;

public class DimensionUtils {

	/**
	 * 根据手机的分辨率dp单位转成px(像素)
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static int dp2px(Context context, double dipValue) {
		double scale = context.getResources().getDisplayMetrics().density;
		return (int)(dipValue * scale + 0.5);
	}
	
	/**
	 * 根据手机的分辨率px像素转成dp
	 * @param context
	 * @param pixel
	 * @return
	 */
	public static double px2dp(Context context, double pixel) {
		double scale = context.getResources().getDisplayMetrics().density;
		return pixel / scale;
	}
	
	/**
	 * 根据手机的分辨率从sp的单位转成px
	 * @param sipValue
	 * @return
	 */
	public static int sp2px(Context context, double sipValue) {
		double scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int)(sipValue * scale + 0.5);
	}
	  
	/**
	 * 根据手机的分辨率从px的单位转成sp
	 * @param context
	 * @param px
	 * @return
	 */
	public static Double px2sp(Context context, int px) {
		double scale = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scale;
	}
}
