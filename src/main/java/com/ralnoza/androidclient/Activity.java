/*
 * Hosts one server-defined page per Android activity: onCreate fetches the page named by the
 * "pageId" intent extra from the page service, builds its view tree and looks for an optional
 * load-progress bar in it. Navigation runs through the two startActivity overloads: the URL form
 * rewrites external and file links to viewer pages and downloads the page asynchronously, then the
 * Page form launches a new activity carrying only the page id, optionally waiting for a result
 * through a single pending OnFinishListener. Form submission follows the same route via submit and
 * openResultPage. Touch and key events are fanned out to registered listeners, with per-listener
 * click and multi-touch state kept here. Refresh requests made while stopped are deferred until
 * onResume.
 */
package com.ralnoza.androidclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.PageService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

public class Activity extends FragmentActivity {
	/**
	 * When true, finish() skips the page's closing transition; only finish(boolean) sets it.
	 */
	private boolean finishWithoutAnimation = false;
	/**
	 * Progress bar found in the view tree with fieldName "pageLoadProgress"; stays null when the
	 * page has none, and then every progress update is skipped.
	 */
	private Progress pageLoadProgress;
	private PageView pageView;
	private Page page;
	/**
	 * Requested orientation saved by fullscreen() so exitFullscreen() can restore it;
	 * Integer.MIN_VALUE means nothing to restore.
	 */
	private int currentOrientation;
	/**
	 * Listeners are called in the order added; the list is created on the first add.
	 */
	private List<TouchEventListener> touchEventListeners;
	private List<KeyEventListener> keyEventListeners;
	/**
	 * Time in ms of the back press that last showed the "press again" toast, used by the
	 * pressReturnTwice exit mode.
	 */
	private long lastPressReturn;
	/**
	 * True between onStop and onResume; refreshActivity reads it to defer refreshes.
	 */
	private boolean stopping = false;
	private Page pageToRefresh = null; //onstop重启后，要刷新的页面
	/**
	 * Only one result-waiting launch can be pending: while this is non-null both startActivity
	 * overloads return without doing anything, and onActivityResult clears it.
	 */
	private OnFinishListener onFinishListener; //页面关闭事件
	/**
	 * Page launched together with onFinishListener, handed back to that listener in
	 * onActivityResult.
	 */
	private Page openedPage;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		try {
			long time = System.currentTimeMillis();
			// No fragment is restored: the page and its pagers are built again from their
			// definitions below.
			super.onCreate(null);
			// 0 is the default when the intent has no page id, as for the first activity of the
			// app; the app page is then loaded before the opening page is asked for.
			int pageId = getIntent().getIntExtra("pageId", 0);
			if(pageId == 0) {
				ServiceFactory.getPageService().loadAppPage();
			}
			page = ServiceFactory.getPageService().getOpeningPage(pageId); //获取准备打开的页面
			pageView = new PageView(this, page.getPageDefinition()); //创建根元素
			page.init(this, pageView); //初始化Page
			pageView.init(); //初始化View树
			// The callback returns true once the bar has been found, so only the first Progress
			// with that fieldName is kept; it stays hidden until a load starts.
			pageView.traversalChildView(new View.TraversalViewCallback() {
				public boolean processView(View view) throws Exception {
					if(pageLoadProgress==null && view instanceof Progress && "pageLoadProgress".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) { //找到进度条:加载页面进度条
						pageLoadProgress = (Progress)view;
						pageLoadProgress.getView().setVisibility(android.view.View.GONE);
					}
					return pageLoadProgress!=null;
				}
			});
			setContentView(pageView.getView()); //设置视图作为窗体内容
			page.onPageCreated(this, pageView); //激活Page生命周期onPageCreated事件
			Log.i("Activity", "create activity use " + (System.currentTimeMillis() - time) + "ms.");
		} catch(Error e) {
			Log.e("Activity", "onCreate", e);
			finish(true); //页面无法创建, 关闭
		} catch(Exception e) {
			Log.e("Activity", "onCreate", e);
			finish(true);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result goes to the pending listener whatever the request code; the listener is
		// cleared afterwards even if it throws, so new launches are allowed again.
		if(onFinishListener!=null) {
			try {
				onFinishListener.onFinish(openedPage, resultCode, data);
			} catch (Error e) {
				Log.e("Activity", "onFinish", e);
			} catch (Exception e) {
				Log.e("Activity", "onFinish", e);
			}
			onFinishListener= null;
			openedPage = null;
		}
	}
	
