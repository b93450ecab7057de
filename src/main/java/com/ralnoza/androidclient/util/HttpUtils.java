/*
 * Sends one HTTP request on its own thread and reports progress through a chain of callbacks.
 * sendRequest starts a RequestTask. Its run opens an HttpURLConnection, applies the method,
 * timeouts, an optional Range and extra headers, and writes the form body for POST. It then either
 * reports a non-2xx status as a failure or streams the body chunk by chunk to the optional output
 * stream and to onResponsing. The output stream is closed once before the completion, cancel or
 * failure callback, and onEnd is called last. HttpResponse snapshots the status and headers, and
 * Speedometer turns chunk sizes into a rolling one-second byte count.
 */
package com.ralnoza.androidclient.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;

/**
 * HTTP请求工具
 *
 */
public class HttpUtils {
	/**
	 * Each read hands at most 65536 bytes to onResponsing; one buffer is reused across reads while
	 * each chunk gets its own copy.
	 */
	private static final int BUFFER_SIZE = 64 * 1024; //读取缓冲区大小, 不超过1,000,000

	/**
	 * 发送HTTP请求
	 * @param url 请求URL, GET请求的参数已在URL中
	 * @param method 请求方式, GET或POST, 不区分大小写
	 * @param params POST参数, 按charset编码后放在请求体中; GET时不发送
	 * @param out 响应内容的输出流, 可以为null, 结束时关闭
	 * @param charset 参数编码
	 * @param desKey 密钥, 参数已由调用方加密, 这里未使用
	 * @param flag 调用方均传true, 这里未使用
	 * @param headers 附加的请求头, 可以为null
	 * @param rangeBegin 开始位置, 与rangeEnd都不大于0时不发送Range
	 * @param rangeEnd 结束位置(包含), 不大于0时表示到文件末尾
	 * @param timeoutMs 连接及读取超时(毫秒)
	 * @param callback 回调
	 * @param async 是否异步, false时所有回调完成后才返回
	 * @throws InterruptedException
	 */
	public static void sendRequest(String url, String method, NameValuePair[] params, OutputStream out, String charset, String desKey, boolean flag, Map<String, String> headers, long rangeBegin, long rangeEnd, int timeoutMs, HttpRequestCallback callback, boolean async) throws InterruptedException {
		//在工作线程中执行, 避免UI线程访问网络
		Thread thread = new Thread(new RequestTask(url, method, params, out, charset, headers, rangeBegin, rangeEnd, timeoutMs, callback));
		// The network work runs on the new thread. With async false, the caller blocks in join
		// until run has finished, onEnd included. An interrupt while waiting throws
		// InterruptedException without stopping the request thread.
		thread.start();
		if(!async) {
			thread.join(); //同步请求, 等待完成
		}
	}

	/**
	 * 请求任务
	 *
	 */
	private static class RequestTask implements Runnable {
		private String url;
		private String method;
		private NameValuePair[] params;
		/**
		 * Set to null by closeOut, which is how the task remembers that the stream is already
		 * closed.
		 */
		private OutputStream out;
		private String charset;
		private Map<String, String> headers;
		private long rangeBegin;
		private long rangeEnd;
		private int timeoutMs;
		private HttpRequestCallback callback;

