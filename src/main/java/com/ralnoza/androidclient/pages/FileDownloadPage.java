/*
 * Shows one attachment and lets the user download, cancel or open it. init reads the fileName and
 * url parameters and checks whether a cached copy exists. As each child view is initialized, it
 * fills in the name, size and icon, keeps references to the progress, speed and button views, and
 * sets which buttons start visible. The download, cancel and open links get touch listeners that
 * call downloadFile, cancelDownloadFile and openFile. downloadFile streams the url through the
 * data service and posts progress to the UI handler, while showDownloadViews switches the views
 * between the idle, downloading and downloaded states.
 */
package com.ralnoza.androidclient.pages;

import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import org.json.JSONObject;

/**
 * 下载附件页面
 * 
 */
public class FileDownloadPage extends Page {
	private String url;
	private View downloadButton;
	private View openButton;
	private View cancelDownloadButton;
	private Progress downloadProgress;
	private TextView downloadProgressText;
	private TextView downloadSpeed;
	/**
	 * Always points to the flag of the latest download. downloadFile swaps in a new array each
	 * time, and cancelDownloadFile sets the current one.
	 */
	private boolean[] cancelDownload = {false}; //当前下载是否已取消, 每次下载一个
	
	public FileDownloadPage(int pageId, String pageUrl, JSONObject pageDefinition, JSONObject pageInstance) {
		super(pageId, pageUrl, pageDefinition, pageInstance);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#init(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
	 */
	@Override
	public void init(final Activity activity, PageView pageView) throws Exception {
		super.init(activity, pageView);
		
		//获取参数
		final String fileName = (String)getParameters().get("fileName");
		url = (String)getParameters().get("url");
		// The initial state depends on this value: with a cached copy, Open is shown and Download
		// is hidden; without one, the reverse.
		final boolean cacheFileExist = ServiceFactory.getDataService().getCachedFile(url)!=null; //附件是否已经下载
		pageView.setViewEventListener(new View.ViewEventListener() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onInitChildView(com.ralnoza.androidclient.view.View)
			 */
			public void onInitChildView(View view) throws Exception {
				super.onInitChildView(view);
				final String linkName = JSONUtils.getString(view.getElementDefinition(), "linkName"); //链接名称
				String fieldName = JSONUtils.getString(view.getElementDefinition(), "fieldName"); //内容要显示的字段名称
				if("name".equals(fieldName)) { //如果是附件名
					JSONUtils.setString(view.getElementDefinition(), "text", fileName); //显示文件名
				}
				else if("size".equals(fieldName)) { //如果是附件大小
					// The size comes from the url's mobile.fileSize property, with 0 passed as the
					// fallback.
					long fileSize = StringUtils.getPropertyLongValue(url, "mobile.fileSize", 0); //获取后台文件大小
					JSONUtils.setString(view.getElementDefinition(), "text", StringUtils.getFileSize(fileSize)); //下载页显示下载文件大小
				}
				else if("icon".equals(fieldName)) { //如果是文件图标
					JSONUtils.setString(view.getElementDefinition(), "src", ServiceFactory.getFileSystemService().getFileIconURL(fileName)); //显示图标
				}
				else if("downloadSpeed".equals(fieldName)) { //如果是下载速度
					downloadSpeed = (TextView)view;
					view.getStyleSheet().setVisibility("gone");
				}
				else if("downloadProgress".equals(fieldName)) { //如果是下载进度
					view.getStyleSheet().setVisibility("gone");
					// A downloadProgress element can be a Progress bar or a text view. Both start
					// hidden until a download begins.
					if(view instanceof Progress)
						downloadProgress = (Progress)view;
					else
						downloadProgressText = (TextView)view;
				}
				else if("下载".equals(linkName)) { //如果是下载
					downloadButton = view;
					view.getStyleSheet().setVisibility(cacheFileExist ? "gone" : "visible");
				}
				else if("取消下载".equals(linkName)) { //如果是取消下载
					cancelDownloadButton = view;
					view.getStyleSheet().setVisibility("gone");
				}
				else if("打开".equals(linkName)) { //如果是打开
					openButton = view;
					view.getStyleSheet().setVisibility(cacheFileExist ? "visible" : "gone");
				}
				// The surrounding commas make this an exact match against the three names. A
				// linkName of 下载 becomes ",下载,", which is found; a fragment such as 载 becomes
				// ",载,", which is not.
				if(",下载,取消下载,打开,".indexOf("," + linkName + ",")!=-1) {
					view.setTouchEventListener(new Activity.TouchEventListener() {
						/* (non-Javadoc)
						 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onClick(android.view.MotionEvent)
						 */
						@Override
						public boolean onClick(MotionEvent e) throws Exception {
							super.onClick(e);
							if("下载".equals(linkName)) //按钮“下载”
								downloadFile();
							else if("取消下载".equals(linkName)) //按钮“取消下载”
								cancelDownloadFile();
							else if("打开".equals(linkName))
								openFile(); //打开下载好的文件
							// Each of the three links reports the touch as handled, whatever
							// action it took.
							return true;
						}
					});
				}
			}
		});
	}
	
