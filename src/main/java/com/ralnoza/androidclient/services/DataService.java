/*
 * Fetches server resources through a local file cache and submits form data, reporting results to
 * a DataServiceCallback as parsed JSON or as a downloaded AssetFile. openRequest locks the URL
 * (plus any byte range) so that requests for the same resource run one after another. It then uses
 * getSaveFile to pick a cached copy and a save target, may answer from the cache first, and passes
 * the download to sendRequest. When no cookie is held, sendRequest first runs a key exchange: it
 * posts a fresh RSA public key, decrypts the returned DES key, and stores that key and the
 * response cookie before resending the request. The desKey and cookie fields are shared by every
 * request on this instance, and a 401 response clears the cookie to force a new exchange.
 */
package com.ralnoza.androidclient.services;

import android.os.Build;
import android.util.Log;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.Base64Utils;
import com.ralnoza.androidclient.util.DesUtils;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.Md5Utils;
import com.ralnoza.androidclient.util.RsaUtils;
import com.ralnoza.androidclient.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

/**
 * 数据存取服务
 *
 */
public class DataService {
	private AndroidClient androidClient; //所属客户端对象
	/**
	 * Maps a lock key to its RequestLock. An entry exists while a request for that key is running,
	 * and its waitCount counts the callers queued behind it.
	 */
	private Map<String, RequestLock> requestLocks = new HashMap<String, RequestLock>(); //请求锁
	/**
	 * Together with lastErrorTime, used by showError to suppress a repeated toast.
	 */
	private String lastError; //最后一次错误
	private long lastErrorTime; //最后一次错误的发生时间
	/**
	 * Filled in by the key exchange in sendRequest, and null until that completes.
	 * encryptParameter encrypts with it, and it is also passed to HttpUtils.sendRequest.
	 */
	private String desKey; //密钥
	/**
	 * A non-null value means the key exchange is done. It is sent as the Cookie header on each
	 * later request and reset to null on a 401 response.
	 */
	private String cookie; //服务器端返回的Cookie

