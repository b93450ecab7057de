/*
 * Reads this app's own package record from the PackageManager and derives its install time and
 * version code from it. Lookup failures are not caught and reach the caller as exceptions.
 */
package com.ralnoza.androidclient.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public class SystemUtils {
	
	/**
	 * 获取应用包信息
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static PackageInfo getPackageInfo(Context context) throws Exception {
		PackageManager packageManager  = context.getPackageManager(); 
		return packageManager.getPackageInfo(context.getPackageName(), 0);  
	}
	
	/**
	 * 获取安装时间
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static long getInstallTime(Context context) throws Exception {
		PackageInfo packageInfo = getPackageInfo(context);
		// Below FROYO the APK file's last-modified time is used; otherwise lastUpdateTime is used,
		// which moves when the app is updated. Both are in milliseconds.
		return Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO ? new File(packageInfo.applicationInfo.sourceDir).lastModified() : packageInfo.lastUpdateTime;
	}
	
	/**
	 * 获取应用版本号
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static int getApplicationVersionCode(Context context) throws Exception {
		return getPackageInfo(context).versionCode; //获取版本号（内部识别号）  
	}
}
