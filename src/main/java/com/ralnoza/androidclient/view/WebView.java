/*
 * Shows either an HTML fragment or a remote page in an android WebView placed inside the container
 * that ScrollView builds; setHtml must be called before createView. A value starting with #URL#
 * makes a browser for the rest of the string. Anything else is wrapped in a styled page whose
 * scripts report the content size through a bridge named webView, and the WebView is resized to
 * match. In HTML mode, requests under the server URL are served through the data service: the
 * WebView's loading thread waits on a shared holder while the download callbacks fill it, and
 * files up to 512 KB stream through BytesInputStream as they download.
 */
package com.ralnoza.androidclient.view;

import android.util.Log;
import android.util.Size;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.fjgtzyt.BuildConfig;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.BufferUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONObject;

/**
 * 网页
 */
public class WebView extends ScrollView {
	
	/**
	 * Null or empty makes createView return the bare scroll container. After HTML setup, this
	 * field holds the wrapped document rather than the fragment.
	 */
	private String html; //要显示的HTML代码

	public WebView(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ScrollView#createView()
	 */
	@Override
	protected ViewGroup createView() {
		ViewGroup scrollView = super.createView();
		if(html==null || html.isEmpty()) {
			return scrollView;
		}
		android.webkit.WebView webView = new android.webkit.WebView(getActivity()) {

			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		try {
			//调试版本允许使用Chrome开发者工具在PC上调试
			android.webkit.WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
		}
		catch(Error e) {
			//忽略WebView不可用时的错误
		}
		// The page is given overflow hidden and the WebView is resized to its content, so
		// scrolling is left to the enclosing container.
		webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
		// MATCH_PARENT is the starting state that doMeasure checks for; onContentSizeChanged later
		// replaces it with pixel sizes.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		setInnerView(webView);
		if(html.startsWith("#URL#")) { //网页,浏览器
			initBrowser(webView);
		}
		else { //HTML代码
			initHtmlView(webView);	
		}
		return scrollView;
	}
	
	/**
	 * 初始化HTML代码组件
	 * @param webView
	 */
	private void initHtmlView(final android.webkit.WebView webView) {
		webView.setWebViewClient(new WebViewClient() {
			
			public void onPageFinished(android.webkit.WebView view, String url) {
	        	super.onPageFinished(view, url);
	        	// After loading, the page is asked once more for the size of its content div, in
	        	// addition to the inline script and the body's onresize handler.
	        	webView.loadUrl("javascript:window.webView.onContentSizeChanged(document.getElementById('webView.contentDiv').offsetWidth, document.getElementById('webView.contentDiv').offsetHeight);");
	        }
			
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				// javascript: URLs keep the default handling. Any other link is opened through the
				// activity and true is returned, so the link does not load in this WebView.
				if(url.startsWith("javascript:")) { //执行javascript
					return super.shouldOverrideUrlLoading(view, url);
				}
				try {
					//打开链接
					getActivity().startActivity(url, false, false, false, null, null);
				}
				catch(Exception e) {
					Log.e("WebView", "openLink", e);
				}
				return true;
			}
			
			public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
				try {
					String url = request.getUrl().toString();
					// Only requests under serverURL plus a slash go through the data service;
					// relative links resolve there because the page is loaded with that base URL.
					// Other requests, and any that throw (logged, then null), are left to the
					// WebView's own loading.
					if(!url.startsWith(getAndroidClient().serverURL + "/")) {
						return super.shouldInterceptRequest(view, request);
					}
					return WebView.this.shouldInterceptRequest(view, request, url);
				}
				catch (Exception e) {
					Log.e("WebView", "shouldInterceptRequest", e);
				}
				return null;
			}
		});
		webView.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void onContentSizeChanged(final int width, final int height) {
				final ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
				// Bridge calls arrive off the UI thread, so the layout change is posted to the
				// handler. A width of zero or less, or a size equal to the current layout params,
				// is ignored.
				if(width<=0 || (width==layoutParams.width && height==layoutParams.height)) {
					return;
				}
				getActivity().getAndroidClient().handler.post(new Runnable() {

					public void run() {
						// Width only grows while height is replaced, both converted with dp2px. On
						// the first report the width is still MATCH_PARENT, which is -1, so max
						// picks the converted content width.
						layoutParams.width = Math.max(layoutParams.width, DimensionUtils.dp2px(getActivity(), width));
						layoutParams.height = DimensionUtils.dp2px(getActivity(), height);
						webView.setLayoutParams(layoutParams);
					}
				});
			}

			@JavascriptInterface
			public void createVideoPlayer(final String videoUrl, final String previewImageUrl, final String logoURL, final double videoDuration, final String videoSize, final int playerLeft, final int playerTop, final int playerWidth, final int playerHeight, final boolean autoStart, final boolean hideControls) {
				// This is also posted to the UI thread. The player becomes a child of this view,
				// placed absolutely at the given left and top after dp2px.
				getActivity().getAndroidClient().handler.post(new Runnable() {
					public void run() {
						try {
							VideoPlayer videoPlayer = new VideoPlayer(getActivity(), null, WebView.this);
							videoPlayer.setViewEventListener(new ViewEventListener(null) { //修改播放器位置
								public void onResetStyleSheet(StyleSheet styleSheet) throws Exception {
									styleSheet.setPosition("absolute");
									styleSheet.setMarginLeft(DimensionUtils.dp2px(getActivity(), playerLeft));
									styleSheet.setMarginTop(DimensionUtils.dp2px(getActivity(), playerTop));
								}
							});
							// Duration arrives in seconds and is passed on as milliseconds, so
							// 12.5 becomes 12500. videoSize must be a decimal integer string;
							// otherwise parseLong throws and the error is only logged.
							videoPlayer.init(videoUrl, previewImageUrl, logoURL, (int)(videoDuration * 1000), Long.parseLong(videoSize), playerWidth, playerHeight, autoStart, hideControls);
						} catch (Exception e) {
							Log.e("WebView", "createVideoPlayer", e);
						}
					}
				});
			}
		}, "webView");
		// Tested on the fragment before it is wrapped below.
		boolean containVideo = html.indexOf("createVideoPlayer")!=-1;
		// Each property is added only when set: a null font family, a size or line height of zero
		// or less, a null font color or a false flag leaves it out. A font size of 16 and a line
		// height of 1.5 give font-size: 16px;line-height: 1.5em;.
		String style = "html, body {" +
				"	margin: 0px;" +
				"	overflow: hidden;" +
				"}" +
				"p {" +
				"	margin: 0px;" +
				"}" +
				"body, td, th, input, textarea, button {" +
				(getStyleSheet().getFontFamily()==null ? "" : "font-family:" + getStyleSheet().getFontFamily() + ";" ) +
				(getStyleSheet().getFontSize()<=0 ? "" : "font-size: " + (getStyleSheet().getFontSize()) + "px;" ) +
				(getStyleSheet().getLineHeight()<=0 ? "" : "line-height: " + getStyleSheet().getLineHeight() + "em;") +
				(getStyleSheet().getFontColor().get(null)==null ? "" : "color: " + getStyleSheet().getFontColorText().get(null) + ";") +
				(!getStyleSheet().isFontBold() ? "" : "font-weight: bold;") +
				(!getStyleSheet().isFontItalic() ? "" : "font-style: italic;") +
				"text-align: justify;" +
				"}";
		// The field now holds the full document, which the delayed load below reads. The content
		// div's id is the one queried by the size script, the onresize handler and onPageFinished.
		html = "<html>" +
			"	<head>" +
			"		<style>" + style + "</style>" +
			"	</head>" +
			"	<body onresize=\"window.webView.onContentSizeChanged(document.getElementById('webView.contentDiv').offsetWidth, document.getElementById('webView.contentDiv').offsetHeight);\">" +
			"		<div id=\"webView.contentDiv\">" + html + "</div>" +
			"		<script>window.webView.onContentSizeChanged(document.getElementById('webView.contentDiv').offsetWidth, document.getElementById('webView.contentDiv').offsetHeight);</script>" +
			"	</body>" +
			"</html>";
		if(!containVideo) {
			webView.loadDataWithBaseURL(getAndroidClient().serverURL + "/", html, "text/html; charset=UTF-8", "utf-8", null);
		}
		else {
			getAndroidClient().handler.postDelayed(new Runnable() {
				public void run() {
					webView.loadDataWithBaseURL(getAndroidClient().serverURL + "/", html, "text/html; charset=UTF-8", "utf-8", null);
				}
			}, 100);
		}
	}
	
	/**
	 * 初始化浏览器组件
	 * @param webView
	 */
	private void initBrowser(final android.webkit.WebView webView) {
		// Loads everything after the #URL# prefix. The client set next sends each link the WebView
		// asks about back into this same WebView.
		webView.loadUrl(html.substring("#URL#".length()));
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			 public void onProgressChanged(android.webkit.WebView view, int newProgress) {
				 super.onProgressChanged(view, newProgress);
				 try {
					 // Progress and title reach the listener only when it is a
					 // BrowserEventListener; exceptions it throws are logged and dropped.
					 if(getViewEventListener() instanceof BrowserEventListener) {
						 ((BrowserEventListener)getViewEventListener()).onProgressChanged(newProgress);
					 }
				 } catch (Exception e) {
					 Log.e("WebView", "onProgressChanged", e);
				 }
			}
			 
			 public void onReceivedTitle(android.webkit.WebView view, String title) {
				 super.onReceivedTitle(view, title);
				 try {
					 if(getViewEventListener() instanceof BrowserEventListener) {
						 ((BrowserEventListener)getViewEventListener()).onReceivedTitle(title);
					 }
				 } catch (Exception e) {
					 Log.e("WebView", "onProgressChanged", e);
				 }
			}
		});
	}
	
	/**
	 * 返回上一页
	 * @return
	 */
	public boolean goBack() {
		// This needs createView to have installed a WebView as the inner view. It returns false
		// when there is no history, leaving the back action to the caller.
		android.webkit.WebView webView = (android.webkit.WebView)getInnerView();
		if(!webView.canGoBack()) {
			return false;
		}
		webView.goBack();
		return true;
	}
	
	/**
	 * @param html the html to set
	 */
	public void setHtml(String html) {
		this.html = html;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#doMeasure(int, int)
	 */
	@Override
	protected Size doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		String width = getStyleSheet().getWidth();
		// While the style width is auto and the WebView is still MATCH_PARENT, measuring uses 100%
		// for the moment. The original width string is restored afterwards, so the style sheet
		// ends up unchanged.
		if(getInnerView()!=null && "auto".equals(getStyleSheet().getWidth()) && getInnerView().getLayoutParams().width==ViewGroup.LayoutParams.MATCH_PARENT) { //临时按100%宽度测量
			getStyleSheet().setWidth("100%");
		}
		Size size =  super.doMeasure(widthMeasureSpec, heightMeasureSpec);
		getStyleSheet().setWidth(width);
		return size;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#getStyleClass()
	 */
	@Override
	public String getStyleClass() {
		return "webView";
	}
	
	/**
	 * 截取网页文件请求
	 * @param view
	 * @param request
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request, String url) throws Exception {
		// The one-element array is both the result holder shared with the callbacks and the lock
		// they notify on. wait releases that lock so the callbacks' synchronized blocks can run.
		final WebResourceResponse[] webResourceResponse = new WebResourceResponse[1];
		synchronized (webResourceResponse) {
			// The path starts at the first slash after the scheme separator: a URL made of scheme,
			// ://, host and /img/a.png yields /img/a.png, with any query kept.
			String filePath = url.substring(url.indexOf('/', url.indexOf("://") + 3));
			// Returning null lets the WebView fetch the icon itself.
			if(filePath.equals("/favicon.ico")) {
				return null;
			}
			//打开文件请求
			ServiceFactory.getDataService().openRequest(filePath, false, true, true, true, 0l, 0, new DataService.DataServiceCallback() {
				
				public boolean onFailed(HttpUtils.HttpResponse remoteFile, String error) throws Exception {
					synchronized (webResourceResponse) {
						// Without a response (no connection) there is no status to pass on.
						webResourceResponse[0] = remoteFile==null ? webResourceResponse[0] : new WebResourceResponse(
								remoteFile.getContentType(), 
								"utf-8", 
								remoteFile.getStatusCode(), 
								HttpStatus.getStatusText(remoteFile.getStatusCode()), 
								remoteFile.getResponseHeaders(),
								null);
						webResourceResponse.notifyAll();
					}
					// Returns true for a 404; otherwise it returns whatever the base callback
					// returns.
					return remoteFile!=null && remoteFile.getStatusCode()==HttpStatus.SC_NOT_FOUND ? true:super.onFailed(remoteFile, error);
				}
				
				public void onFileDownloaded(AssetFile file, boolean fromCache) throws Exception {
					//非缓存文件且已经创建了响应时不再处理
					if(!fromCache && webResourceResponse[0]!=null) {
						return;
					}
					//创建WebResourceResponse
					webResourceResponse[0] = new WebResourceResponse(
							file.getMimeType(), 
							"utf-8", 
							HttpStatus.SC_OK, 
							HttpStatus.getStatusText(HttpStatus.SC_OK), 
							null,
							file.getInputStream());
					// A cached answer notifies nobody. The caller sees it in its check right after
					// openRequest returns, or when its wait ends.
					if(fromCache) {
						return;
					}
					//通知
					synchronized (webResourceResponse) {
						webResourceResponse.notifyAll();
					}
				}
				
				public void onResponseStart(HttpUtils.HttpResponse remoteFile, int contentLength) throws Exception {
					super.onResponseStart(remoteFile, contentLength);
					// Small files are answered at once with an empty BytesInputStream that fills
					// as data arrives, so the WebView reads during the download. A content length
					// of zero or less also lands here and gives a stream that ends at once.
					if(contentLength<=512*1024) { //文件大小<=512k，边接收数据边返回
						synchronized (webResourceResponse) {
							webResourceResponse[0] = new WebResourceResponse(
									remoteFile.getContentType(), 
									"utf-8", 
									remoteFile.getStatusCode(), 
									HttpStatus.getStatusText(remoteFile.getStatusCode()), 
									remoteFile.getResponseHeaders(),
									new BytesInputStream(contentLength));
							webResourceResponse.notifyAll();
						}
					}
				}
				
				//数据接收中
				public boolean onResponsing(HttpUtils.HttpResponse remoteFile, byte[] data, int length, int contentLength, int downloadLength, int bytesOfInterval) throws Exception {
					if(!super.onResponsing(remoteFile, data, length, contentLength, downloadLength, bytesOfInterval)) {
						return false;
					}
					if(webResourceResponse[0]==null) { //文件大于512kb,没有处理
						return true;
					}
					// The error response built in onFailed has no stream, hence the null check.
					BytesInputStream bytesInputStream = (BytesInputStream)webResourceResponse[0].getData();
					if(bytesInputStream!=null) { //文件小于512KB,边接收数据边显示
						// appendData blocks while too much data is unread, which holds this
						// callback to the WebView's reading pace.
						bytesInputStream.appendData(data);
					}
					return true;
				}
				
			});
			//等文件下载完成
			if(webResourceResponse[0]!=null) { //文件正在下载
				return webResourceResponse[0];
			}
			// Waits up to 20 s; with no answer by then, null is returned and the WebView loads the
			// request itself.
			webResourceResponse.wait(20*1000);
			return webResourceResponse[0];
		}
	}
	
	/**
	 * A producer/consumer stream: appendData adds downloaded bytes, and read waits for them when
	 * nothing has arrived yet.
	 */
	private class BytesInputStream extends InputStream {
		/**
		 * appendData blocks while more than this many unread bytes sit in buf.
		 */
		private final int BUFFER_LIMIT = 500 * 1024;
		private byte[] buf = null;
		private int count; //inputStream所有数据的长度
		private int bufPos = 0; //开始读取的位置
		private int pos = 0; //已经读取的位置
		private int mark = 0;
		
		public BytesInputStream(int count) {
			this.count = count;
		}

		/**
		 * 追加数据,缓冲区未消耗的数据超过限制时等待
		 */
	    public synchronized void appendData(byte[] data) throws Exception {
	    	// Waits in 10 s slices while over the limit. The check after each wait throws once
	    	// waitCount is 30, which is after the 31st wait, about 310 s.
	    	int waitCount = 0;
	    	while(buf!=null && buf.length - bufPos > BUFFER_LIMIT) { //超过限制值
	    		wait(10*1000);
	    		if(waitCount==30 && buf.length - bufPos > BUFFER_LIMIT) { //无法消耗数据
	    			throw new Error("consume timeout");
	    		}
	    		waitCount++;
	    	}
			//合并数据
			buf = BufferUtils.concat(buf, bufPos, buf!=null ? buf.length - bufPos:0, data, 0, data.length);
			bufPos = 0;
			notifyAll(); //唤醒等待数据的read
	    }
	 
	    /* (非 Javadoc)
	     * @see java.io.InputStream#available()
	     */
	    public synchronized int available() {
	        // This counts bytes still expected in total, not bytes buffered now, so a read may
	        // still wait.
	        return this.count - this.pos;
	    }
	    
	    /* (非 Javadoc)
	     * @see java.io.InputStream#close()
	     */
	    public void close() throws IOException {
	    	//不需要执行操作
	    }

		/* (非 Javadoc)
		 * @see java.io.InputStream#markSupported()
		 */
		public boolean markSupported() {
			return true;
		}

		/* (非 Javadoc)
		 * @see java.io.InputStream#mark(int)
		 */
		public synchronized void mark(int readAheadLimit) {
			mark = pos;
		}

		/* (非 Javadoc)
		 * @see java.io.InputStream#reset()
		 */
		public synchronized void reset() {
			pos = mark;
		}

	    /* (非 Javadoc)
	     * @see java.io.InputStream#read()
	     */
	    public synchronized int read() throws IOException {
	    	byte[] buffer = new byte[] {(byte)0xff};
	        int len = this.read(buffer, 0, 1);
	        // The byte is masked to 0..255 so that 0xff is never taken for -1.
	        return len > 0 ? buffer[0] & 0xff:-1;
	    }
	 
	    /* (non-Javadoc)
	     * @see java.io.InputStream#read(byte[], int, int)
	     */
	    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
	    	// The stream ends once count bytes have been read, whatever is appended later.
	    	if(this.pos >= count) { //到末尾了
	            return -1;
	        }
	    	if (length == 0) {
	            return 0;
	        }
	    	// Waits for downloaded data. 20 s without any (the request's timeout) ends the stream.
	    	for(long end = System.currentTimeMillis() + 20*1000; buf==null || bufPos>=buf.length; ) {
	    		if(System.currentTimeMillis() >= end) {
	    			return -1;
	    		}
	    		try {
	    			// The wait is at least 1 ms, since wait(0) would wait with no limit.
	    			wait(Math.max(1, end - System.currentTimeMillis()));
	    		}
	    		catch(InterruptedException e) {
	    			throw new InterruptedIOException();
	    		}
	    	}
	        //buf中剩余可读取的字节数超过length,则读取length个
	        //不够,则把剩下的read
	    	length = Math.min(buf.length-bufPos, length);
		    System.arraycopy(buf, bufPos, buffer, offset, length); //拷贝数据
		    bufPos += length; //更新位置
	        this.pos += length;
	        // Wakes appendData if it is blocked over the limit.
	        notifyAll();
	        return length;
	    }
	 
	    /* (非 Javadoc)
	     * @see java.io.InputStream#skip(long)
	     */
	    public synchronized long skip(long byteCount) {
	        // Never waits: it skips only bytes already buffered, and returns 0 when nothing has
	        // arrived.
	        if (byteCount <= 0 || buf==null) {
	            return 0;
	        }
	        int skipLen = (int) Math.min(byteCount, buf.length - bufPos); //最多跳过缓冲区中剩余的数据
	        bufPos += skipLen;
	        pos += skipLen;
	        return skipLen;
	    }
	}
	
	/**
	 * 浏览器控件消息接收器
	 *
	 */
	public static class BrowserEventListener extends ViewEventListener {
		
		/**
		 * Both methods are empty defaults. A subclass set as the view's event listener receives
		 * the progress and page title in browser mode.
		 */
		public BrowserEventListener(ViewEventListener listener) {
			super(listener);
		}

		/**
		 * 进度变更
		 * @param newProgress
		 * @throws Exception
		 */
		public void onProgressChanged(int newProgress) throws Exception {
		}
		
		/**
		 * 标题变更
		 * @param title
		 * @throws Exception
		 */
		public void onReceivedTitle(String title) throws Exception {
		}
	}
}