	/**
	 * @param androidClient
	 */
	public DataService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 打开一个请求
	 * @param url 要打开的URL
	 * @param isJsonRequest 是否JSON请求
	 * @param async 是否异步读取
	 * @param remoteFirst 是否优先从服务器读取
	 * @param callback 回调
	 */
	public void openRequest(String url, boolean isJsonRequest, boolean async, boolean remoteFirst, boolean cacheEnabled, long rangeBegin, long rangeEnd, final DataServiceCallback callback) {
		// A null or empty URL returns without locking and without calling back.
		if(url==null || url.isEmpty()) {
			return;
		}
		//锁定请求
		final String toLockedUrl = url + (rangeBegin<=0 && rangeEnd<=0 ? "" : (":" + rangeBegin + ":" + rangeEnd));
		// Blocks while another openRequest holds the same key. Each path below must release it
		// exactly once: directly, in onEnd, or in a catch block.
		lockUrl(toLockedUrl);
		// Records whether this method still owns the lock, so that onEnd and the catch blocks do
		// not release it a second time.
		boolean locked = true;
		try {
			// A one-element array lets getSaveFile hand back the rewritten request URL in urls[0].
			String[] urls = new String[]{url};
			//尝试从本地读取
			long fileModify = cacheEnabled ? StringUtils.getPropertyLongValue(url, "mobile.modified", -1) : -1;
			// Element [0] is where a download should be saved (null when caching is off); element
			// [1] is an existing cached copy or null.
			AssetFile[] assetFiles = getSaveFile(urls, fileModify, cacheEnabled);
			String requestUrl = urls[0];
			final AssetFile savedFile = assetFiles[0];
			final AssetFile assetFile = assetFiles[1];
			// When the cached copy is at least as new as the advertised time, it is answered with
			// cached=true and the network is skipped. Example: mobile.modified=1000 and
			// lastModified 1200 gives a local read.
			if(fileModify!=-1 && assetFile!=null && assetFile.lastModified() >= fileModify) {
				writeFile(assetFile, isJsonRequest, true, callback); //下载与本地一致，直接读取本地文件
				unlockUrl(toLockedUrl);
				return;
			}
			final boolean finalRemoteFirst = remoteFirst;
			// With no modification time and no remote-first flag, the cached copy is delivered at
			// once and the lock released now. The download below still runs to refresh the cache.
			if(assetFile!=null && !remoteFirst && fileModify==-1) { //先从本地读取
				writeFile(assetFile, isJsonRequest, true, callback);
				unlockUrl(toLockedUrl);
				locked = false;
			}
			final boolean finalLocked = locked;
			//准备保存的文件
			final AssetFile tempFile = assetFile==null ? savedFile : getTemporaryFile(); //本地有文件的情况下先下载到临时文件
			final long modifiedTime = fileModify;
			// JSON bodies are also collected in memory so they can be parsed and compared without
			// rereading the file.
			final ByteArrayOutputStream buffer = isJsonRequest ? new ByteArrayOutputStream() : null;
			// Runs asynchronously when asked to, or when the cache has already answered. Errors
			// are always shown when there was no cached copy or remote-first was requested.
			sendRequest(requestUrl, "GET", null, tempFile, async || (assetFile!=null && fileModify==-1), assetFile==null || remoteFirst, rangeBegin, rangeEnd, new HttpUtils.HttpRequestCallback(callback) {
				
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onEnd(boolean)
				 */
				@Override
				public void onEnd(boolean failed) throws Exception {
					super.onEnd(failed);
					// Skipped when the early cache answer already released the lock.
					if(finalLocked) {
						unlockUrl(toLockedUrl);
					}
				}

				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onCanceled()
				 */
				@Override
				public void onCanceled() throws Exception {
					super.onCanceled();
					// Removes the partial download. Without a cached copy, tempFile is savedFile
					// itself, so the cache entry goes too.
					if(tempFile!=null) {
						tempFile.delete();
					}
				}
				
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onFailed(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, java.lang.String)
				 */
				@Override
				public boolean onFailed(HttpUtils.HttpResponse response, String errorMessage) throws Exception {
					if(tempFile!=null) {
						tempFile.delete();
					}
					// Falls back to the cached copy only when it has not been delivered yet, that
					// is, with remote-first or a modification time. In the latter case it may be
					// older than the advertised time.
					if(assetFile!=null && (finalRemoteFirst || modifiedTime!=-1)) { //尝试从本地缓存读取
						writeFile(assetFile, isJsonRequest, true, callback);
					}
					return super.onFailed(response, errorMessage);
				}
				
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onResponsing(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, byte[], int, int, int, int)
				 */
				@Override
				public boolean onResponsing(HttpUtils.HttpResponse response, byte[] data, int dataLen, int fileSize, int completed, int speed) throws Exception {
					// Only chunks accepted by the wrapped callback are buffered.
					if(super.onResponsing(response, data, dataLen, fileSize, completed, speed)) {
						if(isJsonRequest) {
							buffer.write(data, 0, dataLen);
						}
						return true;
					}
					return false;
				}
				
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onResponseComplete(com.ralnoza.androidclient.util.HttpUtils.HttpResponse)
				 */
				@Override
				public void onResponseComplete(HttpUtils.HttpResponse response) throws Exception {
					super.onResponseComplete(response);
					if(tempFile!=null) {
						// Stamps the download with the advertised modification time, so a later
						// openRequest comparing lastModified() against mobile.modified treats it
						// as current.
						tempFile.setLastModified(modifiedTime);
					}
					//对比
					String content = isJsonRequest ? buffer.toString("utf-8") : null;
					// Only in this case has the caller already received the cached JSON, so it is
					// told only about changes.
					boolean jsonCached = assetFile!=null && isJsonRequest && !finalRemoteFirst && modifiedTime==-1; //本地JSON已先返回，需要区分是否有变化
					// Checked before the rename, so assetFile still holds the old content.
					// Example: cached 120 bytes against new 118 bytes differs on length alone;
					// equal lengths fall back to comparing the text.
					boolean different = jsonCached && ((tempFile!=null && tempFile.length()!=assetFile.length()) || !content.equals(assetFile.readString("utf-8")));
					if(assetFile!=null && tempFile!=null) {
						// Moves the finished download over the save target. Without a cached copy,
						// tempFile already is savedFile and no rename is needed.
						tempFile.renameTo(savedFile);
					}
					//通过回调返回
					if(callback!=null) {
						// Cached JSON gives onJsonUpdated only on change. Otherwise JSON gives
						// onJsonDownloaded and other content gives onFileDownloaded, both with
						// cached=false.
						if(jsonCached) {
							if(different) {
								callback.onJsonUpdated(JSONUtils.parseJSONString(content));
							}
						}
						else if(isJsonRequest) {
							callback.onJsonDownloaded(JSONUtils.parseJSONString(content), false);
						}
						else {
							callback.onFileDownloaded(tempFile, false);
						}
					}
				}
			});
		}
		catch (Error e) {
			// Releases the lock before rethrowing, so later requests for the key are not left
			// waiting.
			if(locked) {
				unlockUrl(toLockedUrl);
			}
			throw e;
		}
		catch (Exception e) {
			if(locked) {
				unlockUrl(toLockedUrl);
			}
			// Checked exceptions are wrapped in Error because the method declares none.
			throw new Error(e);
		}
	}
	