	/**
	 * 打开指定URL的页面
	 * @param url
	 * @param fullscreen
	 * @param noAnimation
	 * @param transparent
	 * @param parameters
	 * @param onFinishListener
	 * @throws Exception
	 */
	public void startActivity(final String url, final boolean fullscreen, final boolean noAnimation, final boolean transparent, Map<String, Object> parameters, final OnFinishListener onFinishListener) throws Exception {
		// Ignored while a result-waiting launch is pending.
		if(this.onFinishListener!=null) return;
		// When the caller passes a map, the url and fileName entries are added to that same map.
		final Map<String, Object> map = parameters==null ? new LinkedHashMap<String, Object>() : parameters;
		String final_url = url;
		//转换URL
		int pt = url.indexOf("://");
		if(pt!=-1 && !url.toLowerCase().startsWith(getAndroidClient().serverURL.toLowerCase() + '/')) {
			map.put("url", url);
			final_url = getAndroidClient().contextPath + "/mobile/webBrowser.shtml";
		}
		else {
			if(pt!=-1) {
				final_url = url.substring(url.indexOf('/', pt + 3)); //去掉域名
			}
			// A mobile.fileName property on the URL marks a file link and its extension picks the
			// viewer; the comma-wrapped lookup only matches whole extensions, e.g. "png" finds
			// ",png," but "pn" does not.
			String fileName = StringUtils.getPropertyValue(final_url, "mobile.fileName");
			if(fileName!=null) {
				map.put("url", final_url);
				map.put("fileName", fileName);
				String ext = FileUtils.getExtensionName(fileName).toLowerCase();
				if(",jpg,jpeg,png,gif,jpe,bmp,".indexOf("," + ext + ",")!=-1) { //图像
					final_url = getAndroidClient().contextPath + "/mobile/imageViewer.shtml";
				}
				else { //其他文件
					final_url = getAndroidClient().contextPath + "/mobile/fileDownload.shtml";
				}
			}
		}
		// The bar is shown at 5%, rises to 20% when the response starts and 99% just before the
		// new activity starts, and is hidden on failure or 500 ms after a launch that keeps this
		// activity open.
		updatePageLoadProgress(5.0f, true, false, 0); //设置页面加载进度
		ServiceFactory.getPageService().openPage(final_url, new PageService.PageServiceCallback() {
			public void onPageDownload(final Page page) {
				// The map built above becomes the downloaded page's parameters before it is
				// launched.
				page.setParameters(map);
				try {
					startActivity(page, fullscreen, noAnimation, transparent, onFinishListener);
				} catch (Exception e) {
					Log.e("Activity", "startActivity", e);
				}
			}
			public void onResponseStart(HttpUtils.HttpResponse msg, int progressLength) throws Exception {
				super.onResponseStart(msg, progressLength);
				updatePageLoadProgress(20.0f, false, false, 0); //设置页面加载进度
			}
			public boolean onFailed(HttpUtils.HttpResponse msg, String error) throws Exception {
				// Only when the base callback leaves the failure unhandled is the bar hidden and
				// reset to 0, and false passed on.
				if(!super.onFailed(msg, error)) {
					updatePageLoadProgress(0.0f, false, true, 0); //设置页面加载进度
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * 处理表单提交
	 * @param url
	 * @param httpMethod
	 * @param formInstance
	 * @param parameters
	 * @throws Exception
	 */
	public void submit(final String url, String httpMethod, final JSONObject formInstance, List<NameValuePair> parameters) throws Exception {
		updatePageLoadProgress(5.0f, true, false, 0); //设置页面加载进度
		// A JSON response is cast to JSONObject and opened as the result page; file responses only
		// get the base handling.
		ServiceFactory.getDataService().submit(url, httpMethod, parameters, new DataService.DataServiceCallback() {
			public void onJsonDownloaded(Object data, boolean fromCache) throws Exception { //JSON文件已下载完毕
				super.onJsonDownloaded(data, fromCache);
				openResultPage(url, formInstance, (JSONObject)data); //创建提交结果页面
			}
			
			public void onFileDownloaded(AssetFile file, boolean fromCache) throws Exception {
				super.onFileDownloaded(file, fromCache);
			}
			
			public void onResponseStart(HttpUtils.HttpResponse msg, int progressLength) throws Exception { //开始接收数据，可以在此进行初始化
				super.onResponseStart(msg, progressLength);
				updatePageLoadProgress(20.0f, false, false, 0); //设置页面加载进度
			}
			
			public boolean onFailed(HttpUtils.HttpResponse msg, String error) throws Exception {
				if(!super.onFailed(msg, error)) {
					updatePageLoadProgress(0.0f, false, true, 0); //设置页面加载进度
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * 设置页面加载进度
	 * @param progress
	 * @param show
	 * @param hide
	 * @param delay
	 */
	private void updatePageLoadProgress(final float progress, final boolean show, final boolean hide, int delay) {
		if(pageLoadProgress!=null) {
			// Work is posted to the app handler, so the view is touched on that handler's thread;
			// delay is in ms.
			getAndroidClient().handler.postDelayed(new Runnable() {
				public void run() {
					if(show || hide) {
						pageLoadProgress.getView().setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
					}
					// Progress only moves forward unless hiding: e.g. a late 20% after 99% is
					// dropped, while a hide call sets the given value, which is 0 at every hide
					// call here.
					if(!hide && pageLoadProgress.getProgress()>=progress) {
						return;
					}
					pageLoadProgress.setProgress(progress);
				}
			}, delay);
		}
	}
	
	/**
	 * 创建结果页面
	 * @param url
	 * @param formInstance
	 * @param result
	 * @throws Exception
	 */
	private void openResultPage(String url, JSONObject formInstance, JSONObject result) throws Exception {
		// The submitted form's own entry in the result's elementInstances is found by matching the
		// form instance's id.
		JSONObject formResultInstance = JSONUtils.findElement(result, "elementInstances", "id", JSONUtils.getString(formInstance, "id")); //表单提交结果
		String systemPrompt = JSONUtils.getString(formResultInstance, "systemPrompt");
		if(systemPrompt!=null) { //提交后返回系统提示
			getAndroidClient().showToast(systemPrompt);
		}
		else { //提交结果页面为窗体，则作为新窗体打开
			String target = JSONUtils.getString(formInstance, "target");
			// A form with no target replaces this activity with no animation; any target keeps
			// this activity open and animates the new one.
			startActivity(ServiceFactory.getPageService().openPage(url, result), target==null, target==null, false, null); //打开结果窗体
		}
	}
	
	/**
	 * 打开指定页面
	 * @param openPage
	 * @param fullscreen
	 * @param noAnimation
	 * @param transparent
	 * @param onFinishListener
	 * @throws Exception
	 */
	public void startActivity(Page openPage, boolean fullscreen, boolean noAnimation, boolean transparent, OnFinishListener onFinishListener) throws Exception {
		if(openPage==null || this.onFinishListener!=null) return;
		updatePageLoadProgress(99.0f, false, false, 0); //设置页面加载进度
		// The new activity receives only the page id and looks the page up again from the page
		// service in its onCreate.
		Intent intent = new Intent(this, transparent ? TransparentActivity.class : Activity.class); //普通或半透明
		intent.putExtra("pageId", openPage.getId());
		if(onFinishListener==null) {
			startActivity(intent);
		}
		else {
			// Storing the listener blocks further launches until onActivityResult delivers the
			// result of request code 0.
			this.onFinishListener = onFinishListener;
			this.openedPage = openPage;
			startActivityForResult(intent, 0);
		}
		if(!noAnimation) { //要求过渡动画
			int[] animation = ServiceFactory.getPageService().getTransitionAnimation(openPage, false, false);
			// The Android transition override only takes effect right after the startActivity or
			// finish call it belongs to; null means the default transition is kept.
			if(animation!=null) {
				// The transition override only applies to the startActivity call just made, so it
				// must follow it directly.
				overridePendingTransition(animation[0], animation[1]);
			}
		}
		// Here fullscreen means the new page replaces this one, so this activity closes without
		// its own closing animation.
		if(fullscreen) {
			finish(true);
		}
		else {
			updatePageLoadProgress(0.0f, false, true, 500); //设置页面加载进度
		}
	}
	
	/**
	 * 刷新页面
	 * @param page
	 */
	public void refreshActivity(final Page page) {
		// While stopped the request is only remembered, a later one replacing an earlier one, and
		// onResume runs it.
		if(stopping) { //当前页面onStop
			pageToRefresh = page;
			return;
		}
		// The refresh reopens the same page in a new activity and closes this one, both without
		// animation.
		getAndroidClient().handler.post(new Runnable(){
			public void run() {
				try {
					Log.i("Activity", "refresh page");
					startActivity(page, true, true, false, null);
				} catch (Exception e) {
					Log.e("Activity", "refreshActivity", e);
				}
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	protected void onStop() {
		super.onStop();
		stopping = true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
		stopping = false;
		// The deferred refresh runs once and is then cleared, even if it threw.
		if(pageToRefresh!=null) { //需要重启刷新页面
			try {
				Log.i("Activity", "refresh page");
				startActivity(pageToRefresh, true, true, false, null);
			} catch (Exception e) {
				Log.e("Activity", "onResume", e);
			}
			pageToRefresh = null;
		}
	}
	
	/**
	 * 按下返回按钮
	 * @return
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key listeners see the event first, in the order added; the first returning true consumes
		// it, and one that throws is logged and the next is tried.
		Iterator<KeyEventListener> iterator = keyEventListeners==null ? null : keyEventListeners.iterator();
		while(iterator!=null && iterator.hasNext()) {
			KeyEventListener listener = iterator.next();
			try {
				if(listener.onKeyDown(keyCode, event)) { //已处理
					return true;
				}
			} catch (Exception e) {
				Log.e("Activity", "onKeyDown", e);
			}
		}
		// Back on the task's root activity is always consumed here; every other key, or back on a
		// non-root activity, gets the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot()) { //退出事件
			boolean doExit = true;
			String appExitMode = ServiceFactory.getPageService().getAppExitMode();
			if("pressReturnTwice".equals(appExitMode)) {
				// lastPressReturn starts at 0, so the first press shows the toast; a second press
				// within 2000 ms exits, e.g. presses at 0 and 1500 ms exit, while presses 2500 ms
				// apart each show the toast again.
				if((System.currentTimeMillis() - lastPressReturn) > 2000) { // 与上次按返回间隔大于2秒，提示再按一次
					lastPressReturn = System.currentTimeMillis();
					doExit = false;
					getAndroidClient().showToast("再按一次退出");
				}
			}
			else if("confirmDialog".equals(appExitMode)) {
				// Exit waits for the dialog; only a RESULT_OK close calls exit().
				try {
					ServiceFactory.getDialogService().openConfirmDialog(this, "退出", "是否确定要退出？", null, new Dialog.OnDialogCloseListener() {
						public void onClose(int returnCode, String buttonName, Map<String, Object> parameters) throws Exception {
							if(returnCode==Activity.RESULT_OK) {
								exit();
							}
						}
					});
				} catch (Exception e) {
					Log.e("Activity", "openConfirmDialog", e);
				}
				doExit = false;
			}
			// Any other exit mode exits on the first back press.
			if(doExit) {
				exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 退出应用
	 */
	private void exit() {
		try {
			// Cache clearing errors are logged so they never block the exit.
			getAndroidClient().clearCache();
		} catch (Exception e) {
			Log.e("Activity", "exit", e);
		}
		// A memory-resident app only closes this activity; otherwise onDestroy is called directly
		// and the process ends.
		if(ServiceFactory.getPageService().isAppMemoryResident()) { //应用程序常驻内存，返回到桌面
			finish();
		}
		else {
			onDestroy();
			System.exit(0);
		}
	}
	
	/**
	 * 关闭页面
	 * @param withoutAnimation
	 */
	public void finish(boolean withoutAnimation) {
		// The flag stays set, so later plain finish() calls on this activity also skip the
		// animation.
		this.finishWithoutAnimation = withoutAnimation;
		finish();
	}
		
	/**
	 * 关闭页面 
	 */
	public void finish() {
		super.finish();
		try {
			// The page's onPageFinished hook runs after super.finish; its errors are logged and do
			// not stop the closing transition.
			page.onPageFinished(this); //激活Page生命周期onPageFinished事件
		} catch (Exception e) {
			Log.e("Activity", "onPageFinished", e);
		}
		if(!finishWithoutAnimation) {
			// isTaskRoot is passed so the page service can choose a different closing transition
			// for the root page.
			int[] animation = ServiceFactory.getPageService().getTransitionAnimation(page, true, isTaskRoot());
			if(animation!=null) {
				overridePendingTransition(animation[0], animation[1]);
			}
		}
	}
	
	/**
	 * 进入全屏模式:image viewer or video viewer
	 * @param orientation(landscape, portrait)
	 */
	public void fullscreen(int orientation) {
		// Passing Integer.MIN_VALUE only hides the status bar and marks that exitFullscreen must
		// restore no orientation; otherwise the current requested orientation is saved for the
		// restore.
		currentOrientation = orientation==Integer.MIN_VALUE ? Integer.MIN_VALUE : getRequestedOrientation();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏
		// Only landscape or portrait is requested, and only when it differs from the saved value;
		// any other value just hides the status bar.
		if(orientation==android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && currentOrientation!=orientation) { //横屏
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(orientation==android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && currentOrientation!=orientation) { //竖屏
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * 退出全屏模式:image viewer or video viewer exit
	 */
	public void exitFullscreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//显示状态栏
		// The saved orientation is requested again unless none was saved or it is already in
		// effect.
		if(currentOrientation!=Integer.MIN_VALUE && currentOrientation!=getRequestedOrientation()) {
			setRequestedOrientation(currentOrientation);
		}
	}
	
	public JSONObject getElementInstance(View view) {
		return getElementInstance(view, page.getPageInstance());
	}
	
	public JSONObject getElementInstance(View view, JSONObject pageInstance) {
		// The view's instance is found in the given page instance by the id from the view's
		// element definition.
		return JSONUtils.findElement(pageInstance, "elementInstances", "id", JSONUtils.getString(view.getElementDefinition(), "id"));
	}
	
	/**
	 * 处理触摸事件
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Each event reaches every listener in order and then always the normal dispatch, whose
		// result is returned; only one onClick per event can report a click, since once one
		// returns true the rest skip onClick.
		boolean touchEventIntercepted = false;
		Iterator<TouchEventListener> iterator = touchEventListeners==null ? null : touchEventListeners.iterator();
		while(iterator!=null && iterator.hasNext()) {
			TouchEventListener listener = iterator.next();
			try {
				// The first event a listener sees after being added or after its last touch end
				// starts a touch for it, whatever the action.
				if(!listener.touchStart) { //开始触摸
					// A new gesture starts where the finger goes down; a listener added partway
					// keeps the start it was added with.
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						listener.touchStartX = event.getRawX();
						listener.touchStartY = event.getRawY();
					}
					listener.onTouchStart(event);
					listener.touchStart = true;
					listener.inClickRange = true;
				}
				if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) { //松开
					// Each listener keeps its own multi-touch state, so every listener gets the
					// start and the end call.
					if(listener.multiTouchStart) {
						listener.multiTouchStart = false;
						listener.onMultiTouchEnd(event);
					}
					listener.onTouchEnd(event);
					if(listener.inClickRange && !touchEventIntercepted) { //需要处理点击事件
						touchEventIntercepted = listener.onClick(event) || touchEventIntercepted; //如果已拦截，不再拦截
					}
					if(listener.removeAfterTouchEnd) { //松开后移除
						// Removal goes through the iterator so the loop can go on to the next
						// listener.
						iterator.remove();
					}
					listener.touchStart = false;
				}
				else if(event.getAction()==MotionEvent.ACTION_MOVE) { //移动
					// Click tolerance is 5 dp converted to pixels, checked per axis on raw screen
					// coordinates; if that gives 10 px, a drift of 10 px still counts as a click
					// and 11 px cancels it for the rest of the gesture.
					int inClickRangeDistance = DimensionUtils.dp2px(this, 5.0);
					listener.inClickRange = listener.inClickRange && Math.abs(event.getRawX() - listener.touchStartX)<=inClickRangeDistance && Math.abs(event.getRawY() - listener.touchStartY)<=inClickRangeDistance;
					// Pointer count drives multi-touch: the first move with two or more pointers
					// starts it, later ones report moves, and the first single-pointer move ends
					// it.
					if(event.getPointerCount()>1 && listener.multiTouchStart) {
						listener.onMultiTouchMove(event, distance(event), degree(event)); //调用多点触摸移动事件
					}
					else if(event.getPointerCount()>1) {
						listener.multiTouchStart = true;
						listener.onMultiTouchStart(event, distance(event), degree(event)); //调用多点触摸开始事件
					}
					else if(listener.multiTouchStart) {
						listener.multiTouchStart = false;
						listener.onMultiTouchEnd(event); //调用多点触摸结束事件
					}
					listener.onTouchMove(event);
				}
			} catch(Error e) {
				Log.e("Activity", "processTouchEvent", e);
			} catch (Exception e) {
				Log.e("Activity", "processTouchEvent", e);
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * 
	 * @param event
	 * @return
	 */
	private double distance(MotionEvent event) {
		// Euclidean distance between pointers 0 and 1 in view coordinates, e.g. (0,0) and (3,4)
		// give 5; callers only use it when at least two pointers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);// 两点间距离公式
	}
	
	/**
	 * 
	 * @param event
	 * @return
	 */
	private double degree(MotionEvent event) {
		// atan yields -90 to 90 degrees and negatives are shifted up by 180, so the angle of the
		// line lies in 0 to 180, e.g. -30 becomes 150, whichever pointer comes first.
		double alpha = Math.atan((event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0))) / Math.PI * 180; // 返回-90到90度
		if (alpha >= 0) { 
			return alpha;
		} 
		else {
			return 180.0 + alpha;
		}
	}
	
	/**
	 * 添加触摸事件，按添加次序依次处理
	 * @param removeAfterTouchEnd 触摸结束后是否自动移除该触摸事件
	 * @param event
	 * @param listener
	 * @return
	 */
	public TouchEventListener addTouchEventListener(boolean removeAfterTouchEnd, MotionEvent event, TouchEventListener listener) {
		// When the triggering event is passed, the start point and click state come from it, so
		// the click test works for a gesture already under way.
		listener.removeAfterTouchEnd = removeAfterTouchEnd;
		if(event!=null) {
			listener.touchStartX = event.getRawX();
			listener.touchStartY = event.getRawY();
			listener.inClickRange = true;
		}
		// The list is created on first add; removeTouchEventListener expects it to exist.
		if(touchEventListeners == null) {
			touchEventListeners = new ArrayList<TouchEventListener>();
		}
		touchEventListeners.add(listener);
		return listener;
	}
	
	/**
	 * 移除触摸事件
	 * @param listener
	 */
	public void removeTouchEventListener(TouchEventListener listener) {
		touchEventListeners.remove(listener);
	}
	
	/**
	 * 添加按键事件
	 * @param listener
	 */
	public void addKeyEventListener(KeyEventListener listener) {
		if(keyEventListeners==null) {
			keyEventListeners = new ArrayList<KeyEventListener>();
		}
		keyEventListeners.add(listener);
	}
	
	/**
	 * 删除按键事件
	 * @param listener
	 */
	public void removeKeyEventListener(KeyEventListener listener) {
		keyEventListeners.remove(listener);
	}
	
	/**
	 * Base for touch handlers; the activity keeps each listener's gesture state in the private
	 * fields. Every default callback forwards to the parent listener, so a chain handles events
	 * from child to parent, and onClick climbs until one returns true.
	 */
	public static abstract class TouchEventListener {
		private TouchEventListener parentTouchEventListener; //父触摸事件触发器：优先级由子到父
		private boolean touchStart = false; //是否按下
		private boolean multiTouchStart; //是否处于多点触摸
		private float touchStartX; //按下时的x坐标
		private float touchStartY; //按下时的y坐标
		private boolean inClickRange; //是否处于点击状态（按下并松开时未移动过）
		private boolean removeAfterTouchEnd; //触摸松开后是否移除该事件
		
		public TouchEventListener() {
		}
		
		/**
		 * 由子到父依次调用以下事件
		 */
		public TouchEventListener(TouchEventListener parentTouchEventListener) {
			this.parentTouchEventListener = parentTouchEventListener;
		}
		
		/**
		 * 处理点击事件，由子到父EventListener调用，直到拦截（返回true）为止
		 * @param event
		 * @return 是否已拦截事件，true表示已拦截
		 * @throws Exception
		 */
		public boolean onClick(MotionEvent event) throws Exception {
			return parentTouchEventListener==null ? false : parentTouchEventListener.onClick(event);
		}
		
		/**
		 * 开始触摸
		 * @param event
		 * @throws Exception
		 */
		public boolean onTouchStart(MotionEvent event) throws Exception {
			// dispatchTouchEvent sets touchStart again after this call and ignores the returned
			// value.
			this.touchStart = true;
			return parentTouchEventListener!=null && parentTouchEventListener.onTouchStart(event);
		}
		
		/**
		 * 触摸拖动
		 * @param event
		 * @throws Exception
		 */
		public void onTouchMove(MotionEvent event) throws Exception {
			if(parentTouchEventListener!=null) {
				parentTouchEventListener.onTouchMove(event);
			}
		}
		
		/**
		 * 结束触摸
		 * @param event
		 * @throws Exception
		 */
		public void onTouchEnd(MotionEvent event) throws Exception {
			if(parentTouchEventListener!=null) {
				parentTouchEventListener.onTouchEnd(event);
			}
		}
		
		/**
		 * 开始多点触摸
		 * @param event
		 * @param distance
		 * @throws Exception
		 */
		public void onMultiTouchStart(MotionEvent event, double distance, double degree) throws Exception {
			if(parentTouchEventListener!=null) {
				parentTouchEventListener.onMultiTouchStart(event, distance, degree);
			}
		}
		
		/**
		 * 多点触摸拖动
		 * @param event
		 * @param distance
		 * @throws Exception
		 */
		public void onMultiTouchMove(MotionEvent event, double distance, double degree) throws Exception {
			if(parentTouchEventListener!=null) {
				parentTouchEventListener.onMultiTouchMove(event, distance, degree);
			}
		}
		
		/**
		 * 结束多点触摸
		 * @param event
		 * @throws Exception
		 */
		public void onMultiTouchEnd(MotionEvent event) throws Exception {
			if(parentTouchEventListener!=null) {
				parentTouchEventListener.onMultiTouchEnd(event);
			}
		}
	}
	
	/**
	 * The default does not consume the key, so subclasses override onKeyDown only for keys they
	 * handle.
	 */
	public static abstract class KeyEventListener {

		public boolean onKeyDown(int keyCode, KeyEvent keyEvent) throws Exception {
			return false;
		}
	}
	
	public AndroidClient getAndroidClient() {
		// The application object must be an AndroidClient or this cast fails.
		return (AndroidClient)getApplication();
	}
	
	/**
	 * @return the page
	 */
	public Page getPage() {
		return page;
	}
	
	/**
	 * Called once from onActivityResult with the page that was opened and the launched activity's
	 * result code and data.
	 */
	public interface OnFinishListener {
		public abstract void onFinish(Page page, int resultCode, Intent data) throws Exception;
	}
}
