/*
 * Turns server-sent JSON into Page objects for the client. loadAppPage fetches the app definition,
 * whose "pageInstances" list supplies the launch, pilot and main pages, and openPage fetches any
 * other page. createPage loads each page's definition, picks the Page class by reflection from
 * pageClassMapping and gives the page an id. App pages use ids below 10 and are reached through
 * mainPage, while other pages get ids from 11 up and wait in openingPages until getOpeningPage
 * hands them out. Updated JSON from the data service rebuilds the affected page and refreshes its
 * activity. loadAppPage must have delivered appInstance before the exit-mode, app-page, video and
 * file methods are used.
 */
package com.ralnoza.androidclient.services;

import android.util.Log;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.pages.FileDownloadPage;
import com.ralnoza.androidclient.pages.ImageViewerPage;
import com.ralnoza.androidclient.pages.LaunchPage;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.pages.WebBrowserPage;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.SystemUtils;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 页面管理
 *
 */
public class PageService {
	private AndroidClient androidClient;
	
	private JSONObject appInstance; //APP定义
	private JSONObject mainPageInstance; //主页面定义
	private String defaultTransitionAnimation; //默认动画效果
	private Page mainPage; //主页面
	/**
	 * Ids below 10 are kept for app pages; because createPage pre-increments, the first other page
	 * gets id 11.
	 */
	private int pageIndex = 10; //页面索引,用于分配页面ID,前10个默认为APP页面
	/**
	 * Pages created with a fresh id, keyed by that id, stay here until an activity takes them with
	 * getOpeningPage.
	 */
	private Map<Integer, Page> openingPages = new HashMap<Integer, Page>(); //打开页面的列表
	/**
	 * Keys are "application_page" or plain application names; values are names of Page classes.
	 */
	private Map<String, String> pageClassMapping = new HashMap<String, String>(); //页面的类映射
	
	
	public PageService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
		initPageClassMapping();
	}
	
	/**
	 * 初始化pageClassMapping
	 */
	private void initPageClassMapping() {
		pageClassMapping.put("mobile_launch", LaunchPage.class.getName());
		pageClassMapping.put("mobile_dialog", DialogPage.class.getName());
		pageClassMapping.put("mobile_fileDownload", FileDownloadPage.class.getName());
		pageClassMapping.put("mobile_imageViewer", ImageViewerPage.class.getName());
		pageClassMapping.put("mobile_webBrowser", WebBrowserPage.class.getName());
		// Entries from the resource are put after the built-in ones, so they override any built-in
		// key. Each item has a comma-separated "page" list and a "class"; for example
		// {"page":"a_x, b","class":"C"} maps both trimmed names "a_x" and "b" to C. A null array
		// makes the loop run zero times.
		JSONArray mappings = JSONUtils.parseJSONArray(androidClient.getResourceString("pageClassMapping")); //从资源pageClassMapping中读取页面的类映射
		for(int i=0; i<(mappings==null ? 0 : mappings.length()); i++) {
			JSONObject mapping = JSONUtils.getJSONObject(mappings, i);
			String[] pages = JSONUtils.getString(mapping, "page").split(",");
			for(int j=0; j<pages.length; j++) {
				pageClassMapping.put(pages[j].trim(), JSONUtils.getString(mapping, "class"));
			}
		}
	}
	
	/**
	 * 根据页面定义创建页面
	 * @param pageId
	 * @param url
	 * @param pageInstance
	 * @return
	 * @throws Exception
	 */
	private Page createPage(int pageId, String url, JSONObject pageInstance) throws Exception {
		// 获取页面定义
		JSONObject pageDefinition = loadPageDefinition(pageInstance.getJSONArray("pages").getJSONObject(0));
		String applicationName = JSONUtils.getString(pageDefinition, "applicationName"); //获取应用名称
		String pageName = JSONUtils.getString(pageDefinition, "pageName"); //获取页面名称
		//先查找PageClassMappings中是否定义页面类
		String pageClass = pageClassMapping.get(applicationName + "_" + pageName);
		if(pageClass==null) {
			pageClass = pageClassMapping.get(applicationName);
		}
		if(pageClass==null) {
			pageClass = Page.class.getName();
		}
		// The first public constructor is called with (id, url, definition, instance), so any
		// mapped class must expose a public constructor that takes those four arguments.
		Constructor<?> constructor = Class.forName(pageClass).getConstructors()[0];
		// A pageId of -1 asks for a new id; any other value (app pages, main-page rebuilds) is
		// kept as given.
		Page page = (Page)constructor.newInstance(new Object[]{pageId==-1 ? ++pageIndex : pageId, url, pageDefinition, pageInstance});
		// Only pages with new ids are parked for getOpeningPage; app pages are reached through
		// mainPage instead.
		if(pageId==-1) {
			openingPages.put(page.getId(), page);
		}
		return page;
	}
	
	/**
	 * 加载App主页面
	 * @throws Exception
	 */
	public void loadAppPage() throws Exception {
		// The value changes whenever the install time or the version code changes, so the pilot
		// pages show again after such a change until onPiloted stores the new value.
		String deviceFirstRun = SystemUtils.getInstallTime(androidClient) + "/" + SystemUtils.getApplicationVersionCode(androidClient); //设备第一次启动版本
		boolean mobile_pilot = !deviceFirstRun.equals(androidClient.getPreference("firstRun", "")); //如果未启动过,显示导引页面
		
		// For example, siteId 5 on a first run gives
		// "/mobile/app.shtml?siteId=5&mobile.launch=true&mobile.pilot=true" after the context
		// path.
		String url = androidClient.contextPath + "/mobile/app.shtml" + 
			"?siteId=" + androidClient.siteId +
			"&mobile.launch=true" +
			(mobile_pilot ? "&mobile.pilot=true" : "");
		final String finalUrl = url;
		ServiceFactory.getDataService().openRequest(url, true, false, false, true, 0, 0, new DataService.DataServiceCallback() {
			@Override
			public void onJsonUpdated(Object json) throws Exception {
				super.onJsonUpdated(json);
				refreshAppPage((JSONObject) json);
			}
			
			@Override
			public void onJsonDownloaded(Object json, boolean cached) throws Exception {
				super.onJsonDownloaded(json, cached);
				// appInstance is set first because updateAppResource reads it to load styles and
				// to record the last page instance as mainPageInstance.
				appInstance = (JSONObject) json;
				updateAppResource(true);
				//创建MainPage
				JSONArray pageInstances = JSONUtils.getJSONArray(appInstance, "pageInstances");
				JSONObject pageInstance = JSONUtils.getJSONObject(pageInstances, 0);
				// The first page instance becomes the main page with id 0, and its
				// transitionAnimation becomes the fallback in getTransitionAnimation.
				mainPage = createPage(0, finalUrl, pageInstance);
				defaultTransitionAnimation = JSONUtils.getString(mainPage.getPageDefinition(), "transitionAnimation");
			}
		});
	}
	
	/**
	 * 返回App退出模式
	 * @return
	 */
	public String getAppExitMode() {
		return JSONUtils.getString(appInstance, "exitMode");
	}
	
	/**
	 * 是否在内存中驻留
	 * @return
	 */
	public boolean isAppMemoryResident() {
		return JSONUtils.getBoolean(appInstance, "memoryResident");
	}
	
	/**
	 * 更新App主页面
	 * @param appInstance
	 * @throws Exception
	 */
	private void refreshAppPage(JSONObject appInstance) throws Exception {
		// The current main page's name shows which stage the app is in, and so which entry of the
		// new list replaces it.
		String pageName = JSONUtils.getString(mainPage.getPageDefinition(), "pageName");
		JSONArray pageInstances = JSONUtils.getJSONArray(appInstance, "pageInstances");
		JSONObject pageInstance;
		// With three instances (launch, pilot, main), launch takes index 0, pilot takes index 1
		// and any other page takes the last. When the list is shorter than the threshold, the
		// instance is null and the page is left as it is.
		if("launch".equals(pageName)) {
			pageInstance = pageInstances.length() < 2 ? null : JSONUtils.getJSONObject(pageInstances, 0);
		}
		else if("pilot".equals(pageName)) {
			pageInstance = pageInstances.length() < 3 ? null : JSONUtils.getJSONObject(pageInstances, 1);
		}
		else {
			pageInstance = JSONUtils.getJSONObject(pageInstances, pageInstances.length() - 1);
		}
		// The old appInstance must be read before it is overwritten just below; a newer
		// styleSheetModified time reloads the styles and forces the main page to be rebuilt.
		boolean styleSheetModified = (appInstance.getLong("styleSheetModified") > this.appInstance.getLong("styleSheetModified")); //App样式是否更新
		this.appInstance = appInstance;
		updateAppResource(styleSheetModified);
		// The page is rebuilt only when there is a matching instance and either the styles changed
		// or the instance differs. The rebuilt page keeps the old id and url, and its activity is
		// refreshed in place.
		if(pageInstance!=null && (styleSheetModified || !JSONUtils.isEquals(pageInstance, mainPage.getPageInstance()))) {
			//刷新主页面
			Activity activity = mainPage.getActivity();
			mainPage = createPage(mainPage.getId(), mainPage.getUrl(), pageInstance); //重新创建Page
			activity.refreshActivity(mainPage); //刷新Activity
		}
	}
	
	/**
	 * 加载完成,打开第2个APP页面
	 * @throws Exception
	 */
	public void onLaunched() throws Exception {
		openAppPage(1);
	}
	
	/**
	 * 导引完成,记录启动版本并打开第3个APP页面
	 * @throws Exception
	 */
	public void onPiloted() throws Exception {
		// Once this value is stored, the check in loadAppPage treats the pilot as done on later
		// starts, until the install time or version code changes.
		String firstRunTime = SystemUtils.getInstallTime(androidClient) + "/" + SystemUtils.getApplicationVersionCode(androidClient); //设备第一次启动版本;
		androidClient.setPreference("firstRun", firstRunTime);
		openAppPage(2);
	}
	
	/**
	 * 打开APP页面
	 * @param index
	 * @throws Exception
	 */
	private void openAppPage(int index) throws Exception {
		JSONArray pageInstances = JSONUtils.getJSONArray(appInstance, "pageInstances");
		// The index is clamped to the last instance: with only two instances, index 2 opens
		// instance 1. The page id stays the given index, which is below 10, so getOpeningPage
		// returns mainPage for it.
		JSONObject pageInstance = JSONUtils.getJSONObject(pageInstances, Math.min(index, pageInstances.length()-1));
		// The activity is taken from the old main page before mainPage is replaced, and is then
		// asked to start a new activity for the new page.
		Activity activity = mainPage.getActivity();
		mainPage = createPage(index, mainPage.getUrl(), pageInstance); //重新创建Page
		activity.startActivity(mainPage, true, false, false, null); //打开新页面
	}
	
	/**
	 * 异步回调类
	 */
	public static class PageServiceCallback extends DataService.DataServiceCallback {
		
		/**
		 * 页面下载成功
		 * @param page
		 */
		public void onPageDownload(Page page) {
			
		}
	}
	
	/**
	 * 打开页面,页面无法打开时,回调得到null
	 * @param url
	 * @param callback
	 * @throws Exception
	 */
	public void openPage(final String url, final PageServiceCallback callback) throws Exception {
		// One callback object handles both the first download and later updates, and the page
		// field links the two.
		ServiceFactory.getDataService().openRequest(url, true, true, false, true, 0, 0, new DataService.DataServiceCallback(callback) {
			// Set on download and read by the update handler, so it knows which page to replace.
			private Page page = null;
			@Override
			public void onJsonUpdated(final Object json) throws Exception {
				super.onJsonUpdated(json);
				// Refreshed on the main thread, where activities are created: the page is then
				// either still waiting in openingPages or already bound to its activity.
				androidClient.handler.post(new Runnable() {
					public void run() {
						// Exceptions are logged rather than thrown, because the posted runnable
						// has no caller to pass them to.
						try {
							refreshPage(page, (JSONObject) json);
						} catch (Exception e) {
							Log.e("PageService", "refreshPage", e);
						}
					}
				});
			}
			
			@Override
			public void onJsonDownloaded(Object json, boolean cached) throws Exception {
				super.onJsonDownloaded(json, cached);
				// openPage returns null for a null instance, so onPageDownload may receive null.
				page = openPage(url, (JSONObject) json);
				callback.onPageDownload(page);
			}
		});
		
	}
	
	/**
	 * 更新页面
	 * @param page
	 * @param pageInstance
	 * @throws Exception
	 */
	private void refreshPage(Page page, JSONObject pageInstance) throws Exception {
		// The replacement gets a fresh id and is parked in openingPages under it; the old page's
		// parameters are copied onto it.
		Page refreshPage = createPage(-1, page.getUrl(), pageInstance);
		refreshPage.setParameters(page.getParameters());
		// replace succeeds only while the old id is still parked, meaning no activity has taken it
		// yet. The old id then yields the new page, and the extra entry under the new id is
		// removed. Otherwise the activity already exists and is refreshed directly.
		if(openingPages.replace(page.getId(), refreshPage)!=null) { //Activity还未取走页面(未创建),改为打开更新后的页面
			openingPages.remove(refreshPage.getId());
			return;
		}
		page.getActivity().refreshActivity(refreshPage);
	}
	
	/**
	 * 打开页面
	 * @param url
	 * @param pageInstance
	 * @return
	 * @throws Exception
	 */
	public Page openPage(String url, JSONObject pageInstance) throws Exception {
		// A null instance returns null without using up an id.
		if(pageInstance==null) return null;
		return createPage(-1, url, pageInstance);
	}
	
	/**
	 * 切换页面
	 * @param pageId
	 */
	public Page getOpeningPage(int pageId) {
		// Ids below 10 are app pages and resolve to mainPage. Other ids are removed on lookup, so
		// each page is handed out once and a second call returns null.
		return pageId<10 ? mainPage : openingPages.remove(pageId);
	}
	
	/**
	 * 更新窗口资源
	 * @param styleSheetModified
	 * @throws Exception
	 */
	private void updateAppResource(boolean styleSheetModified) throws Exception {
		// Styles and screen sizes are reloaded only when the flag is set: on the first download it
		// always is, and later only if styleSheetModified grew.
		if(styleSheetModified) { //App样式有更新
			// 加载样式
			ServiceFactory.getStyleService().loadStyleSheets(appInstance);
			//保存屏幕信息
			androidClient.saveScreenSizes(JSONUtils.getJSONArray(appInstance, "screenSizes"));
		}
		//记录主页面定义
		JSONArray pageInstances = JSONUtils.getJSONArray(appInstance, "pageInstances");
		// The last page instance is taken as the main page's; loadVideoPlayerDefinition and
		// listFiles read its "pages" list.
		mainPageInstance = JSONUtils.getJSONObject(pageInstances, pageInstances.length()-1);
	}
	
	/**
     * 获取转场动画资源ID
     * @param page
     * @param finished
     * @param rootActivity 是否为应用的顶层窗口
     * @return
     */
    public int[] getTransitionAnimation(Page page, boolean finished, boolean rootActivity) {
    	// The order is the page's own value, then the main page's default, then the built-in
    	// choice below.
    	String transitionAnimation = JSONUtils.getString(page.getPageDefinition(), "transitionAnimation");
    	if(transitionAnimation==null || transitionAnimation.isEmpty()) {
    		transitionAnimation = defaultTransitionAnimation;
    	}
    	if(transitionAnimation==null || 
    	   transitionAnimation.isEmpty() ||
    	   "default".equals(transitionAnimation)) { //默认效果
    		// A missing value or "default" resolves to zoom only when a root activity is
    		// finishing; in every other case it is a horizontal slide.
    		transitionAnimation = finished && rootActivity ? "zoom" : "horizontalTranslate"; //横移
    	}
    	String entryAnimation = null;
    	String exitAnimation = null;
    	// When opening (finished false) this uses push_right_in/push_right_out, and when finishing
    	// it uses push_left_in/push_left_out.
    	if("horizontalTranslate".equals(transitionAnimation)) { //横移
    		entryAnimation = finished ? "push_left_in" : "push_right_in";
    		exitAnimation = finished ? "push_left_out" : "push_right_out";
    	}
    	else if("verticalTranslate".equals(transitionAnimation)) { //竖移
    		entryAnimation = finished ? "push_down_in" : "push_up_in";
    		exitAnimation = finished ? "push_down_out" : "push_up_out";
    	}
    	else if("alpha".equals(transitionAnimation)) { //淡入淡出
    		entryAnimation = "alpha_in";
    		exitAnimation = "alpha_out";
    	}
    	else if("zoom".equals(transitionAnimation)) { //缩放
    		entryAnimation = finished ? "hold" : "zoom_out";
    		exitAnimation = finished ? "zoom_in" : "hold";
    	}
    	else if("rotate".equals(transitionAnimation)) { //旋转
    		entryAnimation = finished ? "hold" : "scale_rotate_in";
    		exitAnimation = finished ? "scale_rotate_out" : "hold";
    	}
    	// An unknown name leaves entryAnimation null, so null is returned; otherwise the array
    	// holds the entry and exit anim resource ids.
    	return entryAnimation==null ? null : new int[]{androidClient.getResourceId("anim", entryAnimation), androidClient.getResourceId("anim", exitAnimation)};
    }
    
    /**
	 * 加载页面定义
	 * @param pageInfo
	 * @return
	 * @throws Exception
	 */
	public JSONObject loadPageDefinition(JSONObject pageInfo) throws Exception{
		// The path is URL-encoded as UTF-8; getString("modified") throws a JSONException when that
		// key is absent.
		String url = androidClient.contextPath + "/mobile/page.shtml" +
			"?path=" +  URLEncoder.encode(JSONUtils.getString(pageInfo, "path"), "utf-8") +
			"&mobile.modified=" + pageInfo.getString("modified");
		// A one-element array lets the anonymous callback store its result.
		final JSONObject[] jsonObject = new JSONObject[1];
		ServiceFactory.getDataService().openRequest(url, true, false, false, true, 0, 0, new DataService.DataServiceCallback() {
			@Override
			public void onJsonDownloaded(Object json, boolean cached) throws Exception {
				super.onJsonDownloaded(json, cached);
				jsonObject[0] = (JSONObject) json;
			}
		});
		// Returns whatever the callback stored before openRequest returned; if it had not run by
		// then, the result is null.
		return jsonObject[0];
	}
	
	/**
	 * 加载视频播放页面定义
	 * @return
	 * @throws Exception
	 */
	public JSONObject loadVideoPlayerDefinition() throws Exception {
		// Uses the second page info of the main page instance, and then the second element of that
		// page's definition as its body.
		JSONArray pageInfos = JSONUtils.getJSONArray(mainPageInstance, "pages");
		JSONObject videoPlayerPageInfo = JSONUtils.getJSONObject(pageInfos, 1); //获取视频播放页面信息
		JSONObject videoPlayerPage = loadPageDefinition(videoPlayerPageInfo); //获取视频播放页面定义
		JSONArray elements = JSONUtils.getJSONArray(videoPlayerPage, "elements");
		JSONObject pageBody = JSONUtils.getJSONObject(elements, 1);
		//创建一个伪DivisionElement,包含页面主体的元素
		JSONObject videoPlayerDivision = generatePageElement(null, "division");
		JSONUtils.setString(videoPlayerDivision, "wrap", JSONUtils.getString(pageBody, "wrap")); //是否允许换行
		JSONUtils.setJSONArray(videoPlayerDivision, "elements", JSONUtils.getJSONArray(pageBody, "elements")); //包含的页面元素列表
		return videoPlayerDivision;
	}
	
	/**
	 * 列出附件
	 * @param fileType
	 * @return
	 * @throws Exception
	 */
	public JSONArray listFiles(String fileType) throws Exception {
		//获取文件定义
		JSONArray pageInfos = JSONUtils.getJSONArray(mainPageInstance, "pages"); //获取页面列表
		JSONObject fileTypeInfo = null;
		// The first two page infos are skipped; the first later one whose boolean flag named
		// fileType is true is used.
		for(int i=2; i<pageInfos.length() && fileTypeInfo==null; i++) { //从第3个开始查找
			JSONObject pageInfo = JSONUtils.getJSONObject(pageInfos, i);
			fileTypeInfo = JSONUtils.getBoolean(pageInfo, fileType) ? pageInfo : null;
		}
		// Returns null when no page declares this file type.
		if(fileTypeInfo==null) return null; //子页面定义未找到
		//获取文件列表
		String url = androidClient.contextPath + "/mobile/listFiles.shtml?" +
			"fileType=" +  URLEncoder.encode(fileType, "utf-8") +
			"&mobile.modified=" + fileTypeInfo.getString("modified");
		final JSONArray[] jsonArray = new JSONArray[1];
		// Starts as true, so nothing is prefetched if the callback never runs.
		final boolean[] cached = new boolean[]{true};
		ServiceFactory.getDataService().openRequest(url, true, false, false, true, 0, 0, new DataService.DataServiceCallback() {
			@Override
			public void onJsonDownloaded(Object json, boolean fromCache) throws Exception {
				super.onJsonDownloaded(json, fromCache);
				jsonArray[0] = (JSONArray) json;
				cached[0] = fromCache;
			}
		});
		// Files are prefetched only when the callback reported fromCache as false.
		if(!cached[0] && jsonArray[0]!=null) { //如果不是缓存
			//下载文件
			for(int i=0; i<jsonArray[0].length(); i++) {
				JSONObject file = JSONUtils.getJSONObject(jsonArray[0], i);
				// Each file url is requested with a null callback, only so that it gets fetched.
				ServiceFactory.getDataService().openRequest(JSONUtils.getString(file, "url"), false, true, false, true, 0, 0, null);
			}
		}
		return jsonArray[0];
	}
	
	/**
	 * 生成页面元素
	 * @param parentElement
	 * @param type
	 * @return
	 */
	public JSONObject generatePageElement(JSONObject parentElement, String type) {
		JSONObject pageElement = new JSONObject();
		JSONUtils.setString(pageElement, "type", type);
		if(parentElement!=null) {
			// When a parent is given, the new element is also added to the parent's "elements"
			// array.
			JSONUtils.addJSONArrayElement(parentElement, "elements", pageElement, -1);
		}
		return pageElement;
	}
}
