/*
 * Tests the app's page features from launch against a server that serves a copy of stubs/site made
 * in a temporary folder before each test, so a test may edit the copy. hub() walks from the
 * launcher to the hub page "页面与链接" and hands back its Activity, which tests use as the opener and
 * as the page that Back must return to. Helpers find an element's views by their text (outer,
 * box), read private fields by reflection, sample pixels from decoded screenshots and send single
 * touch events. Routing and transition tests call startActivity and the page service directly
 * instead of tapping links.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.ralnoza.androidclient.fjgtzyt.R;
import com.ralnoza.androidclient.pages.FileDownloadPage;
import com.ralnoza.androidclient.pages.ImageViewerPage;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.pages.WebBrowserPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.BeanUtils;
import com.ralnoza.androidclient.view.Image;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AppServer;

/**
 * Jobs 2 to 6 (render a page, open pages from links, web pages, image viewer, file download),
 * each from the app's start against the stand-in server on a copy of stubs/site, and the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {
	private static final int VISIBLE = android.view.View.VISIBLE, GONE = android.view.View.GONE;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final AppHost host = new AppHost();
	private File site;
	private AppServer server;

	@Before
	public void start() throws Exception {
		site = folder.newFolder("site");
		Path from = new File("stubs/site").toPath();
		// Files.walk yields the root first and each directory before its contents, so every
		// directory exists before its files are copied; the root maps to site itself, and
		// REPLACE_EXISTING lets that copy onto the folder just made go through.
		try (Stream<Path> paths = Files.walk(from)) {
			for(Path path : (Iterable<Path>)paths::iterator) {
				Files.copy(path, site.toPath().resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = AppHost.server(site);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** From the launcher past the pilot pages to the main page, then its link to the hub page. */
	private Activity hub() throws Exception {
		host.launch();
		host.advance(3000);
		for(int i = 0; i < 3; i++) host.swipe("left");
		host.tap("页面与链接");
		// Fails early if the tap did not reach the hub page.
		assertEquals("pages", pageName());
		return (Activity)host.top();
	}

	private String pageName() {
		return page().getPageDefinition().optString("pageName");
	}

	private static int[] at(android.view.View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location;
	}

	/** The view of the textView element showing text (the platform TextView sits inside it). */
	private android.view.View outer(String text) {
		return (android.view.View)host.find(text).getParent();
	}

	/** The view of the element holding that textView. */
	private android.view.View box(String text) {
		return (android.view.View)outer(text).getParent();
	}

	private Page page() {
		return ((Activity)host.top()).getPage();
	}

	/** A view the page class bound by its fieldName. */
	private Object field(Class<?> pageClass, String name) {
		return BeanUtils.getDeclaredFieldValue(pageClass, page(), name);
	}

	private int pixel(Bitmap screen, android.view.View view, int dx, int dy) {
		// dx and dy are pixel offsets from the view's top left on the screen.
		return screen.getPixel(at(view)[0] + dx, at(view)[1] + dy);
	}

	private Bitmap screen(String name) throws Exception {
		byte[] png = Files.readAllBytes(host.screenshot(name).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	private static Progress loadBar(android.app.Activity activity) {
		// Reads the Activity's private pageLoadProgress field.
		return (Progress)BeanUtils.getDeclaredFieldValue(Activity.class, activity, "pageLoadProgress");
	}

	private void touch(int action, android.view.View view) {
		int[] xy = at(view);
		// The event lands 4 px inside the view's top left; unlike the touch helper in the list
		// tests, no time passes after it.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, xy[0] + 4, xy[1] + 4, 0);
		host.top().dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void job2_rendersAPageFromItsDefinitionAndStyles() throws Exception {
		hub();
		host.tap("页面渲染");
		assertEquals("render", pageName());
		assertEquals(0xff2e7d32, host.top().getWindow().getStatusBarColor()); //标题栏(titleBar标准样式)的颜色
		assertNotNull(host.find("页面渲染")); //titleBar, subPage, actionBar取自子页面
		assertNotNull(host.find("这一段来自子页面 (subPage)"));
		assertNotNull(host.find("操作栏 (actionBar 子页面)"));
		// wrap no: 80dp, 120px and 40% of what the fixed boxes leave of 672px, side by side
		android.view.View dp = box("80dp"), px = box("120px"), pct = box("40%");
		// At 2 px per dp, 80 dp is 160 px.
		assertEquals(160, dp.getWidth());
		assertEquals(120, px.getWidth());
		// The percentage is of what the fixed boxes leave: 0.4 × (672 − 160 − 120) = 156.8,
		// rounded to 157.
		assertEquals(Math.round(0.4f * (672 - 160 - 120)), pct.getWidth());
		// The 120px box starts where the 80dp box ends, on the same row.
		assertEquals(at(dp)[0] + 160, at(px)[0]);
		assertEquals(at(dp)[1], at(pct)[1]);
		// wrap auto: three 96dp chips (with 8dp margins) a row
		assertEquals(at(outer("北京"))[1], at(outer("广州"))[1]);
		assertEquals(at(outer("北京"))[0], at(outer("深圳"))[0]);
		// 北京 and 广州 share a row, and 深圳 opens the next one, 80 px lower.
		assertEquals(at(outer("北京"))[1] + 64 + 16, at(outer("深圳"))[1]);
		// height 1:3 of the width, the image centred, the absolute badge 8dp from the top right
		android.view.View ratio = box("NEW");
		android.view.View image = ((android.view.ViewGroup)ratio).getChildAt(0);
		// 224 px is a third of the 672 px width.
		assertEquals(224, ratio.getHeight());
		// A 240 by 160 px image centred in 672 by 224 px sits 216 px from the left and 32 px from
		// the top.
		assertEquals((672 - 240) / 2, at(image)[0] - at(ratio)[0]);
		assertEquals((224 - 160) / 2, at(image)[1] - at(ratio)[1]);
		// The badge's right edge and top are each 16 px (8 dp) inside the box.
		assertEquals(at(ratio)[0] + 672 - 16, at(outer("NEW"))[0] + outer("NEW").getWidth());
		assertEquals(at(ratio)[1] + 16, at(outer("NEW"))[1]);
		// right and bottom alignment; a left border of 6dp before the 8dp padding
		android.view.View corner = box("右下角");
		assertEquals(at(corner)[0] + corner.getWidth(), at(outer("右下角"))[0] + outer("右下角").getWidth());
		assertEquals(at(corner)[1] + corner.getHeight(), at(outer("右下角"))[1] + outer("右下角").getHeight());
		// A 6 dp border and 8 dp padding make 28 px before the text.
		assertEquals(12 + 16, at(outer("左边框内的文字"))[0] - at(box("左边框内的文字"))[0]);
		// the placeholder PNG, the selected link (its own page) and the pressed link, as drawn
		android.view.View self = box("本页(选中)"), press = box("按下变色");
		assertTrue(host.find("本页(选中)").isSelected());
		Bitmap screen = screen("render");
		// Samples near the top middle of the screen.
		assertEquals(0xff2e7d32, screen.getPixel(360, 4));
		assertEquals(0xff26a69a, pixel(screen, image, 120, 80));
		assertEquals(0xffc8e6c9, pixel(screen, self, 40, 10));
		assertEquals(0xfffafafa, pixel(screen, press, 40, 10));
		touch(MotionEvent.ACTION_DOWN, press);
		// The pressed colour is only seen in a screenshot taken between DOWN and UP.
		assertEquals(0xffe3f2fd, pixel(screen("pressed"), press, 40, 10));
		touch(MotionEvent.ACTION_UP, press);
		// The placeholder PNG was fetched from the server.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /files/img/render.png")));
	}

	@Test
	public void job3_opensAndClosesPagesFromLinks() throws Exception {
		Activity hub = hub();
		host.tap("打开与关闭页面");
		assertEquals("open", pageName());
		android.app.Activity open = host.top();
		// The opening animation shows up as the pending transition of the hub, the opener.
		assertEquals(R.anim.push_up_in, shadowOf(hub).getPendingTransitionEnterAnimationResourceId()); //verticalTranslate
		assertEquals(R.anim.push_up_out, shadowOf(hub).getPendingTransitionExitAnimationResourceId());
		assertEquals(VISIBLE, loadBar(hub).getView().getVisibility());
		// The opener's load bar stays visible at 99 once the new page is opened and is gone 600 ms
		// later.
		assertEquals(99f, loadBar(hub).getProgress(), 0);
		host.advance(600);
		assertEquals(GONE, loadBar(hub).getView().getVisibility());
		// currentWindow: the new page takes the place of this one, Back returns to the hub
		host.tap("在本窗口打开");
		assertEquals("render", pageName());
		// Opening in the current window destroys the page that opened it.
		assertTrue(open.isDestroyed());
		android.app.Activity render = host.top();
		host.back();
		assertEquals(hub, host.top());
		// The closing animation is recorded on the page being closed.
		assertEquals(R.anim.push_left_in, shadowOf(render).getPendingTransitionEnterAnimationResourceId());
		// javascript:window.close()
		host.tap("打开与关闭页面");
		host.tap("关闭本页");
		assertEquals(hub, host.top());
		// a page whose animation this client does not know still opens, and the opener recovers
		host.tap("打开与关闭页面");
		open = host.top();
		host.tap("打开无动画的页面");
		assertEquals("plain", pageName());
		host.advance(600);
		// After 600 ms the opener's load bar is gone even though the new page's animation is not
		// known.
		assertEquals(GONE, loadBar(open).getView().getVisibility());
		host.back();
		assertEquals(open, host.top());
		host.tap("关闭本页");
		// the server's copy changes: the cached copy shows first, then the page is refreshed
		Path instance = new File(site, "instances/open.json").toPath();
		// Edits the copy of the site served to the app, so the server now holds a newer copy than
		// the one cached.
		Files.write(instance, new String(Files.readAllBytes(instance), StandardCharsets.UTF_8).replace("第1版", "第2版").getBytes(StandardCharsets.UTF_8));
		host.press("打开与关闭页面");
		// Checked before settle: the activity has already started while the server's answer is
		// still pending.
		assertNotNull(shadowOf(hub).peekNextStartedActivity()); //缓存的页面不等服务器就打开
		host.settle();
		assertEquals("open", pageName());
		// After settle the page shows the newer copy.
		assertNotNull(host.find("页面实例: 第2版"));
		host.back();
		assertEquals(hub, host.top());
	}

	/** A request of the WebView for url. */
	private static WebResourceRequest request(final String url) {
		// A GET request with no headers; getRequestHeaders returns null.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	@Test
	public void job4_showsWebPagesAndHtml() throws Exception {
		Activity hub = hub();
		host.tap("外部网页");
		assertEquals("webBrowser", pageName());
		assertTrue(page() instanceof WebBrowserPage);
		android.webkit.WebView browser = find(host.top().getWindow().getDecorView(), android.webkit.WebView.class);
		assertEquals("http://www.example.com/", shadowOf(browser).getLastLoadedUrl());
		// the page's load bar and title follow the browser; Back goes through its history first
		shadowOf(browser).getWebChromeClient().onProgressChanged(browser, 40);
		assertEquals(40f, loadBar(host.top()).getProgress(), 0);
		assertEquals(VISIBLE, loadBar(host.top()).getView().getVisibility());
		shadowOf(browser).getWebChromeClient().onReceivedTitle(browser, "Example Domain");
		assertNotNull(host.find("Example Domain"));
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://www.example.com/more");
		// A link followed inside the browser loads in the same WebView.
		assertEquals("http://www.example.com/more", shadowOf(browser).getLastLoadedUrl());
		shadowOf(browser).pushEntryToHistory("http://www.example.com/"); //网页引擎记下的历史
		shadowOf(browser).pushEntryToHistory("http://www.example.com/more");
		host.back();
		assertEquals("webBrowser", pageName());
		// The first Back goes back in the browser's history once and stays on the page; the second
		// leaves to the hub.
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		host.back();
		assertEquals(hub, host.top());
		// an html field: its HTML goes to a WebView based at serverURL, whose requests there go through DataService
		host.tap("HTML内容");
		assertEquals("html", pageName());
		android.webkit.WebView html = find(host.top().getWindow().getDecorView(), android.webkit.WebView.class);
		String serverURL = ((AndroidClient)AppHost.app()).serverURL;
		// Relative URLs in the HTML resolve against the server's root.
		assertEquals(serverURL + "/", shadowOf(html).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<img src=\"/site/files/img/html.png\""));
		WebResourceResponse response = shadowOf(html).getWebViewClient().shouldInterceptRequest(html, request(serverURL + "/site/files/img/html.png"));
		assertEquals("image/png", response.getMimeType());
		// ISO-8859-1 maps each byte to one character, so the two strings match only if the bytes
		// match.
		assertEquals(new String(Files.readAllBytes(new File(site, "files/img/html.png").toPath()), StandardCharsets.ISO_8859_1), read(response.getData()));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /files/img/html.png")));
		WebResourceResponse slow = shadowOf(html).getWebViewClient().shouldInterceptRequest(html, request(serverURL + "/site/files/img/html.png?rate=2000"));
		// The first byte can be read while the rest is still on its way.
		assertEquals(Files.readAllBytes(new File(site, "files/img/html.png").toPath())[0] & 0xff, slow.getData().read()); //边下载边读: 等数据到达
		// A URL outside the server is left to the WebView: null means no response is supplied.
		assertNull(shadowOf(html).getWebViewClient().shouldInterceptRequest(html, request("http://www.example.com/a.png")));
		shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, serverURL + "/site/render.shtml"); //HTML中的链接
		host.settle();
		assertEquals("render", pageName());
		// With the server stopped, the request must fail with null within 10 seconds.
		server.stop(); //无法连接时不等超时
		long asked = System.currentTimeMillis();
		assertNull(shadowOf(html).getWebViewClient().shouldInterceptRequest(html, request(serverURL + "/site/files/img/none.png")));
		assertTrue(System.currentTimeMillis() - asked < 10000);
	}

	private static String read(InputStream input) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reads in 1 KB chunks until the stream returns -1.
		for(int len; (len = input.read(buffer, 0, buffer.length))!=-1;) bytes.write(buffer, 0, len);
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(android.view.View view, Class<T> type) {
		// Preorder: the view itself is checked first, then its children in order, and the first
		// match wins; null if none.
		if(type.isInstance(view)) return (T)view;
		for(int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup)view).getChildCount(); i++) {
			T found = find(((android.view.ViewGroup)view).getChildAt(i), type);
			if(found!=null) return found;
		}
		return null;
	}

	@Test
	public void job5_viewsAnImage() throws Exception {
		Activity hub = hub();
		host.press("查看图片");
		// Polls in real time, up to 10 seconds with 20 ms sleeps, until the viewer's image view
		// exists and "0%" is no longer shown.
		for(long end = System.currentTimeMillis() + 10000; (imageView()==null || host.find("0%")!=null) && System.currentTimeMillis() < end; Thread.sleep(20)) host.poll();
		String speed = ((TextView)field(ImageViewerPage.class, "downloadSpeed")).getText();
		assertTrue(speed, speed.endsWith("/s")); //下载中: 进度与速度
		host.settle(); //下载完成
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /files/img/photo.png?{rate=400")));
		android.view.View photo = imageView();
		// 300 by 200 dp is 600 by 400 px; centred on a 720 px wide screen its left is 60.
		assertEquals(600, photo.getWidth()); //300x200dp, centred
		assertEquals(400, photo.getHeight());
		assertEquals((720 - 600) / 2, at(photo)[0]);
		assertEquals(0xffff7043, pixel(screen("image"), photo, 300, 200));
		// drag pans, pinch zooms, a two-finger turn rotates
		host.drag(360, 640, 460, 690, 10);
		// A 100 px drag moves the image about 100 px across, within 10 px.
		assertEquals((720 - 600) / 2 + 100, at(photo)[0], 10); //第一次移动只记下手指的位置
		host.drag2(new float[] {260, 640, 460, 640}, new float[] {210, 640, 510, 640}, 10);
		// The fingers move from 200 px apart to 300, a scale of 1.5, so 600 by 400 becomes 900 by
		// 600.
		assertEquals(900, photo.getWidth());
		assertEquals(600, photo.getHeight());
		assertEquals(0f, photo.getRotation(), 0);
		// The fingers turn from lying side by side to lying one above the other, a turn of 90
		// degrees.
		host.drag2(new float[] {260, 640, 460, 640}, new float[] {360, 540, 360, 740}, 10);
		assertEquals(90f, photo.getRotation(), 0);
		screen("turned");
		// A tap on the image closes the viewer and returns to the hub.
		host.tap(360, 640);
		assertEquals(hub, host.top());
		// downloaded once: shown at once the next time
		host.tap("查看图片");
		assertEquals(600, imageView().getWidth());
		assertNull(host.find("0%"));
		// The second opening is served from the cache: only one request for the photo was ever
		// made.
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET /files/img/photo.png")).count());
	}

	@Test
	public void touchListenersEachFollowTheirOwnGestures() throws Exception {
		Activity hub = hub();
		// Slots 0 to 2 belong to the first listener and 3 to 5 to the second.
		int[] counts = new int[6]; //每个监听: 点击, 多点开始, 多点结束
		for(int i = 0; i < 2; i++) {
			final int at = i * 3;
			hub.addTouchEventListener(false, null, new Activity.TouchEventListener() {
				public boolean onClick(MotionEvent event) { counts[at]++; return false; }
				public void onMultiTouchStart(MotionEvent event, double distance, double degree) { counts[at + 1]++; }
				public void onMultiTouchEnd(MotionEvent event) { counts[at + 2]++; }
			});
		}
		host.tap(100, 900);
		host.tap(600, 1100); //第二次在别处按下
		host.drag2(new float[] {100, 1000, 300, 1000}, new float[] {50, 1000, 350, 1000}, 5);
		// Each listener counted both taps and one multi-touch start and end for the two-finger
		// drag.
		assertEquals("[2, 1, 1, 2, 1, 1]", java.util.Arrays.toString(counts));
	}

	private android.view.View imageView() {
		return page() instanceof ImageViewerPage ? ((Image)field(ImageViewerPage.class, "imageView")).getView() : null;
	}

	@Test
	public void job6_downloadsAFileAndHandsItToAnotherApp() throws Exception {
		hub();
		host.tap("下载文件");
		assertEquals("fileDownload", pageName());
		assertTrue(page() instanceof FileDownloadPage);
		assertNotNull(host.find("manual.pdf"));
		assertNotNull(host.find("660B"));
		// The file list was asked for with the fileIcons file type.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /mobile/listFiles.shtml?{fileType=fileIcons")));
		assertNotNull(host.find("下载"));
		assertNull(host.find("打开"));
		// 下载 shows progress and speed, 取消下载 stops it
		host.press("下载");
		Progress progress = (Progress)field(FileDownloadPage.class, "downloadProgress");
		// Polls in real time, up to 10 seconds, until the download reports some progress.
		for(long end = System.currentTimeMillis() + 10000; progress.getProgress()==0 && System.currentTimeMillis() < end; Thread.sleep(20)) host.poll();
		assertTrue(progress.getProgress() > 0 && progress.getProgress() < 100);
		assertTrue(((TextView)field(FileDownloadPage.class, "downloadSpeed")).getText().endsWith("/s"));
		assertNull(host.find("下载"));
		host.press("取消下载");
		host.settle();
		assertNotNull(host.find("下载"));
		assertNull(host.find("取消下载"));
		assertEquals(GONE, progress.getView().getVisibility());
		String url = (String)page().getParameters().get("url");
		// A cancelled download leaves no cached file for the page's url.
		assertNull(ServiceFactory.getDataService().getCachedFile(url));
		// downloaded to the end, 打开 hands it to the app that views PDF files
		host.tap("下载");
		assertNotNull(host.find("打开"));
		assertNotNull(ServiceFactory.getDataService().getCachedFile(url));
		Bitmap screen = screen("downloaded");
		// Registers an activity that accepts ACTION_VIEW for file URIs of type application/pdf, so
		// the intent sent by 打开 has somewhere to go.
		ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.View"); //设备上看PDF的应用
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("file");
		filter.addDataType("application/pdf");
		shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
		host.tap("打开");
		// The last intent the app sent out of itself.
		Intent sent = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("application/pdf", sent.getType());
		// The file handed over holds the same bytes as the one served.
		assertEquals(new String(Files.readAllBytes(new File(site, "files/doc/manual.pdf").toPath()), StandardCharsets.ISO_8859_1), new String(Files.readAllBytes(new File(sent.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1));
		// Samples 40 px above the file name, where the file icon is drawn.
		assertEquals(0xffe53935, screen.getPixel(360, at(host.find("manual.pdf"))[1] - 40)); //pdf图标
	}

	@Test
	public void linksAreRoutedByTheirUrl() throws Exception {
		Activity hub = hub();
		String serverURL = ((AndroidClient)AppHost.app()).serverURL;
		String[][] routes = { //链接, 打开的页面, 页面参数url, fileName
			{"http://www.example.com/a?b=1", "webBrowser", "http://www.example.com/a?b=1", null},
			{serverURL + "5/site/render.shtml", "webBrowser", serverURL + "5/site/render.shtml", null}, //另一个端口
			{serverURL.toUpperCase() + "/site/render.shtml", "render", null, null},
			{"/site/files/img/photo.png?mobile.fileName=photo.PNG", "imageViewer", "/site/files/img/photo.png?mobile.fileName=photo.PNG", "photo.PNG"},
			{serverURL + "/site/files/img/photo.png?mobile.fileName=a.jpe", "imageViewer", "/site/files/img/photo.png?mobile.fileName=a.jpe", "a.jpe"},
			{"/site/files/doc/manual.pdf?mobile.fileName=manual.jp", "fileDownload", "/site/files/doc/manual.pdf?mobile.fileName=manual.jp", "manual.jp"},
			{"/site/files/doc/manual.pdf?mobile.fileName=README", "fileDownload", "/site/files/doc/manual.pdf?mobile.fileName=README", "README"}
		};
		for(String[] route : routes) {
			// Opens each link from the hub as a link tap would, then settles and checks the page.
			hub.startActivity(route[0], false, false, false, null, null);
			host.settle();
			assertEquals(route[0], route[1], pageName());
			Map<String, Object> parameters = page().getParameters();
			assertEquals(route[0], route[2], parameters.get("url"));
			// mobile.fileName gives the fileName; its extension chooses the page: photo.PNG and
			// a.jpe open the image viewer, while manual.jp and README, which has no extension,
			// open the download page.
			assertEquals(route[0], route[3], parameters.get("fileName"));
			host.back();
			assertEquals(hub, host.top());
		}
	}

	@Test
	public void transitionsAreNamedByAnimationAndDirection() throws Exception {
		// Each row is an animation name, whether the page is closing, whether it is the root page,
		// then the enter and exit animations expected, or nulls when there is none.
		Object[][] transitions = { //页面的动画, 关闭?, 根页面?, 进入, 退出
			{"horizontalTranslate", false, false, R.anim.push_right_in, R.anim.push_right_out},
			{"horizontalTranslate", true, false, R.anim.push_left_in, R.anim.push_left_out},
			{"verticalTranslate", false, false, R.anim.push_up_in, R.anim.push_up_out},
			{"verticalTranslate", true, true, R.anim.push_down_in, R.anim.push_down_out},
			{"alpha", true, false, R.anim.alpha_in, R.anim.alpha_out},
			{"zoom", false, false, R.anim.zoom_out, R.anim.hold},
			{"zoom", true, false, R.anim.hold, R.anim.zoom_in},
			{"rotate", false, false, R.anim.scale_rotate_in, R.anim.hold},
			{"rotate", true, false, R.anim.hold, R.anim.scale_rotate_out},
			{"default", true, true, R.anim.hold, R.anim.zoom_in}, //关闭根页面时缩放
			{"", false, true, R.anim.push_right_in, R.anim.push_right_out},
			{"none", false, false, null, null}
		};
		for(Object[] transition : transitions) {
			// A throwaway page whose definition holds only the animation name.
			Page page = new Page(11, "/site/x.shtml", new JSONObject().put("transitionAnimation", transition[0]), new JSONObject());
			// Returns an enter and exit pair, or null for "none"; for example "zoom" when opening
			// gives zoom_out to enter and hold to exit, and when closing hold and zoom_in.
			int[] animation = ServiceFactory.getPageService().getTransitionAnimation(page, (Boolean)transition[1], (Boolean)transition[2]);
			String name = transition[0] + " " + transition[1];
			assertEquals(name, transition[3], animation==null ? null : animation[0]);
			assertEquals(name, transition[4], animation==null ? null : animation[1]);
		}
	}
}