		public RequestTask(String url, String method, NameValuePair[] params, OutputStream out, String charset, Map<String, String> headers, long rangeBegin, long rangeEnd, int timeoutMs, HttpRequestCallback callback) {
			this.url = url;
			this.method = method;
			this.params = params;
			this.out = out;
			this.charset = charset;
			this.headers = headers;
			this.rangeBegin = rangeBegin;
			this.rangeEnd = rangeEnd;
			this.timeoutMs = timeoutMs;
			this.callback = callback;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			HttpURLConnection connection = null;
			HttpResponse response = null;
			boolean failed = false;
			try {
				connection = (HttpURLConnection)new URL(url).openConnection();
				// Uppercasing lets "post" pass the POST check below as well as setRequestMethod.
				String requestMethod = method.toUpperCase();
				connection.setRequestMethod(requestMethod);
				connection.setConnectTimeout(timeoutMs);
				connection.setReadTimeout(timeoutMs);
				if(rangeBegin>0 || rangeEnd>0) {
					// Examples: rangeBegin 100 with rangeEnd 0 gives bytes=100-, and rangeBegin 0
					// with rangeEnd 499 gives bytes=0-499.
					connection.setRequestProperty("Range", "bytes=" + rangeBegin + "-" + (rangeEnd>0 ? String.valueOf(rangeEnd) : ""));
				}
				// Extra headers are applied after Range, so a Range entry in headers replaces the
				// computed one.
				if(headers!=null) {
					for(Map.Entry<String, String> entry : headers.entrySet()) {
						connection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}
				if("POST".equals(requestMethod)) { //POST参数放在请求体中
					byte[] body = encodeParams().getBytes(charset);
					// Request properties have to be set before getOutputStream, which connects;
					// HttpURLConnection rejects them afterwards.
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
					connection.setDoOutput(true);
					OutputStream bodyStream = connection.getOutputStream();
					bodyStream.write(body);
					bodyStream.close();
				}
				// This sends the request and waits for the status; if it throws, response is still
				// null and onFailed receives null.
				int statusCode = connection.getResponseCode();
				response = new HttpResponse(connection, statusCode);
				// Any 2xx, including 206 for a ranged request, counts as success. Other statuses
				// skip the body and are reported with the status line, such as HTTP/1.1 404 Not
				// Found, or with just the code when there is no status line.
				if(statusCode<200 || statusCode>=300) { //非2xx, 失败
					failed = true;
					String statusLine = connection.getHeaderField(0);
					fail(response, statusLine==null ? String.valueOf(statusCode) : statusLine);
				}
				else {
					// getContentLength returns -1 when the length is unknown or does not fit in an
					// int.
					int contentLength = connection.getContentLength();
					callback.onResponseStart(response, contentLength);
					if(readBody(connection.getInputStream(), response, contentLength)) {
						// Closing the output before onResponseComplete means the written content
						// is complete and the stream released when the callback runs.
						closeOut();
						callback.onResponseComplete(response);
					}
					else { //回调要求取消
						closeOut();
						callback.onCanceled();
					}
				}
			}
			catch(Throwable e) {
				// Exceptions thrown by the callbacks inside the try land here too, so an exception
				// from onResponseComplete is followed by onFailed.
				failed = true;
				fail(response, e.getMessage()==null ? e.getClass().getName() : e.getMessage());
			}
			finally {
				if(connection!=null) {
					connection.disconnect();
				}
			}
			// onEnd runs once per request after disconnect, on every path; its own exceptions are
			// only logged.
			try {
				callback.onEnd(failed);
			}
			catch(Throwable e) {
				Log.e("HttpUtils", "onEnd", e);
			}
		}

		/**
		 * 读取响应内容
		 * @param inputStream
		 * @param response
		 * @param contentLength
		 * @return false表示被回调取消
		 * @throws Exception
		 */
		private boolean readBody(InputStream inputStream, HttpResponse response, int contentLength) throws Exception {
			Speedometer speedometer = new Speedometer();
			byte[] buffer = new byte[BUFFER_SIZE];
			int completed = 0;
			int len;
			try {
				while((len = inputStream.read(buffer))!=-1) {
					// A fresh array per chunk lets the callback keep data after the next read
					// overwrites the shared buffer.
					byte[] data = new byte[len];
					System.arraycopy(buffer, 0, data, 0, len);
					if(out!=null) {
						out.write(data, 0, len);
					}
					completed += len;
					// completed is the running total, for example 65536 and then 131072 after two
					// full reads; a false return stops reading at once and run reports a cancel.
					if(!callback.onResponsing(response, data, len, contentLength, completed, speedometer.increase(len))) {
						return false;
					}
				}
				return true;
			}
			finally {
				// The input stream is closed on normal end, on cancel, and when a read or a
				// callback throws.
				inputStream.close();
			}
		}

		/**
		 * 生成表单编码的POST参数
		 * @return
		 * @throws IOException
		 */
		private String encodeParams() throws IOException {
			StringBuilder body = new StringBuilder();
			// Example with UTF-8: the pairs (a, 1) and (b, x y) give a=1&b=x+y, and null params
			// give an empty body.
			for(int i=0; i<(params==null ? 0 : params.length); i++) {
				if(i>0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(params[i].getName(), charset)).append('=').append(URLEncoder.encode(params[i].getValue(), charset));
			}
			return body.toString();
		}

		/**
		 * 关闭输出流, 只关闭一次
		 * @throws IOException
		 */
		private void closeOut() throws IOException {
			OutputStream stream = out;
			// The field is cleared before close so that if close throws, the later call from fail
			// finds null and does not close again.
			out = null;
			if(stream!=null) {
				stream.close();
			}
		}

		/**
		 * 通知失败, 回调的异常只记录日志
		 * @param response
		 * @param message
		 */
		private void fail(HttpResponse response, String message) {
			// Close errors are dropped so that onFailed still runs; its boolean result is not used
			// here.
			try {
				closeOut();
			}
			catch(Throwable e) {
				//忽略关闭错误
			}
			try {
				callback.onFailed(response, message);
			}
			catch(Throwable e) {
				Log.e("HttpUtils", "onFailed", e);
			}
		}
	}