	private void downloadFile() throws Exception {
		// A new download gets a flag of its own, so a cancelled one stays cancelled.
		final boolean[] canceled = cancelDownload = new boolean[]{false};
		// Switches to the downloading state: Download and Open are hidden, progress, speed and
		// Cancel are shown, and the bar is reset to 0.
		showDownloadViews(false, true); //显示或者隐藏下载状态信息
		//下载文件
		ServiceFactory.getDataService().openRequest(url, false, true, false, true, 0, 0, new DataService.DataServiceCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onResponsing(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, byte[], int, int, int, int)
			 */
			public boolean onResponsing(HttpUtils.HttpResponse httpResponse, byte[] buffer, int length, final int fileSize, final int completed, final int averageDownloadSpeed) throws Exception {
				// Returns false once this download's own flag is set or the base callback returns
				// false. Otherwise it posts an update and returns true.
				if(!canceled[0] && super.onResponsing(httpResponse, buffer, length, fileSize, completed, averageDownloadSpeed)) {
					getActivity().getAndroidClient().handler.post(new Runnable() {
						public void run() {
							if(downloadProgress!=null)
								downloadProgress.setProgress(completed * 100f / fileSize);
							if(downloadProgressText!=null)
								downloadProgressText.setText(Math.round((completed * 1000f / fileSize)) / 10f + "%");
							if(downloadSpeed!=null)
								downloadSpeed.setText(StringUtils.getFileSize(averageDownloadSpeed) + "/s");
						}
					});
					return true;
				}
				return false;
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onResponseComplete(com.ralnoza.androidclient.util.HttpUtils.HttpResponse)
			 */
			public void onResponseComplete(HttpUtils.HttpResponse httpResponse) throws Exception {
				super.onResponseComplete(httpResponse);
				// Downloaded state: only the Open button remains visible.
				showDownloadViews(true, false); //显示或者隐藏下载状态信息
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onFailed(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, java.lang.String)
			 */
			public boolean onFailed(HttpUtils.HttpResponse httpResponse, String errorDescription) throws Exception {
				// Failure returns the page to idle, so Download is shown again.
				showDownloadViews(false, false); //显示或者隐藏下载状态信息
				return super.onFailed(httpResponse, errorDescription);
			}
		});
	}
	
	/**
	 * 显示或者隐藏下载状态信息
	 * @param downloaded
	 * @param downloading
	 */
	private void showDownloadViews(final boolean downloaded, final boolean downloading) {
		// Visibility is changed inside a Runnable posted to the client's handler. The argument
		// pairs map to states: (false,true) is downloading, (true,false) is downloaded, and
		// (false,false) is idle.
		getActivity().getAndroidClient().handler.post(new Runnable() {
			public void run() {
        		// Assumes a 下载 link was found during init, since this view is not null-checked.
        		downloadButton.getView().setVisibility(downloaded || downloading ? android.view.View.GONE : android.view.View.VISIBLE);
        		if(downloadProgress!=null) {
        			downloadProgress.setVisibility(downloading ? android.view.View.VISIBLE : android.view.View.GONE);
        			// The bar is cleared on every state change, so each new download starts from
        			// 0.
        			downloadProgress.setProgress(0);
	    		}
        		if(downloadProgressText!=null)
        			downloadProgressText.setVisibility(downloading ? android.view.View.VISIBLE : android.view.View.GONE);
        		if(downloadSpeed!=null)
        			downloadSpeed.setVisibility(downloading ? android.view.View.VISIBLE : android.view.View.GONE);
        		if(cancelDownloadButton!=null)
        			cancelDownloadButton.setVisibility(downloading ? android.view.View.VISIBLE : android.view.View.GONE);
        		if(openButton!=null)
        			openButton.setVisibility(downloaded ? android.view.View.VISIBLE : android.view.View.GONE);
			}
		});
	}
	
	/**
	 * 取消下载
	 * @throws Exception
	 */
	private void cancelDownloadFile() throws Exception {
		// Only the running download's flag is set. Its callback sees the flag on its next chunk
		// and stops posting progress.
		cancelDownload[0] = true;
		showDownloadViews(false, false); //显示或者隐藏下载状态信息
	}
	
	/**
	 * 打开文件
	 * @throws Exception
	 */
	private void openFile() throws Exception {
		// Opens whatever cached file the data service holds for url. The Open button is shown only
		// when a cached copy existed at init or after a download completed.
		ServiceFactory.getFileSystemService().openFile(getActivity(), ServiceFactory.getDataService().getCachedFile(url)); //打开下载好的文件
	}
}
