/*
 * Drives HttpUtils.sendRequest against an in-process HttpServer on a free local port and records
 * each callback as a string in events. The handler saves the request's Range header and body. It
 * answers "/big" with 2,500,000 zero bytes, "/missing" with 404 and any other path with "hello",
 * all with the same content type, cookie and attachment headers. The output stream copies array
 * writes into received, tracks the largest one and rejects single-byte writes. Because assertions
 * read events, lastRange and lastBody as soon as send returns, each test also checks that
 * sendRequest has finished its callbacks and the exchange by then.
 */
package com.ralnoza.androidclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpUtils against a local HTTP server: callback order, chunked writes, failure, cancel, Range,
 * POST.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's handler thread and read by the test only after send has returned.
	 */
	private String lastRange;
	private String lastBody;
	private final List<String> events = new ArrayList<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int largestWrite;
	/**
	 * Set when HttpUtils closes the output stream, and copied into the complete and canceled
	 * events to show the close came first.
	 */
	private boolean closed;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; the real port is read back into base after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastRange = exchange.getRequestHeaders().getFirst("Range");
			lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = exchange.getRequestURI().getPath().equals("/big") ? new byte[2500000] : "hello".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.getResponseHeaders().add("Set-Cookie", "SID=1; Path=/");
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=a.pdf");
			// The body length is sent as a fixed Content-Length, which is why onResponseStart
			// reports 2500000 for "/big".
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * rangeBegin and rangeEnd of 0 and 0 send no Range header. cancel makes every onResponsing
	 * call return false.
	 */
	private void send(String path, String method, NameValuePair[] params, long rangeBegin, long rangeEnd, final boolean cancel) throws Exception {
		OutputStream out = new OutputStream() {
			public void write(int b) {
				// Fails the test if HttpUtils writes byte by byte instead of passing whole chunks.
				throw new AssertionError("byte writes");
			}
			public void write(byte[] b, int off, int len) {
				largestWrite = Math.max(largestWrite, len);
				received.write(b, off, len);
			}
			public void close() {
				closed = true;
			}
		};
		HttpUtils.sendRequest(base + path, method, params, out, "utf-8", null, true, null, rangeBegin, rangeEnd, 5000, new HttpUtils.HttpRequestCallback() {
			public void onResponseStart(HttpUtils.HttpResponse response, int contentLength) {
				// The expected text shows what HttpResponse extracts. The content type loses its
				// "; charset=utf-8" part, the cookie loses "; Path=/", and the file name is taken
				// from Content-Disposition.
				events.add("start " + contentLength + " " + response.getContentType() + " " + response.getCookie() + " " + response.getFileName());
			}
			public boolean onResponsing(HttpUtils.HttpResponse response, byte[] data, int dataLen, int fileSize, int completed, int speed) {
				// Each data array must be exactly dataLen long, not a larger reused buffer.
				assertEquals(dataLen, data.length);
				// Runs of chunk callbacks collapse into one "responsing" entry. Reading the last
				// event assumes onResponseStart has already added one.
				if(!events.get(events.size() - 1).equals("responsing")) events.add("responsing");
				return !cancel;
			}
			public void onResponseComplete(HttpUtils.HttpResponse response) {
				events.add("complete closed=" + closed);
			}
			public boolean onFailed(HttpUtils.HttpResponse response, String message) {
				assertNotNull(message);
				events.add("failed " + (response==null ? null : response.getStatusCode()));
				return true;
			}
			public void onCanceled() {
				events.add("canceled closed=" + closed);
			}
			public void onEnd(boolean failed) {
				events.add("end " + failed);
			}
		}, false);
	}

	@Test
	public void successDeliversEveryCallbackInOrderBeforeReturningAndWritesInChunks() throws Exception {
		send("/big", "GET", null, 0, 0, false);
		assertEquals(List.of("start 2500000 application/json SID=1 a.pdf", "responsing", "complete closed=true", "end false"), events);
		assertEquals(2500000, received.size());
		// A 2,500,000-byte body with no write above 1,000,000 bytes means at least three writes
		// reached the stream.
		assertTrue(largestWrite <= 1000000);
		assertNull(lastRange);
		assertEquals("", lastBody);
	}

	@Test
	public void failureAndCancel() throws Exception {
		send("/missing", "GET", null, 0, 0, false);
		// A 404 reports its status to onFailed and skips the start and complete callbacks; onEnd
		// gets true.
		assertEquals(List.of("failed 404", "end true"), events);
		events.clear();
		send("/big", "GET", null, 0, 0, true);
		// Returning false from the first chunk ends in onCanceled with the stream already closed.
		// onEnd gets false, so a cancel does not count as a failure.
		assertEquals(List.of("start 2500000 application/json SID=1 a.pdf", "responsing", "canceled closed=true", "end false"), events);
		events.clear();
		// Nothing is expected to listen on local port 1, so the connection fails before any
		// response exists and onFailed gets null.
		base = "http://127.0.0.1:1";
		send("/", "GET", null, 0, 0, false);
		assertEquals(List.of("failed null", "end true"), events);
	}

	@Test
	public void rangeHeaderAndFormEncodedPost() throws Exception {
		// The lower-case method still sends a form-encoded body. The space becomes "+" and 中
		// becomes its three UTF-8 bytes, percent-encoded.
		send("/", "post", new NameValuePair[] {new NameValuePair("a", "x y"), new NameValuePair("b", "中")}, 5, 9, false);
		assertEquals("bytes=5-9", lastRange);
		assertEquals("a=x+y&b=%E4%B8%AD", lastBody);
		// A begin of 100 with an end of 0 gives the open-ended range "bytes=100-".
		send("/", "GET", null, 100, 0, false);
		assertEquals("bytes=100-", lastRange);
	}
}