	/**
	 * HTTP响应
	 *
	 */
	public static class HttpResponse {
		private int statusCode;
		private String contentType;
		private String fileName;
		private String cookie;
		private Map<String, String> responseHeaders = new HashMap<String, String>();

		public HttpResponse(HttpURLConnection connection, int statusCode) {
			this.statusCode = statusCode;
			for(Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
				String name = entry.getKey();
				// HttpURLConnection puts the status line under the null key; the values of every
				// other header are joined with ", ".
				if(name==null) { //状态行
					continue;
				}
				String value = null;
				for(Iterator<String> iterator = entry.getValue().iterator(); iterator.hasNext();) {
					String item = iterator.next();
					value = value==null ? item : value + ", " + item;
					// Example: Set-Cookie values "a=1; Path=/" and "b=2; HttpOnly" give cookie
					// "a=1; b=2", while responseHeaders keeps both full values.
					if("Set-Cookie".equalsIgnoreCase(name)) { //只保留name=value
						int index = item.indexOf(';');
						item = (index==-1 ? item : item.substring(0, index)).trim();
						cookie = cookie==null ? item : cookie + "; " + item;
					}
				}
				// responseHeaders is a plain HashMap keyed by the name as the connection returned
				// it, so lookups on it are case-sensitive, unlike the checks here.
				responseHeaders.put(name, value);
				if("Content-Type".equalsIgnoreCase(name) && value!=null) { //去掉charset等参数
					int index = value.indexOf(';');
					contentType = (index==-1 ? value : value.substring(0, index)).trim();
				}
				else if("Content-Disposition".equalsIgnoreCase(name) && value!=null) {
					fileName = parseFileName(value);
				}
			}
		}

		/**
		 * 从Content-Disposition中获取文件名
		 * @param disposition
		 * @return
		 */
		private static String parseFileName(String disposition) {
			// Only the search uses the lowercased copy; the name is cut from disposition itself,
			// so its case is kept.
			int index = disposition.toLowerCase().indexOf("filename=");
			if(index==-1) {
				return null;
			}
			String name = disposition.substring(index + "filename=".length()).trim();
			// Examples: attachment; filename="report.pdf" gives report.pdf, and attachment;
			// filename=a.txt; size=3 gives a.txt.
			if(name.startsWith("\"")) {
				int end = name.indexOf('"', 1);
				return end==-1 ? name.substring(1) : name.substring(1, end);
			}
			int end = name.indexOf(';');
			return (end==-1 ? name : name.substring(0, end)).trim();
		}

