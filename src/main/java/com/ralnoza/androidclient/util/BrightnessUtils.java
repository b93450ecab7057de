/*
 * Reads and sets the screen brightness of one activity's window, and reads the system setting only
 * when the window has no value of its own.
 */
package com.ralnoza.androidclient.util;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度
 *
 */
public class BrightnessUtils {

	/**
	 * 获取屏幕亮度:窗口设置的亮度,窗口未设置时取系统亮度
	 * @param activity
	 * @return 0--1
	 */
	public static float getScreenBrightness(Activity activity) {
		float brightness = activity.getWindow().getAttributes().screenBrightness;
		// A negative screenBrightness means the window follows the system setting. That setting
		// runs 0 to 255 and is scaled to 0–1, and its default of 255 gives 1.0 when the setting is
		// absent.
		if(brightness>=0) {
			return brightness;
		}
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255.0f;
	}

	/**
	 * 设置窗口亮度
	 * @param activity
	 * @param brightness 0--1
	 */
	public static void setBrightness(Activity activity, float brightness) {
		WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
		layoutParams.screenBrightness = brightness;
		// The changed attributes take effect only once they are passed back to setAttributes.
		activity.getWindow().setAttributes(layoutParams);
	}
}