	/**
	 * 获取本地保存的文件
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public AssetFile getCachedFile(String url) throws Exception {
		// Returns the cached copy only when no modification time is given or the copy is at least
		// that new; otherwise it returns null.
		long fileModify = StringUtils.getPropertyLongValue(url, "mobile.modified", -1);
		AssetFile[] assetFiles = getSaveFile(new String[]{url}, fileModify, true);
		return assetFiles[1]!=null && (fileModify==-1 || assetFiles[1].lastModified() >= fileModify) ? assetFiles[1] : null;
	}

	/**
	 * 获取保存文件
	 * @param urlStr
	 * @param fileModify
	 * @param cacheEnabled
	 * @return
	 * @throws Exception
	 */
	private AssetFile[] getSaveFile(String[] urlStr, long fileModify, boolean cacheEnabled) throws Exception {
		// Caching is off when the flag is false or the URL carries mobile.cacheDisabled=true. The
		// save target is then null.
		boolean enableCache = cacheEnabled && urlStr[0].indexOf("mobile.cacheDisabled=true")==-1; //缓存已禁用
		// These pages, and URLs carrying mobile.persistence, are stored under "assembly" rather
		// than "temporary" (getAssetFile with temp=false).
		boolean persistence = urlStr[0].indexOf("/mobile/page.shtml")!=-1 || urlStr[0].indexOf("/mobile/styleSheet.shtml")!=-1 || urlStr[0].indexOf("/mobile/listFiles.shtml")!=-1 ||
			(urlStr[0].indexOf("mobile.persistence")!=-1); //需要持久保存到磁盘上，而不是保存到缓存
		// With a modification time, the cache key is the URL with the listed mobile.* hints
		// removed. No device parameters are appended to it.
		if(fileModify!=-1) { //有文件，判断是否需要下载
			//清除约定参数
			urlStr[0] = StringUtils.removeQueryParameters(urlStr[0], "mobile.modified,mobile.fileSize,mobile.fileName,mobile.persistence,mobile.imageWidth,mobile.imageHeight");
			//获取资产文件
			AssetFile assetFile = enableCache ? getAssetFile(urlStr[0], !persistence) : null;
			return new AssetFile[]{
				assetFile,
				assetFile==null || !assetFile.exists() ? null : assetFile
			};
		}
		//检查设备信息
		urlStr[0] += (urlStr[0].indexOf('?')==-1 ? "?" : "&") + "mobile.appId=" + androidClient.appId;
		
		//检查指定屏幕宽度
		AssetFile cachedFile = null;
		if(enableCache) {
			// Looks for an existing copy saved for the device's own screen width, then for each
			// width in screenSizes. The loop stops at the first copy that exists; if none exists,
			// the last candidate is dropped at the return.
			cachedFile = getAssetFile(urlStr[0] + "&mobile.screenWidth=" + androidClient.screenWidth, !persistence);
			for(Iterator<JSONObject> iterator = (androidClient.screenSizes==null ? null : androidClient.screenSizes.iterator()); iterator!=null && !cachedFile.exists() && iterator.hasNext();) {
				JSONObject screenSize = iterator.next();
				cachedFile = getAssetFile(urlStr[0] + "&mobile.screenWidth=" + JSONUtils.getInt(screenSize, "width", 0), !persistence);
			}
		}
		//检查实际屏幕宽度
		urlStr[0] += "&mobile.screenWidth=" + androidClient.screenWidth;
		AssetFile assetFile = enableCache ? getAssetFile(urlStr[0], !persistence) : null;
		//检查屏幕密度
		urlStr[0] += "&mobile.density=" + androidClient.density;
		return new AssetFile[]{
			assetFile,
			cachedFile==null || !cachedFile.exists() ? null : cachedFile
		};
	}
	
