/*
 * Robolectric tests that drive the app through AppHost from a fresh launch before each test,
 * through the guide pages to the hub page "列表与控件", then into one screen per test. Each test checks
 * the app's own View tree, the platform view tree, pixels in screenshots and the strings the
 * server logged in its requests list. Helpers come in two kinds: view and find(View, Class) walk
 * the app's View objects, while find(android.view.View, Class), texts, shown, thumb and tap walk
 * platform views. Nothing moves until the test advances simulated time through host.advance, touch
 * or look, so banners, marquees and pagers are sampled before and after such calls.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralnoza.androidclient.util.BeanUtils;
import com.ralnoza.androidclient.util.CanvasUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.Image;
import com.ralnoza.androidclient.view.Link;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.RecordListControlBar;
import com.ralnoza.androidclient.view.RecordListSeparator;
import com.ralnoza.androidclient.view.Table;
import com.ralnoza.androidclient.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AppServer;

/**
 * Jobs 10 to 15 (record lists, refresh and load more, scroll views, tables, tab strips and pagers,
 * progress), each run from the launcher through the hub page 列表与控件 against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsTest {
	/**
	 * Created fresh in start and stopped in stop; its requests list holds one string per request,
	 * such as "GET /lists/news/2.shtml...", which the tests search by prefix or substring.
	 */
	private AppServer server;
	private final AppHost host = new AppHost();
	/**
	 * Uptime of the last ACTION_DOWN sent by touch; later MOVE and UP events reuse it as their
	 * down time so they form one gesture, so a DOWN must come first.
	 */
	private long down;

	@Before
	public void start() throws Exception {
		// The server is set up before launch so requests made while the app starts can reach it.
		server = AppHost.server(new File("stubs/site"));
		host.launch();
		// Three seconds of simulated time let the launcher give way before the three left swipes
		// pass the guide pages.
		host.advance(3000);
		for(int i = 0; i < 3; i++) host.swipe("left"); //导引页
		host.tap("列表与控件");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void recordListsShowTheirRecordsAndMoveThroughBannerAndMarquee() throws Exception {
		host.tap("记录列表");
		View news = view("news");
		assertEquals(List.of("新闻一：站点上线", "新闻二：列表改版", "新闻三：新增表格"), shown(news.getView()));
		List<Class<?>> rows = new ArrayList<>();
		// The first child of the news list holds the rows, checked here by class in order.
		for(View child : news.getChildViews().get(0).getChildViews()) rows.add(child.getClass());
		assertEquals(List.of(Link.class, RecordListSeparator.class, Link.class, RecordListSeparator.class, Link.class), rows); //记录之间有分隔条
		Image thumb = (Image)find(news, Image.class);
		// Only the prefix is compared, so any text after the path in src does not matter.
		assertTrue(thumb.getSrc().startsWith("/site/files/lists/thumb2.png"));
		Bitmap screen = screen("records");
		// Samples the centre of the thumbnail's inner view in the screenshot, which only shows the
		// expected colour once the image was fetched and drawn.
		assertEquals(0xff8e24aa, pixel(screen, thumb.getInnerView(), 0.5f, 0.5f)); //图片已下载并绘制
		android.webkit.WebView html = (android.webkit.WebView)find(news.getView(), android.webkit.WebView.class);
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("第1条新闻的<b>摘要</b>"));
		assertTrue(view("noticesEmpty").isVisible()); //无记录时显示占位
		assertFalse(view("newsEmpty").isVisible());
		//轮转: 控制栏标出当前记录, 与滚动位置一致
		View banner = view("banner").getChildViews().get(0);
		// The banner's first child is the scrolling strip of slides, its second the control bar of
		// dots.
		ViewGroup slides = banner.getChildViews().get(0).getView();
		RecordListControlBar dots = (RecordListControlBar)banner.getChildViews().get(1);
		int first = selected(dots);
		// The strip is five slide widths wide and record i sits at slide i+1; with a strip 3600 px
		// wide and the first dot selected, scrollX must be 720.
		assertEquals(slides.getWidth() * (first + 1) / 5, slides.getScrollX());
		host.advance(3500);
		// After 3.5 s the banner has moved on by one; the modulo wraps from the third record
		// (index 2) back to the first.
		assertEquals((first + 1) % 3, selected(dots));
		assertEquals(slides.getWidth() * ((first + 1) % 3 + 1) / 5, slides.getScrollX());
		//跑马灯向左移动
		ViewGroup ticker = view("ticker").getChildViews().get(0).getChildViews().get(0).getView();
		int x = ticker.getScrollX();
		host.advance(500);
		// Any change of scrollX after 500 ms shows the marquee is running.
		assertNotEquals(x, ticker.getScrollX());
		//点记录中的链接, 打开该记录的页面
		tap(news.getView(), "新闻二：列表改版");
		assertEquals("newsPage", ((Activity)host.top()).getPage().getPageDefinition().optString("pageName"));
		assertNotNull(host.find("新闻二：列表改版"));
		assertNotNull(host.find("第2条新闻的正文。"));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /lists/news/2.shtml")));
		host.back();
		// The positions are sampled only after both Back presses, so the following 3.5 s must
		// leave them unchanged once the list page is gone.
		host.back(); //离开记录列表页: 轮转与跑马灯停下
		x = ticker.getScrollX();
		int slide = slides.getScrollX();
		host.advance(3500);
		assertEquals(x, ticker.getScrollX());
		assertEquals(slide, slides.getScrollX());
	}

	@Test
	public void pullDownRefreshesAndPullUpLoadsMoreAfterTheLazyPartArrives() throws Exception {
		// Collects the texts of every activity right after its creation, before later content
		// arrives, which is how the placeholder can be seen at all.
		List<String> created = new ArrayList<>();
		// The callback stays registered on the application for the rest of the test; only
		// onActivityPostCreated is overridden, the other methods come empty from Callbacks.
		AppHost.app().registerActivityLifecycleCallbacks(new Callbacks() {
			public void onActivityPostCreated(android.app.Activity activity, Bundle bundle) {
				created.addAll(texts(activity.getWindow().getDecorView()));
			}
		});
		host.tap("刷新与加载");
		assertTrue(created.contains("载入中…")); //先显示占位
		assertFalse(created.contains("稍后载入的部分"));
		assertTrue(onScreen("稍后载入的部分"));
		assertNull(host.find("载入中…"));
		assertTrue(requested("mobile.fetch=lazyPart"));
		//下拉: 下拉提示, 松开提示, 刷新中提示, 然后重新载入
		android.view.View item = host.find("新闻一：站点上线");
		// The gesture starts at the record's on-screen position and moves down 20 px per frame.
		int[] at = new int[2];
		item.getLocationOnScreen(at);
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		for(int y = 0; y <= 80; y += 20) touch(MotionEvent.ACTION_MOVE, at[0], at[1] + y);
		assertTrue(onScreen("下拉刷新"));
		// Pulling on to 300 px changes the hint from "下拉刷新" to "松开刷新".
		for(int y = 100; y <= 300; y += 20) touch(MotionEvent.ACTION_MOVE, at[0], at[1] + y);
		assertTrue(onScreen("松开刷新"));
		assertFalse(onScreen("下拉刷新"));
		touch(MotionEvent.ACTION_UP, at[0], at[1] + 300);
		assertNotNull(host.find("正在刷新…"));
		assertNull(host.find("松开刷新"));
		// settle lets the reload finish before its request and the record count are checked.
		host.settle();
		assertTrue(requested("mobile.fetch=body"));
		assertFalse(onScreen("正在刷新…"));
		// After a refresh the list holds only the first page again.
		assertEquals(3, titles().size());
		//上拉: 下一页记录接在后面
		host.swipe("up");
		assertTrue(requested("mobile.loadMore=body, page=2"));
		// Index 5 is the sixth title, so the second page was appended after the first three
		// records.
		assertEquals("新闻六：滚动视图", titles().get(5));
	}

	@Test
	public void loadMoreAsksForTheNextPageUntilTheRecordsRunOutAndStartsAgainAfterARefresh() throws Exception {
		host.tap("刷新与加载");
		host.swipe("up");
		host.swipe("up");
		// Two pages loaded on top of the first give 7 titles: 3, then 3 more, then 1.
		assertEquals(7, titles().size());
		host.swipe("up");
		assertTrue(requested("mobile.loadMore=body, page=4"));
		// Page 4 is still asked for, but the count stays at 7 because nothing came back.
		assertEquals(7, titles().size()); //记录已取完
		// Pulling down reloads the first page and resets paging; clearing the request log lets the
		// next check see only requests made after the refresh.
		host.swipe("down");
		assertEquals(3, titles().size());
		server.requests.clear();
		host.swipe("up");
		assertTrue(requested("mobile.loadMore=body, page=2"));
		assertEquals(6, titles().size());
		//重建后的列表: 记录之间仍有分隔条, 第一条之前没有
		View record = view("items").getChildViews().get(0);
		assertFalse(record.getChildViews().get(0) instanceof RecordListSeparator);
		// Six records with separators between them give exactly five separators.
		assertEquals(5, record.getChildViews().stream().filter(v -> v instanceof RecordListSeparator).count());
	}

	@Test
	public void scrollViewsScrollShowTheirThumbAndTakeTheGlowColourOfTheirStyle() throws Exception {
		host.tap("滚动视图");
		ViewGroup vertical = view("scrollYBox").getView();
		// Drags the third row 200 px upward to scroll the vertical box.
		drag(host.find("第3行：纵向滚动的内容"), 0, -200);
		android.widget.ScrollView scrollY = (android.widget.ScrollView)find(vertical, android.widget.ScrollView.class);
		assertTrue(scrollY.getScrollY() > 0);
		android.view.View thumb = thumb(vertical);
		assertTrue(thumb.getAlpha() > 0);
		assertEquals(0xff1565c0, ((ColorDrawable)thumb.getBackground()).getColor());
		// At 2 px per dp, a 2 dp gap from the right edge is 4 px.
		assertTrue(thumb.getHeight() > 0 && thumb.getRight() == vertical.getWidth() - 4); //右边, 间距2dp
		assertEquals(0xffff5722, scrollY.getTopEdgeEffectColor());
		ViewGroup horizontal = view("scrollXBox").getView();
		// "3" is a text inside the horizontal box, used as the place to start the drag.
		drag(host.find("3"), -200, 0);
		android.widget.HorizontalScrollView scrollX = (android.widget.HorizontalScrollView)find(horizontal, android.widget.HorizontalScrollView.class);
		assertTrue(scrollX.getScrollX() > 0);
		assertTrue(thumb(horizontal).getWidth() > 0 && thumb(horizontal).getBottom() == horizontal.getHeight() - 4); //底边
		assertEquals(0xffff5722, scrollX.getLeftEdgeEffectColor());
		ViewGroup both = view("scrollBox").getView();
		assertEquals(0xffff5722, ((android.widget.ScrollView)find(both, android.widget.ScrollView.class)).getTopEdgeEffectColor());
		assertEquals(0xffff5722, ((android.widget.HorizontalScrollView)find(both, android.widget.HorizontalScrollView.class)).getLeftEdgeEffectColor());
	}

	@Test
	public void tableLaysOutRowsAndCellsWithColumnWidthsFromTheFirstRowAndGridLines() throws Exception {
		host.tap("表格");
		Table table = (Table)view("fruits");
		// At 2 px per dp: a 1 dp border is 2 px and the fixed 64 dp column 128 px.
		int border = 2, fixed = 128; //1dp, 64dp
		int free = table.getView().getWidth() - border - fixed;
		// The two free columns split what is left 40:60; for a table 672 px wide, free is 542 and
		// the widths are 216, 128 and 325, one pixel short of the whole, hence the tolerance of 1
		// below.
		int[] widths = {free * 40 / 100, fixed, free * 60 / 100};
		for(int row = 0; row < 4; row++) {
			int x = border;
			for(int col = 0; col < 3; col++) {
				ViewGroup cell = table.getChildViews().get(row).getChildViews().get(col).getView();
				assertEquals("cell " + row + "," + col, widths[col], cell.getWidth(), 1);
				// The cell's left within its row plus the row's left gives its x in the table,
				// which must equal the border plus the widths of the cells before it.
				assertEquals(x, cell.getLeft() + table.getChildViews().get(row).getView().getLeft(), 1);
				// Each cell takes its row's height from getRowHeights, exactly, with no tolerance.
				assertEquals(table.getRowHeights()[row], cell.getHeight());
				x += cell.getWidth();
			}
		}
		//网格线: 表格画左上边, 单元格画右下边, 颜色取表格的左边框
		Bitmap screen = screen("table");
		android.view.View cell = table.getChildViews().get(2).getChildViews().get(1).getView();
		// The offset of -1 moves from the first pixel past the cell to its last column (and below,
		// to its last row), where the cell draws its own right and bottom lines.
		assertEquals(0xff616161, pixel(screen, cell, 1f, 0.5f, -1, 0)); //右边线
		assertEquals(0xff616161, pixel(screen, cell, 0.5f, 1f, 0, -1)); //底边线
		assertEquals(0xff616161, pixel(screen, table.getView(), 0f, 0.5f, 0, 0)); //左边线
		assertEquals(0xff616161, pixel(screen, table.getView(), 0.5f, 0f, 0, 0)); //上边线
		assertEquals(0xffe3f2fd, pixel(screen, table.getChildViews().get(0).getView(), 0.2f, 0.5f)); //表头行背景
	}

	@Test
	public void tableColumnWidthsFollowTheFirstRow() throws Exception {
		host.tap("表格");
		Table sizes = (Table)view("sizes"); //宽300dp, 第1行: 自动, 80dp, 自动(取剩余)
		int[] widths = sizes.getColWidths();
		int widest = 0;
		// The width of the view inside the first cell of each of the three rows, the widest of
		// which sets the automatic first column.
		for(int row = 0; row < 3; row++) widest = Math.max(widest, sizes.getChildViews().get(row).getChildViews().get(0).getChildViews().get(0).getView().getWidth());
		assertTrue(widths[0] >= widest && widths[0] < widest + 40); //最宽的单元格加内边距
		assertEquals(160, widths[1]);
		// The last column takes the rest of 600 px after the 2 px border and the other two; with a
		// first column of 100 px it would be 338.
		assertEquals(600 - 2 - widths[0] - 160, widths[2]);
		assertEquals(600, sizes.getTableWidth());
	}

	@Test
	public void tabStripSwitchesByTapAndSwipeLoadsItsLazyTabWhenShownAndPagerPages() throws Exception {
		host.tap("选项卡");
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)view("tabsPager").getView();
		assertEquals("新闻", selectedTab());
		host.tap("说明");
		// look lets the pager finish its scroll before its current item is read.
		look("tabs");
		assertEquals(1, pager.getCurrentItem());
		assertEquals("说明", selectedTab());
		// The third page already exists next to the second but still shows its placeholder, and
		// nothing has asked for its content yet.
		assertNotNull(host.find("载入中…")); //第3页已建好, 仍是占位
		assertFalse(requested("mobile.fetch=tabLazy"));
		// Swiping onto the third page is what fires its fetch.
		host.swipe("left");
		assertEquals(2, pager.getCurrentItem());
		assertEquals("稍后载入", selectedTab());
		assertTrue(requested("mobile.fetch=tabLazy"));
		assertTrue(onScreen("首次显示时才载入的内容"));
		assertNull(host.find("载入中…"));
		host.swipe("right");
		assertEquals("说明", selectedTab());
		//普通分页
		host.restart();
		host.advance(2000);
		host.tap("列表与控件");
		host.tap("分页");
		assertTrue(onScreen("第一页"));
		assertNotNull(host.find("另一组第一页")); //同一页上的第二个分页显示自己的页
		host.swipe("left");
		look("pager");
		assertTrue(onScreen("第二页"));
		assertFalse(onScreen("第一页"));
	}

	@Test
	public void aTabMarksTheTabBeingDraggedToAndLoadsMoreInsideItself() throws Exception {
		host.tap("选项卡");
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)view("tabsPager").getView();
		// The drag runs 300 px below the pager's middle, from x 600 left to 360 in 40 px steps,
		// then back to 560 before the release.
		float y = pager.getHeight() / 2f + 300;
		touch(MotionEvent.ACTION_DOWN, 600, y);
		for(int x = 600; x >= 360; x -= 40) touch(MotionEvent.ACTION_MOVE, x, y);
		assertTrue(host.find("说明").isHovered()); //拖过20%: 下一项按下
		assertEquals("新闻", selectedTab());
		for(int x = 360; x <= 560; x += 40) touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, 560, y);
		// 500 ms let the pager settle back after the release.
		host.advance(500);
		assertEquals(0, pager.getCurrentItem()); //拖回, 仍是第一项
		assertEquals("新闻", selectedTab());
		assertFalse(host.find("说明").isHovered());
		host.swipe("up");
		assertTrue(requested("mobile.loadMore=tabNews, page=2"));
		// After loading page 2 inside the tab, six texts starting with "新闻" are found in the
		// pager.
		assertEquals(6, shown(pager).size());
	}

	@Test
	public void progressDrawsMainAndSecondaryValuesRunsWhenIndeterminateAndSeeksByDrag() throws Exception {
		host.tap("进度");
		Progress spin = (Progress)view("spin"), ticks = (Progress)view("ticks");
		// Both indeterminate bars are sampled, then must have moved by more than 0.01 after 1.5 s.
		float spun = spin.getProgress(), ticked = ticks.getProgress();
		host.advance(1500);
		assertNotEquals(spun, spin.getProgress(), 0.01);
		assertNotEquals(ticked, ticks.getProgress(), 0.01);
		Progress meter = (Progress)view("meter"); //确定进度: 值由应用给出, 如视频缓存与下载
		meter.setProgress(40);
		meter.setSecondaryProgress(70);
		Bitmap screen = screen("progress");
		android.view.View bar = meter.getChildViews().get(0).getView();
		// With main 40 and secondary 70, the bar shows the main colour at 20% of its width, the
		// secondary colour at 55% and the track colour at 85%.
		assertEquals(0xff1565c0, pixel(screen, bar, 0.2f, 0.5f));
		assertEquals(0xff90caf9, pixel(screen, bar, 0.55f, 0.5f));
		assertEquals(0xffe0e0e0, pixel(screen, bar, 0.85f, 0.5f));
		Bitmap arc = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888); //圆弧在(50,50)处: 端线画在弧的两端
		// The arc fits a 100 by 100 box at (50,50), so it is centred at (100,100) with radius 50;
		// from -90 degrees with a sweep of 90 it runs from the top (100,50) to the right
		// (150,100).
		CanvasUtils.drawArcLine(new Canvas(arc), 50, 50, 100, 100, -90, 90, 10, 0, null, 0, null, 4, 0xffff0000, 4, 0xff00ff00, null);
		// Red is expected just beside the start of the arc and green just beside its end.
		assertEquals(0xffff0000, arc.getPixel(98, 55));
		assertEquals(0xff00ff00, arc.getPixel(145, 98));
		Progress seek = (Progress)view("seek");
		android.view.View thumb = seek.getChildViews().get(1).getView(), track = seek.getChildViews().get(0).getView();
		int[] at = new int[2], bar0 = new int[2];
		thumb.getLocationOnScreen(at);
		track.getLocationOnScreen(bar0);
		// Drags the thumb's centre to 75% of the track's width in 10 steps, keeping the same
		// height.
		host.drag(at[0] + thumb.getWidth() / 2f, at[1] + thumb.getHeight() / 2f, bar0[0] + track.getWidth() * 0.75f, at[1] + thumb.getHeight() / 2f, 10);
		assertEquals(75, seek.getProgress(), 1);
		// The thumb's left is the travel (bar width minus thumb width) times the progress
		// fraction; a 600 px bar, a 40 px thumb and progress 75 give 420.
		assertEquals(Math.round((seek.getView().getWidth() - thumb.getWidth()) * seek.getProgress() / 100), thumb.getLeft());
	}

	/** The app view with element id, from the page's view tree. */
	private View view(String id) {
		// A one-element array lets the lambda store the match; returning true once found[0] is set
		// and the null check keep the first match.
		View[] found = new View[1];
		((View)BeanUtils.getDeclaredFieldValue(Activity.class, host.top(), "pageView")).traversalChildView(v -> {
			if(found[0]==null && id.equals(JSONUtils.getString(v.getElementDefinition(), "id"))) found[0] = v;
			return found[0]!=null;
		});
		return found[0];
	}

	private static View find(View parent, Class<?> type) {
		View[] found = new View[1];
		parent.traversalChildView(v -> {
			if(found[0]==null && type.isInstance(v)) found[0] = v;
			return found[0]!=null;
		});
		return found[0];
	}

	private static android.view.View find(android.view.View view, Class<?> type) {
		// Depth first: the loop does not run when the view itself matches or is not a ViewGroup;
		// otherwise the first match among the children in order is returned, and null if none.
		for(int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			android.view.View found = find(((ViewGroup)view).getChildAt(i), type);
			if(found!=null) return found;
		}
		return type.isInstance(view) ? view : null;
	}

	/** The scroll bar thumb: the plain view among the children. */
	private static android.view.View thumb(ViewGroup parent) {
		for(int i = 0; i < parent.getChildCount(); i++) {
			// Returns the first child that is not a ViewGroup, and null when every child is one.
			if(!(parent.getChildAt(i) instanceof ViewGroup)) return parent.getChildAt(i);
		}
		return null;
	}

	/** Texts in the tree, shown or not. */
	private static List<String> texts(android.view.View view) {
		List<String> texts = new ArrayList<>();
		// Preorder: a view's own text comes before its children's texts, in child order.
		if(view instanceof android.widget.TextView) texts.add(((android.widget.TextView)view).getText().toString());
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
		return texts;
	}

	private static List<String> shown(android.view.View view) {
		List<String> texts = new ArrayList<>();
		// Keeps only texts starting with "新闻"; hidden views count too, since texts does not look
		// at visibility.
		for(String text : texts(view)) if(text.startsWith("新闻")) texts.add(text);
		return texts;
	}

	private List<String> titles() {
		return shown(view("items").getView());
	}

	/** True when the text is shown and some of it lies on the screen. */
	private boolean onScreen(String text) {
		android.view.View view = host.find(text);
		// getGlobalVisibleRect is false when no part of the view is on the screen.
		return view!=null && view.getGlobalVisibleRect(new Rect());
	}

	private boolean requested(String query) {
		// Matches the query anywhere in a request string, not only as a prefix.
		return server.requests.stream().anyMatch(r -> r.contains(query));
	}

	private String selectedTab() {
		String selected = null;
		for(String tab : new String[] {"新闻", "说明", "稍后载入"}) {
			// Each of the three tabs must be found; the assertion makes two selected tabs fail the
			// test instead of one of them being returned.
			if(host.find(tab).isSelected()) {
				assertNull(selected);
				selected = tab;
			}
		}
		return selected;
	}

	private static int selected(RecordListControlBar dots) {
		for(int i = 0; i < dots.getChildViews().size(); i++) {
			if(dots.getChildViews().get(i).getView().isSelected()) return i;
		}
		// -1 when no dot is selected.
		return -1;
	}

	/** Time passes and the screen is drawn (a pager scrolls when drawn). */
	private void look(String name) throws Exception {
		host.advance(300);
		host.screenshot(name);
	}

	private Bitmap screen(String name) throws Exception {
		// The screenshot is written to a file, then decoded back into a Bitmap for pixel checks.
		try (FileInputStream in = new FileInputStream(host.screenshot(name))) {
			return BitmapFactory.decodeStream(in);
		}
	}

	private static int pixel(Bitmap screen, android.view.View view, float fx, float fy) {
		return pixel(screen, view, fx, fy, 0, 0);
	}

	private static int pixel(Bitmap screen, android.view.View view, float fx, float fy, int dx, int dy) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// fx and fy are fractions of the view's size, rounded to whole pixels, and dx and dy nudge
		// the point; fx 1 with dx -1 hits the view's last column.
		return screen.getPixel(at[0] + Math.round(view.getWidth() * fx) + dx, at[1] + Math.round(view.getHeight() * fy) + dy);
	}

	private void tap(android.view.View parent, String text) throws Exception {
		// At each level the first child whose texts contain the text becomes the next view; when
		// no child does, the current view's centre is tapped, so the tap lands on the deepest view
		// that holds the text.
		for(android.view.View view = parent; ; ) {
			android.view.View found = null;
			for(int i = 0; view instanceof ViewGroup && found==null && i < ((ViewGroup)view).getChildCount(); i++) {
				android.view.View child = ((ViewGroup)view).getChildAt(i);
				if(texts(child).contains(text)) found = child;
			}
			if(found==null) {
				int[] at = new int[2];
				view.getLocationOnScreen(at);
				host.tap(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
				return;
			}
			view = found;
		}
	}

	private void drag(android.view.View from, int dx, int dy) throws Exception {
		int[] at = new int[2];
		from.getLocationOnScreen(at);
		// Starts 10 px inside the view's top left, moves in 10 steps, then allows 200 ms for the
		// scroll to settle.
		host.drag(at[0] + 10, at[1] + 10, at[0] + 10 + dx, at[1] + 10 + dy, 10);
		host.advance(200);
	}

	/** A finger touch given step by step, a frame's time after each. */
	private void touch(int action, float x, float y) {
		if(action==MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		host.top().dispatchTouchEvent(event);
		event.recycle();
		// Runs the main looper for 16 ms, about one frame at 60 Hz, so the view can react before
		// the next event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/**
	 * Empty implementations of the lifecycle callbacks, so a subclass overrides only the one it
	 * needs.
	 */
	private static class Callbacks implements Application.ActivityLifecycleCallbacks {
		public void onActivityCreated(android.app.Activity activity, Bundle bundle) {}
		public void onActivityStarted(android.app.Activity activity) {}
		public void onActivityResumed(android.app.Activity activity) {}
		public void onActivityPaused(android.app.Activity activity) {}
		public void onActivityStopped(android.app.Activity activity) {}
		public void onActivitySaveInstanceState(android.app.Activity activity, Bundle bundle) {}
		public void onActivityDestroyed(android.app.Activity activity) {}
	}
}