		/**
		 * @return the statusCode
		 */
		public int getStatusCode() {
			return statusCode;
		}

		/**
		 * @return MIME类型, 不含charset
		 */
		public String getContentType() {
			return contentType;
		}

		/**
		 * @return Content-Disposition中的文件名, 没有时为null
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * @return 所有Set-Cookie的name=value, 以"; "分隔
		 */
		public String getCookie() {
			return cookie;
		}

		/**
		 * @return the responseHeaders
		 */
		public Map<String, String> getResponseHeaders() {
			return responseHeaders;
		}
	}

	/**
	 * HTTP请求回调, 默认实现转发给父回调
	 *
	 */
	public static class HttpRequestCallback {
		/**
		 * With no parent, each default method does nothing, onResponsing returns true so reading
		 * continues, and onFailed returns false.
		 */
		private HttpRequestCallback parent; //父回调

		public HttpRequestCallback() {
			super();
		}

		/**
		 * @param parent
		 */
		public HttpRequestCallback(HttpRequestCallback parent) {
			// A subclass that overrides a method can call super to keep forwarding the event to
			// this parent.
			super();
			this.parent = parent;
		}

		/**
		 * 开始接收数据
		 * @param response
		 * @param contentLength 内容长度, 未知时为-1
		 * @throws Exception
		 */
		public void onResponseStart(HttpResponse response, int contentLength) throws Exception {
			if(parent!=null) {
				parent.onResponseStart(response, contentLength);
			}
		}

		/**
		 * 接收数据中
		 * @param response
		 * @param data 本次数据
		 * @param dataLen 本次数据长度
		 * @param fileSize 内容长度
		 * @param completed 已接收长度
		 * @param speed 速度(字节/秒)
		 * @return false表示取消请求
		 * @throws Exception
		 */
		public boolean onResponsing(HttpResponse response, byte[] data, int dataLen, int fileSize, int completed, int speed) throws Exception {
			return parent==null || parent.onResponsing(response, data, dataLen, fileSize, completed, speed);
		}

		/**
		 * 接收完成
		 * @param response
		 * @throws Exception
		 */
		public void onResponseComplete(HttpResponse response) throws Exception {
			if(parent!=null) {
				parent.onResponseComplete(response);
			}
		}

		/**
		 * 请求失败
		 * @param response 未收到响应时为null
		 * @param message
		 * @return 是否已处理
		 * @throws Exception
		 */
		public boolean onFailed(HttpResponse response, String message) throws Exception {
			return parent!=null && parent.onFailed(response, message);
		}

		/**
		 * 请求结束, 最后调用
		 * @param failed
		 * @throws Exception
		 */
		public void onEnd(boolean failed) throws Exception {
			if(parent!=null) {
				parent.onEnd(failed);
			}
		}

		/**
		 * 请求被取消
		 * @throws Exception
		 */
		public void onCanceled() throws Exception {
			if(parent!=null) {
				parent.onCanceled();
			}
		}
	}

	/**
	 * 速度计, 统计最近一秒的字节数
	 *
	 */
	public static class Speedometer {
		/**
		 * Entries are kept oldest first, with times in milliseconds taken from System.nanoTime,
		 * which does not jump when the wall clock changes.
		 */
		private LinkedList<long[]> records = new LinkedList<long[]>(); //{时间, 字节数}
		private long total; //窗口内的字节数

		/**
		 * 增加字节数
		 * @param bytes
		 * @return 当前速度(字节/秒)
		 */
		public synchronized int increase(int bytes) {
			long now = System.nanoTime() / 1000000;
			records.addLast(new long[]{now, bytes});
			total += bytes;
			// The newest entry has age 0 and is never removed, so getFirst never sees an empty
			// list. Example: chunks of 65536 bytes at 0, 400 and 900 ms give 196608. A fourth
			// chunk at 1300 ms drops the first and still gives 196608.
			while(now - records.getFirst()[0] > 1000) {
				total -= records.removeFirst()[1];
			}
			return (int)total;
		}
	}
}