	/**
	 * 提交数据
	 * @param url
	 * @param method
	 * @param values
	 * @param callback
	 * @throws Exception
	 */
	public void submit(String url, String method, List<NameValuePair> values, final DataServiceCallback callback) throws Exception {
		// Adds the same device parameters that getSaveFile adds, and in the same order.
		String urlStr = url + (url.indexOf('?')==-1 ? "?" : "&") +
			"mobile.appId=" + androidClient.appId +
			"&mobile.screenWidth=" + androidClient.screenWidth + 
			"&mobile.density=" + androidClient.density;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The response lands in a temporary file keyed by the URL. JSON responses go to the buffer
		// instead, and the file is deleted afterwards.
		final AssetFile file = getAssetFile(urlStr, true);
		final OutputStream stream = file.getOutputStream();
		// A null save file means sendRequest writes nothing itself; this callback routes the
		// bytes. The request is asynchronous and always shows errors.
		sendRequest(urlStr, method, values, null, true, true, 0, 0, new HttpUtils.HttpRequestCallback(callback) {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onFailed(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, java.lang.String)
			 */
			@Override
			public boolean onFailed(HttpUtils.HttpResponse response, String errorMessage) throws Exception {
				// Closes and deletes the partial file before the wrapped callback sees the
				// failure.
				stream.close();
				file.delete();
				return super.onFailed(response, errorMessage);
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onResponsing(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, byte[], int, int, int, int)
			 */
			@Override
			public boolean onResponsing(HttpUtils.HttpResponse response, byte[] data, int dataLen, int fileSize, int completed, int speed) throws Exception {
				if(super.onResponsing(response, data, dataLen, fileSize, completed, speed)) {
					("application/json".equals(response.getContentType()) ?  buffer : stream).write(data, 0, dataLen);
					return true;
				}
				return false;
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onResponseComplete(com.ralnoza.androidclient.util.HttpUtils.HttpResponse)
			 */
			@Override
			public void onResponseComplete(HttpUtils.HttpResponse response) throws Exception {
				super.onResponseComplete(response);
				stream.close();
				// Non-JSON responses keep the file and hand it to the callback.
				if(!"application/json".equals(response.getContentType())) {
					callback.onFileDownloaded(file, false);
					return;
				}
				Object json = JSONUtils.parseJSONString(buffer.toString("utf-8"));
				callback.onJsonDownloaded(json, false);
				file.delete();
			}
		});
	}
	
	/**
	 * 从本地文件读取
	 * @param assetFile
	 * @param isJsonRequest
	 * @param cached
	 * @param callback
	 * @throws Exception
	 */
	private void writeFile(AssetFile assetFile, boolean isJsonRequest, boolean cached, DataServiceCallback callback) throws Exception {
		// Without a callback, the cached file is not read at all.
		if(callback==null) {
			return;
		}
		if(isJsonRequest) { //读取JSON数据
			// Parses the whole file on the calling thread.
			callback.onJsonDownloaded(JSONUtils.parseJSONFile(assetFile), true);
		}
		else {
			callback.onFileDownloaded(assetFile, true);
		}
	}
	
	/**
	 * 锁定一个请求
	 * @param urlStr
	 */
	private void lockUrl(String urlStr) {
		// The first caller for a key creates an entry with waitCount 0 and proceeds; later callers
		// increment waitCount and wait. Example: A locks (0), B waits (1), A unlocks (0, notify
		// B), B unlocks (-1, entry removed).
		RequestLock requestLock;
		synchronized (requestLocks) {
			requestLock = requestLocks.get(urlStr);
			if(requestLock==null) {
				requestLocks.put(urlStr, new RequestLock(0));
				return;
			}
		}
		synchronized (requestLock) {
			// Checked again under the entry's monitor because the owner may have removed the entry
			// between the two synchronized blocks. This caller then owns a fresh entry.
			synchronized (requestLocks) {
				if(requestLocks.get(urlStr)==null) {
					requestLocks.put(urlStr, new RequestLock(0));
					return;
				}
			}
			// Incremented while holding the entry's monitor, so unlockUrl sees this waiter before
			// it can notify.
			requestLock.waitCount++;
			// An interrupt does not end the wait: the request goes on only once it holds the lock,
			// and the interrupt is kept for the caller.
			boolean interrupted = false;
			while(true) {
				try {
					requestLock.wait();
					break;
				}
				catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if(interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * 解锁一个请求
	 * @param urlStr
	 */
	private void unlockUrl(String urlStr) {
		RequestLock requestLock;
		synchronized (requestLocks) {
			requestLock = requestLocks.get(urlStr);
			// An unknown key is ignored.
			if(requestLock==null) {
				return;
			}
		}
		synchronized (requestLock) {
			requestLock.waitCount--;
			if(requestLock.waitCount < 0) {
				synchronized (requestLocks) {
					requestLocks.remove(urlStr);
				}
				return;
			}
			Log.i("DataService", "wake up url " + urlStr);
			// Wakes one waiter, which takes over the still-registered entry.
			requestLock.notify();
		}
	}
	
	/**
	 * 获取资产文件
	 * @param urlStr
	 * @return
	 * @throws Exception
	 */
	private AssetFile getAssetFile(String urlStr, boolean temp) throws Exception {
		// Example: "a/b?x=1" with temp maps to "temporary/" + md5("a") + "/" + md5("b?x=1"). With
		// no slash or a leading slash, only the second hash is used.
		int index = urlStr.lastIndexOf('/');
		String filePath = (temp ? "temporary" : "assembly") + "/" +
					(index <= 0 ? "" : (Md5Utils.md5Encrypt(urlStr.substring(0, index)) + "/")) + 
					Md5Utils.md5Encrypt(urlStr.substring(index+1));
		return new AssetFile(filePath, androidClient.resources, androidClient.cachePath);
	}
	
	/**
	 * 获取临时文件
	 * @return
	 * @throws Exception
	 */
	private AssetFile getTemporaryFile() throws Exception {
		// The name is hashed from the current time and a random number below 10000, and is
		// unrelated to any URL.
		String filePath = "temporary/" + Md5Utils.md5Encrypt(System.currentTimeMillis() + "," + (new Random()).nextInt(10000));
		return new AssetFile(filePath, androidClient.resources, androidClient.cachePath);
	}
	
	/**
	 * 读取
	 * @param url
	 * @param method
	 * @param parameterList
	 * @param assetFile
	 * @param async
	 * @throws Exception
	 */
	private void sendRequest(final String url, final String method, final List<NameValuePair> parameterList, final AssetFile assetFile, boolean async, final boolean alwaysShowError, long rangeBegin, long rangeEnd, final HttpUtils.HttpRequestCallback callback) throws Exception {
		Log.i("DataService", "open url " + url);
		if(cookie!=null) { //已经获取密钥
			// A relative URL is prefixed with serverURL before the device model, OS version and
			// deviceId are appended.
			String cryptURL = (url.indexOf("://")==-1 ? androidClient.serverURL : "") + //检查URL是否为相对路径
					url + (url.indexOf('?')==-1 ? "?" : "&") +
					"mobile.system=android" +
					"&mobile.model=" + URLEncoder.encode(Build.MODEL, "utf-8") + 
					"&mobile.systemVersion=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8") +
					"&mobile.deviceId=" + androidClient.deviceId;
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Cookie", cookie);
			// Each form value is DES-encrypted, and a null value is sent as an empty string.
			// params stays null when there is no list.
			NameValuePair[] params = parameterList==null ? null : new NameValuePair[parameterList.size()];
			for(int i=0; i<(parameterList==null ? 0 : parameterList.size()); i++) {
				NameValuePair requestData = parameterList.get(i);
				params[i] = new NameValuePair(requestData.getName(), encryptParameter(requestData.getValue(), false));
			}
			// encryptURL encrypts each query value, including the device parameters just appended.
			HttpUtils.sendRequest(encryptURL(cryptURL), method, params, assetFile==null ? null : assetFile.getOutputStream(), "utf-8", desKey, true, headers, rangeBegin, rangeEnd, 20000, new HttpUtils.HttpRequestCallback(callback) {
				
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onResponseComplete(com.ralnoza.androidclient.util.HttpUtils.HttpResponse)
				 */
				@Override
				public void onResponseComplete(HttpUtils.HttpResponse response) throws Exception {
					if(assetFile!=null) {
						// Records the response's file name and content type on the saved file
						// before the wrapped callback's completion runs.
						assetFile.setFileProperties(-1, -1, response.getFileName(), response.getContentType());
					}
					super.onResponseComplete(response);
				}
			
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onFailed(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, java.lang.String)
				 */
				@Override
				public boolean onFailed(HttpUtils.HttpResponse response, String errorMessage) throws Exception {
					// 401 response: drops the cookie and resends, which starts a new key exchange.
					// The wrapped callback's onFailed is not called in this case.
					if(response!=null && response.getStatusCode()==HttpStatus.SC_UNAUTHORIZED) { //未登录
						cookie = null;
						sendRequest(url, method, parameterList, assetFile, async, alwaysShowError, rangeBegin, rangeEnd, callback);
					}
					else if(!super.onFailed(response, errorMessage)) {
						// A toast appears only when the wrapped callback returns false from
						// onFailed.
						showError(errorMessage, alwaysShowError);
					}
					return true;
				}
			}, async);
			return;
		}
		// A fresh RSA pair is made for each exchange, and only its public key is posted.
		final RsaUtils.RasKeyPair rsaKeyPair = RsaUtils.genKeyPair();
		//获取服务器密钥
		String cryptURL = androidClient.serverURL + androidClient.contextPath + "/" +
					"?mobile.system=android" +
					"&mobile.systemVersion=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The reply body is Base64 text of RSA-encrypted data. It is decrypted with the private
		// key, then DES-decrypted using the OS release string as the key.
		HttpUtils.sendRequest(cryptURL, "POST", new NameValuePair[] {new NameValuePair("mobile.publicKey", rsaKeyPair.getPublicKey())}, null, "utf-8", null, true, null, 0, 0, 20000, new HttpUtils.HttpRequestCallback(callback) {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onResponsing(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, byte[], int, int, int, int)
			 */
			@Override
			public boolean onResponsing(HttpUtils.HttpResponse response, byte[] data, int dataLen, int fileSize, int completed, int speed) throws Exception {
				// Collects every chunk without consulting the wrapped callback.
				outputStream.write(data, 0, dataLen);
				return true;
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onFailed(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, java.lang.String)
			 */
			@Override
			public boolean onFailed(HttpUtils.HttpResponse response, String errorMessage) throws Exception {
				if(!super.onFailed(response, errorMessage)) {
					showError(errorMessage, alwaysShowError);
				}
				return true;
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.util.HttpUtils.HttpRequestCallback#onResponseComplete(com.ralnoza.androidclient.util.HttpUtils.HttpResponse)
			 */
			@Override
			public void onResponseComplete(HttpUtils.HttpResponse response) throws Exception {
				//获取并记录密钥
				byte[] keyBytes = Base64Utils.decode(outputStream.toString("utf-8"));
				//解密
				desKey = new String(RsaUtils.decryptByPrivateKey(keyBytes, rsaKeyPair.getPrivateKey()), "utf-8");
				//用DES解密
				desKey = DesUtils.desBase64Decrypt(desKey, Build.VERSION.RELEASE, "utf-8", "DES");
				//记录服务器Cookie，以后的会话直接使用这个Cookie
				cookie = response.getCookie();
				// Resends the original request; with the cookie now set, it takes the encrypted
				// branch.
				sendRequest(url, method, parameterList, assetFile, async, alwaysShowError, rangeBegin, rangeEnd, callback);
			}
		}, async);
	}
	
	/**
	 * 显示错误信息
	 * @param message
	 * @param alwaysShowError
	 */
	private void showError(String message, boolean alwaysShowError) {
		// Example: the same message at 0 s and at 10 s shows once, while at 31 s it shows again. A
		// different message shows at once.
		if(alwaysShowError || !message.equals(lastError) || System.currentTimeMillis()-lastErrorTime>30000) {
			androidClient.showToast(message);
			lastError = message;
			lastErrorTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * 加密URL
	 * @param urlStr
	 * @return
	 * @throws Exception
	 */
	private String encryptURL(String urlStr) throws Exception {
		// Rebuilds the query so that each value, including repeated ones, is DES-encrypted while
		// the keys stay plain.
		Map<String, String[]> parameters = StringUtils.getQueryParameters(urlStr);
		String queryString = null;
		for(Map.Entry<String, String[]> entry : parameters.entrySet()) {
			for(int i=0; i<entry.getValue().length; i++) {
				queryString = (queryString==null ? "" : queryString + "&") +
					entry.getKey() + "=" +
					encryptParameter(entry.getValue()[i], true);
			}
		}
		return urlStr.substring(0, urlStr.indexOf('?')+1) + queryString;
	}
	
	/**
	 * 加密参数
	 * @param value
	 * @param urlParameter
	 * @return
	 * @throws Exception 
	 */
	private String encryptParameter(String value, boolean urlParameter) throws Exception {
		// A null value becomes an empty string instead of being encrypted.
		if(value==null) {
			return "";
		}
		return DesUtils.desEncrypt(value, desKey, "utf-8", "DES");
	}
	
	/**
	 * Counts the callers queued on one lock key. The value drops to -1 after the final unlock,
	 * which removes the entry.
	 */
	private class RequestLock {
		int waitCount; //等待数量

		/**
		 * @param waitCount
		 */
		public RequestLock(int waitCount) {
			super();
			this.waitCount = waitCount;
		}
	}
	
	/**
	 * 数据服务回调
	 *
	 */
	public static class DataServiceCallback extends HttpUtils.HttpRequestCallback {
			
		/**
		 * A base for openRequest and submit callers with empty hooks. The cached flag is true when
		 * the data came from the local cache.
		 */
		public DataServiceCallback() {
			super();
		}
		
		/**
		 * @param callback
		 */
		public DataServiceCallback(HttpUtils.HttpRequestCallback callback) {
			super(callback);
		}
		
		/**
		 * JSON更新
		 * @param json
		 * @throws Exception
		 */
		public void onJsonUpdated(Object json) throws Exception {
			
		}
		
		/**
		 * 下载得到JSON
		 * @param json
		 * @param cached
		 * @throws Exception
		 */
		public void onJsonDownloaded(Object json, boolean cached) throws Exception {
		
		}
		
		/**
		 * 文件下载完成
		 * @param assetFile
		 * @param cached
		 * @throws Exception
		 */
		public void onFileDownloaded(AssetFile assetFile, boolean cached) throws Exception {
			
		}
	}
}
