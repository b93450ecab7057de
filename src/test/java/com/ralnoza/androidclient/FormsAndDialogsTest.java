package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

/**
 * Jobs 7, 8 and 9: forms, picker dialogs, confirm dialog and exit, from the app's start against
 * the stand-in server (stubs/site, or a copy with another app.json).
 */
@RunWith(RobolectricTestRunner.class)
public class FormsAndDialogsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppServer server;
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		server.stop();
	}

	/** Job 7: the required field and the value range block the submit with their hints; then the prompt, then the result page. */
	@Test
	public void formChecksThenPromptThenResultPage() throws Exception {
		start(new File("stubs/site"), "表单与对话框", "填写表单");
		assertNotNull(host.find("A-1024")); //无输入模式的字段显示其值
		host.tap("提交");
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		assertNotNull(host.find("请输入姓名,不能为空"));
		host.tap("请输入姓名");
		host.type("张三");
		type(2, "200");
		host.tap("提交");
		assertEquals("年龄必须介于1和150之间", ShadowToast.getTextOfLatestToast());
		assertNotNull(host.find("必须介于1和150之间"));
		assertNull(server.submissions.get("reg"));
		type(2, "30");
		host.tap("男");
		host.tap("音乐");
		host.tap("提交");
		assertEquals("张三，登记已收到（男，30岁，爱好：读书,音乐）", ShadowToast.getTextOfLatestToast());
		assertNull(host.find("必须介于1和150之间"));
		assertEquals("5a1c", server.submissions.get("reg").get("token")); //隐藏字段
		assertTrue(server.requests.stream().anyMatch(request -> request.startsWith("POST /forms/reg.shtml")));
		Switch result = views(Switch.class, false).get(0);
		tap(result);
		assertTrue(result.isChecked());
		host.tap("提交");
		assertEquals("formResult", ((Activity)host.top()).getPage().getPageDefinition().getString("pageName"));
		assertNotNull(host.find("姓名：张三\n性别：男\n年龄：30\n电话：010-12345678\n邮箱：zhang@example.com\n爱好：读书,音乐\n备注：无\n来源：app"));
	}

	/** The field checks: each failure names the field and blocks the submit. */
	@Test
	public void fieldChecks() throws Exception {
		start(new File("stubs/site"), "表单与对话框", "填写表单");
		type(0, "张三");
		String[][] cases = { //字段序号, 值, 提示
			{"2", "1000", "年龄不能超过3位数"}, {"2", "12.5", "年龄必须是整数"}, {"2", "abc", "年龄格式错误"},
			{"3", "12ab5", "电话格式无效"}, {"3", "1234", "电话格式无效"}, {"4", "zhang.example.com", "邮箱格式无效"}};
		for(String[] check : cases) {
			String before = views(EditText.class, false).get(Integer.parseInt(check[0])).getText().toString();
			type(Integer.parseInt(check[0]), check[1]);
			host.tap("提交");
			assertEquals(check[1], check[2], ShadowToast.getTextOfLatestToast());
			type(Integer.parseInt(check[0]), before);
		}
		assertNull(server.submissions.get("reg"));
		host.tap("提交");
		assertEquals("张三", server.submissions.get("reg").get("name"));
	}

	/** Job 8: each picker opens its dialog over the form and writes the choice back; 取消 leaves the field. */
	@Test
	public void pickersWriteBackTheChoice() throws Exception {
		start(new File("stubs/site"), "表单与对话框", "选择对话框");
		host.tap("选");
		assertTrue(host.top() instanceof TransparentActivity);
		host.tap("电影");
		host.tap("确定");
		assertEquals("电影", field(0));
		host.tap("历");
		List<String> calendar = shownTexts();
		assertEquals("三十", calendar.get(calendar.indexOf("9") + 1)); //2024-02-09 除夕
		assertEquals("正月", calendar.get(calendar.indexOf("10") + 1)); //2024-02-10 初一显示月份
		tap(shown("9"));
		host.tap("确定");
		assertEquals("2024-2-9", field(1));
		host.tap("秒");
		tap(shown("16"));
		host.tap("确定");
		assertEquals("08:30:16", field(4) + ":" + field(5) + ":" + field(6));
		host.tap("钟");
		tap(shown("09"));
		host.tap("取消");
		assertEquals("08:30", field(2) + ":" + field(3));
		host.tap("日"); //日期时间: 日历, 然后时间
		tap(shown("20"));
		host.tap("确定");
		host.tap("时");
		tap(shown("10"));
		host.tap("确定");
		host.tap("提交");
		assertEquals("类别 movie，日期 2024-02-09，时间 08:30，时刻 08:30:16，日期时间 2024-02-20 10:00:00", ShadowToast.getTextOfLatestToast());
	}

	/** The date the calendar hands back after its year and month pickers and a swipe over the year end. */
	@Test
	public void calendarNavigation() throws Exception {
		start(new File("stubs/site"), "表单与对话框", "选择对话框");
		host.tap("历");
		host.advance(500); //相邻的月份稍后写入
		tap(shown("2023年"));
		tap(shown("3月"));
		List<String> march = shownTexts();
		assertEquals("闰二月", march.get(march.indexOf("22") + 1)); //2023-03-22 闰二月初一
		for(int i = 0; i < 3; i++) {
			host.swipe("right");
		}
		assertTrue(shownTexts().containsAll(Arrays.asList("2022年", "12月")));
		tap(shown("31"));
		host.tap("确定");
		assertEquals("2022-12-31", field(1));
	}

	/** Job 9, pressReturnTwice: the first Back shows the toast, the second ends the process. */
	@Test
	public void backTwiceExits() throws Exception {
		start(new File("stubs/site"));
		host.back();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(host.top().isFinishing());
		host.step(host::back);
		assertEquals(Integer.valueOf(0), host.exitStatus); //System.exit(0), stopped before it ends the JVM
		assertNull(host.top());
	}

	/** Job 9, confirmDialog with memoryResident: 取消 stays, 确定 only finishes the activity. */
	@Test
	public void confirmDialogExits() throws Exception {
		File site = folder.newFolder("site");
		try (Stream<Path> files = Files.walk(new File("stubs/site").toPath())) {
			for(Path file : (Iterable<Path>)files::iterator) {
				Path copy = site.toPath().resolve(new File("stubs/site").toPath().relativize(file).toString());
				if(!Files.exists(copy)) Files.copy(file, copy);
			}
		}
		Path app = site.toPath().resolve("app.json");
		Files.write(app, new String(Files.readAllBytes(app), "utf-8").replace("pressReturnTwice", "confirmDialog").replace("\"memoryResident\": false", "\"memoryResident\": true").getBytes("utf-8"));
		start(site);
		host.back();
		assertTrue(host.top() instanceof TransparentActivity);
		assertNotNull(host.find("是否确定要退出？"));
		host.tap("取消");
		assertEquals("main", ((Activity)host.top()).getPage().getPageDefinition().getString("pageName"));
		host.back();
		host.tap("确定");
		assertNull(host.top());
	}

	/** Starts the server on site and the app, passes the pilot pages, then taps the links. */
	private void start(File site, String... links) throws Exception {
		server = AppHost.server(site);
		host.launch();
		host.advance(3000);
		for(int i = 0; i < 3; i++) {
			host.swipe("left");
		}
		for(String link : links) {
			host.tap(link);
		}
	}

	/** The nth edit box of the top page gets text, as a keyboard gives it. */
	private void type(int index, String text) throws Exception {
		views(EditText.class, false).get(index).setText(text);
		host.settle();
	}

	private String field(int index) {
		return views(EditText.class, false).get(index).getText().toString();
	}

	private void tap(android.view.View view) throws Exception {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		host.tap(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
	}

	/** The text view showing text inside the window (not scrolled away). */
	private android.widget.TextView shown(String text) {
		for(android.widget.TextView view : views(android.widget.TextView.class, true)) {
			if(text.equals(view.getText().toString())) return view;
		}
		throw new AssertionError("no text " + text + " in the window");
	}

	private List<String> shownTexts() {
		List<String> texts = new ArrayList<>();
		for(android.widget.TextView view : views(android.widget.TextView.class, true)) {
			texts.add(view.getText().toString());
		}
		return texts;
	}

	/** The shown views of a type on the top activity, in tree order; inWindow: only those inside the window. */
	private <T extends android.view.View> List<T> views(Class<T> type, boolean inWindow) {
		List<T> found = new ArrayList<>();
		collect(host.top().getWindow().getDecorView(), type, inWindow, found);
		return found;
	}

	private static <T extends android.view.View> void collect(android.view.View view, Class<T> type, boolean inWindow, List<T> found) {
		if(type.isInstance(view) && view.isShown() && (!inWindow || view.getGlobalVisibleRect(new Rect()))) {
			found.add(type.cast(view));
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			collect(((ViewGroup)view).getChildAt(i), type, inWindow, found);
		}
	}
}
