/*
 * An Application subclass that sets up process-wide state when the app starts: it installs a
 * logging uncaught-exception handler, then init reads its configuration strings reflectively from
 * the package's generated R string resources. From these it derives a cache directory named after
 * the server host, a device id persisted in shared preferences, and the screen width and density.
 * It then loads screen-size entries ranked by closeness to that width, and empties the media
 * cache. init's order matters: the cache path needs serverURL, the ranking needs screenWidth, and
 * clearing needs cachePath.
 */
package com.ralnoza.androidclient;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.Md5Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidClient extends Application {
	public static final String DIRECTORY_ASSEMBLY = "assembly"; //缓存目录，有效期：长期有效
	public static final String DIRECTORY_TEMPORARY = "temporary";	//临时缓存目录，有效期：临时有效
	public static final int CACHE_DEFAULT_LIMIT = 10000000; //缓存空间 
	private static Toast toast = null; // 在app里显示消息
	public Context context;
	public Handler handler; //输出handler
	public Resources resources;
	public String cachePath = null;
	public String deviceId; //设备编码
	public float density;
	public int screenWidth;
	public List<JSONObject> screenSizes;
	public String serverURL; //应用服务器URL
	public String contextPath; //应用上下文路径
	public long appId; //应用服务器上应用ID
	public long siteId;
	public String appType;
	public void onCreate() {
		// Installed before anything else so failures during init are logged. It then hands the
		// failure to the previous default handler, which ends the process.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {//设置未捕获异常处理Handler，错误写到Log
			public void uncaughtException(Thread thread, Throwable e) {
				Log.e("AndroidClientApplication", "uncaughtException", e);
				if(defaultHandler!=null) {
					defaultHandler.uncaughtException(thread, e);
				}
			}
		});
		super.onCreate();
		// Any failure in init, including the Error thrown by getResourceString, is only logged, so
		// the app keeps running with whatever fields were set before the failure.
		try {
			init();
		}
		catch(Error error) {
			Log.e("AndroidClient", "onCreate", error);
		}
		catch(Exception e) {
			Log.e("AndroidClient", "onCreate", e);
		}
	}
	
	/**
	 * 初始化
	 * @throws Exception
	 */
	private void init() throws Exception {
		ServiceFactory.init(this); 	//初始化ServiceFactory
		this.resources = getResources(); //初始化resources
		this.context = this; //初始化context
		this.handler = new Handler(); //初始化Handler
		//读取资源中的配置
		this.serverURL = getResourceString("serverURL"); //servlet服务器地址
		this.contextPath = getResourceString("contextPath"); //appliction的上下文路径
		this.appId = Long.parseLong(getResourceString("appId")); //应用Id
		this.siteId = Long.parseLong(getResourceString("siteId")); //站点id
		this.appType = getResourceString("appType"); //应用类型
		// Must run after serverURL is read, because the cache folder name is parsed from it.
		this.cachePath = getCacheFilePath(); //缓存文件路径
		this.deviceId = getOrCreateDeviceId();  //获取设备ID
		String screenWidth = getResourceString("screenWidth");
		// Unless the resource is "auto", both the width and the density come from resources;
		// otherwise both are measured from the device.
		if(!"auto".equals(screenWidth)){
			this.density = Float.parseFloat(getResourceString("density"));
			this.screenWidth = Integer.parseInt(screenWidth);
		}
		else{
			//获取设备屏幕宽度
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics(); 
			this.density = displayMetrics.density;
			// Width in density-independent units, for example 1080 pixels at density 3.0 gives
			// 360.
			this.screenWidth = Math.round(displayMetrics.widthPixels / displayMetrics.density);
		}
		// Runs after screenWidth is set, because the ranking compares against it.
		loadScreenSizes(); //加载屏幕尺寸规范
		clearCache(); //清空缓存
	}
	
	/**
	 * 获取可用的缓存文件路径
	 * @return
	 */
	private String getCacheFilePath() {
		List<String> cacheDirectories = FileUtils.getVolumePaths(this);
		if(cacheDirectories==null) {
			cacheDirectories = new ArrayList<String>();
		}
		// The app's internal files directory is added last, so it is only used when no volume path
		// works.
		cacheDirectories.add(getApplicationContext().getFilesDir().getAbsolutePath());
		int startIndex = serverURL.indexOf("://")+3;
		String rootPath = serverURL.substring(startIndex).split(":")[0];
		for(String cacheDirectory : cacheDirectories) {
			cacheDirectory += "/" + rootPath;
			File cacheDirectoryFile = new File(cacheDirectory);
			// The first directory that exists or can be created wins; if none can, the method
			// returns null.
			if(cacheDirectoryFile.exists() || cacheDirectoryFile.mkdirs()) {
				return cacheDirectory;
			}
		}
		return null;
	}
	
	/**
	 * 获取设备ID
	 * @return
	 */
	public String getOrCreateDeviceId(){
		String deviceId = getPreference("deviceId", null);
		if(deviceId==null || deviceId.isEmpty()){
			// The id combines the current time with random bits and is saved, so later launches
			// reuse it.
			deviceId = new UUID(System.currentTimeMillis(), new Random().nextLong()).toString();
			setPreference("deviceId", deviceId);
		}
		return deviceId;
	}
	private void loadScreenSizes() throws Exception{
		JSONArray screenSizes = JSONUtils.parseJSONArray(getScreenSizesFile());
		retrieveScreenSizes(screenSizes);
	}
	public void saveScreenSizes(JSONArray screenSizes) throws Exception{
		getScreenSizesFile().saveString(screenSizes.toString(), "utf-8", Long.MAX_VALUE);
		retrieveScreenSizes(screenSizes);
	}
	private void retrieveScreenSizes(JSONArray screenSizes){
		// A null array leaves the previous list untouched.
		if(screenSizes==null) return;
		this.screenSizes = new ArrayList<JSONObject>();
		for(int i=0; i<screenSizes.length(); i++){
			this.screenSizes.add(JSONUtils.getJSONObject(screenSizes, i));
		}
		// Ranks entries by distance between their "width" (0 if absent) and screenWidth; with 360,
		// widths 320, 400, 360 sort to 360, 320, 400, because the sort keeps ties in their
		// original order.
		Collections.sort(this.screenSizes, new Comparator<JSONObject>() {
			public int compare(JSONObject lhs, JSONObject rhs) {
				int difference0 = Math.abs(JSONUtils.getInt(lhs, "width", 0) - screenWidth);
				int difference1 = Math.abs(JSONUtils.getInt(rhs, "width", 0) - screenWidth);
				if(difference0==difference1){
					return 0;
				}
				return difference0<difference1 ? -1 : 1;
			}
		});
	}
	private AssetFile getScreenSizesFile() throws Exception {
		// The cached file sits under the assembly directory, named by the MD5 of "screenSizes".
		String assetFilePath = DIRECTORY_ASSEMBLY + "/" + Md5Utils.md5Encrypt("screenSizes");
		return new AssetFile(assetFilePath, getResources(), cachePath);
	}
	
	public int getResourceId(String resourceClass, String resourceName) {
		try {
			// Looks up the nested class named by resourceClass, such as "string"; if none matches,
			// innerClass stays null and the next line throws.
			Object res = Class.forName(getPackageName()+".R").newInstance();
			@SuppressWarnings("rawtypes")
			Class[] classes = res.getClass().getDeclaredClasses();
			Class<?> innerClass = null;
			for(int i=0; i<classes.length; i++){
				if(resourceClass.equals(classes[i].getSimpleName())){
					innerClass = classes[i];
					break;
				}
			}
			Field field = innerClass.getDeclaredField(resourceName);
			return (Integer) field.get(res);
		} 
		catch (Exception e) {
			Log.e("Activity", null, e);
			// Failures become an Error, so callers that catch only Exception do not absorb them.
			throw new Error(e);
		}
	}
	
	public String getResourceString(String resourceName) {
		try {
			return getResources().getString(getResourceId("string", resourceName));
		} 
		catch (Exception e) {
			Log.e("Activity", null, e);
			throw new Error(e);
		}
	}
	
	/**
	 * 显示消息
	 * @param text
	 */
	public void showToast(final String text) {
		// The work is posted to the handler created in init, and cancelling the previous toast
		// means only the newest message is shown.
		handler.post(new Runnable() {
			public void run() {
				if(null != toast)
					toast.cancel();
				toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
	
	/**
	 * 获取应用下的参数
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String getPreference(String key, String defaultValue){
		// getPreference and setPreference use the same private "MobilePreferences" file.
		SharedPreferences settings = getSharedPreferences("MobilePreferences", Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}
	
	/**
	 * 保存应用参数
	 * @param key
	 * @param value
	 */
	public void setPreference(String key, String value){
		SharedPreferences settings = getSharedPreferences("MobilePreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
	} 
	
	/**
	 * 获取播放音视频文件缓存路径
	 * @return
	 * @throws Exception
	 */
	public String getMediaCachePath() throws Exception {
		// Builds cachePath/temporary/<MD5 of "videoCache">/ and passes it to createDirectory.
		return FileUtils.createDirectory(cachePath + "/" + AndroidClient.DIRECTORY_TEMPORARY + "/" + Md5Utils.md5Encrypt("videoCache") + "/");
	}
	
	/**
	 * 清除缓存
	 * @throws Exception
	 */
	public void clearCache() throws Exception{
		// Run from init, so media cached in the previous session is removed at every start.
		FileUtils.deleteFilesInDirectory(getMediaCachePath());
	}
}
