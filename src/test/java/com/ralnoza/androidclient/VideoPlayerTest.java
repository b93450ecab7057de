/*
 * Walks one video record from a fresh app launch to the end of playback, and each step relies on
 * the player state left by the step before. The app's pages are found and driven through AppHost.
 * host.player exposes the platform player, and host.mediaReads holds the offset and bytes of each
 * read the player made. The helpers search the window's view tree depth-first, either for text
 * views whose text fully matches a time or percent pattern among shown or hidden views, or for the
 * video SurfaceView. Positions are taken from the surface's screen location and size, so the
 * gestures scale with the layout.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import stubs.AppServer;

/**
 * Job 16 from the app's start: the video record's preview, play (the player POSTs the video's
 * url, reads the file by ranges into its cache and hands it to the platform player), the controls
 * hiding, pause, seek by drag and by the progress bar, volume, brightness, mute, fullscreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerTest {

	@Test
	public void playsTheVideoOfARecord() throws Exception {
		// Made per test and stopped in the finally block, since this class has no @Before or
		// @After.
		AppServer server = AppHost.server(new File("stubs/site"));
		AppHost host = new AppHost();
		try {
			host.launch();
			// A fresh app is on its first run again, so after the launch page the three pilot
			// pages must be swiped past.
			host.advance(3000);
			for(int i = 0; i < 3; i++) host.swipe("left");
			host.tap("视频");
			// The preview is fetched only when the page is drawn, so the screenshot must come
			// before the request check.
			host.screenshot("video"); //绘制时取预览图
			assertTrue(server.requests.stream().anyMatch(request -> request.startsWith("GET /files/video/clip.png?"))); //预览图
			host.tap("▶");
			// The buffering label shows right after the tap, before any media has been read.
			assertNotNull(host.find("缓冲中"));
			host.advance(1300);
			// Only two requests reach the server: the POST of the video's url and a single range
			// read.
			assertEquals(Arrays.asList("POST /videos/clip.shtml", "GET /files/video/clip.mp4 Range: bytes=0-31591"), videoRequests(server));
			assertEquals(State.STARTED, shadowOf(host.player).getState());
			// One second played and nine left, which gives a ten-second clip.
			assertEquals("[00:01, 00:09]", times(host).toString());
			SurfaceView surface = surface(host.top().getWindow().getDecorView());
			// The mini bar is taken as the last child of the surface's grandparent, so adding a
			// view after it would break this lookup.
			android.view.View miniBar = ((ViewGroup)surface.getParent().getParent()).getChildAt(((ViewGroup)surface.getParent().getParent()).getChildCount() - 1);
			assertEquals(android.view.View.GONE, miniBar.getVisibility());
			host.advance(2000); //2秒后控制栏隐藏, 迷你控制栏显示
			assertNull(host.find("暂停"));
			assertEquals(android.view.View.VISIBLE, miniBar.getVisibility());
			int[] at = new int[2];
			surface.getLocationOnScreen(at);
			float x = at[0], y = at[1], w = surface.getWidth(), h = surface.getHeight();
			// Tapping the surface brings the controls back so the pause label can be tapped.
			host.tap(x + w / 2, y + h / 4);
			host.tap("暂停");
			// Recorded to prove that the position does not move while paused.
			int paused = host.player.getCurrentPosition();
			host.advance(1000);
			assertEquals(State.PAUSED, shadowOf(host.player).getState());
			assertEquals(paused, host.player.getCurrentPosition());
			host.tap("播放");
			assertEquals(State.STARTED, shadowOf(host.player).getState());
			host.drag(x + w / 4, y + h / 2, x + w / 2, y + h / 2, 10); //向右拖动1/4宽度: 快进
			// Once the drag ends, the seek hint is hidden but keeps its text, so it is searched
			// among views that are not shown.
			assertEquals("[00:05]", strings(texts(host.top().getWindow().getDecorView(), "\\d\\d:\\d\\d", false, new ArrayList<>())).toString()); //快进提示的位置
			host.advance(500);
			// 00:05 played plus 00:05 left still adds up to the ten-second clip.
			assertEquals("[00:05, 00:05]", times(host).toString());
			host.drag(x + w / 2, y + h / 2, x + w / 4, y + h / 2, 1); //一次移动就松开: 快退1/4宽度
			host.advance(500);
			// The single-step drag moves back by a quarter width, from 00:05 to 00:04, with 00:06
			// left.
			assertEquals("[00:04, 00:06]", times(host).toString());
			host.drag(x + w * 3 / 4, y + h / 2, x + w * 3 / 4, y + h / 4, 10); //右半边向上: 音量
			AudioManager audio = (AudioManager)host.top().getSystemService(Context.AUDIO_SERVICE);
			// Dragging up a quarter of the height leaves the music stream at 7.
			assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			host.drag(x + w / 4, y + h / 4, x + w / 4, y + h / 2, 10); //左半边向下: 亮度
			assertEquals(0.5, host.top().getWindow().getAttributes().screenBrightness, 0.01);
			// Both hints are hidden by now and are listed in view-tree order.
			assertEquals("[49%, 51%]", strings(texts(host.top().getWindow().getDecorView(), "\\d+%", false, new ArrayList<>())).toString()); //音量与亮度提示
			host.tap(x + w / 2, y + h / 4);
			host.tap("静音");
			assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
			host.tap("取消静音");
			assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
			// After unmuting, the label switches back to the mute label.
			assertNotNull(host.find("静音"));
			// With shown true, only the two visible time labels match: played time first, then
			// time left.
			List<android.widget.TextView> times = texts(host.top().getWindow().getDecorView(), "\\d\\d:\\d\\d", true, new ArrayList<>());
			int[] from = new int[2], to = new int[2];
			times.get(0).getLocationOnScreen(from);
			times.get(1).getLocationOnScreen(to);
			// x is midway between the right edge of the first label and the left edge of the
			// second, which is the middle of the progress bar between them. The tap seeks to half
			// of the clip.
			host.tap((from[0] + times.get(0).getWidth() + to[0]) / 2f, from[1] + times.get(0).getHeight() / 2f); //进度条的中间
			host.advance(500);
			assertEquals("[00:05, 00:05]", times(host).toString());
			// Kept so the test can check that switching fullscreen reuses the same player.
			android.media.MediaPlayer player = host.player;
			host.tap("全屏");
			assertTrue((host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)!=0);
			assertNotNull(host.find("退出全屏"));
			// Back leaves fullscreen rather than closing the page.
			host.back();
			assertEquals(0, host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
			host.tap("全屏");
			host.tap("退出全屏");
			assertNotNull(host.find("全屏"));
			assertSame(player, host.player);
			assertEquals(State.STARTED, shadowOf(host.player).getState());
			// From the middle of the ten-second clip, 5000 ms reaches the end.
			host.advance(5000); //播完
			assertEquals(State.PLAYBACK_COMPLETED, shadowOf(host.player).getState());
			assertNotNull(host.find("▶"));
			// The seeks added no requests, so their data came from the cache.
			assertEquals(2, videoRequests(server).size()); //跳转后的数据也来自缓存
			byte[] file = Files.readAllBytes(new File("stubs/site/files/video/clip.mp4").toPath());
			// Every read is checked against the file's bytes at its own offset, so any offset or
			// length mix-up in the cache shows here.
			assertEquals(0L, (long)host.mediaReads.get(0).getKey()); //先读文件头
			for(Map.Entry<Long, byte[]> read : host.mediaReads) {
				assertArrayEquals(Arrays.copyOfRange(file, read.getKey().intValue(), read.getKey().intValue() + read.getValue().length), read.getValue());
			}
			host.back();
			// Leaving the page releases the player, which the shadow reports as END.
			assertEquals(State.END, shadowOf(player).getState());
		}
		finally {
			server.stop();
		}
	}

	private static List<String> videoRequests(AppServer server) {
		// Keeps the video page and mp4 requests. The greedy pattern strips everything from "?{" to
		// the last "}" so the comparison does not depend on that query part.
		return server.requests.stream().filter(request -> request.contains("/videos/") || request.contains(".mp4")).map(request -> request.replaceAll("\\?\\{.*\\}", "")).collect(Collectors.toList());
	}

	/** The shown play time and left time */
	private static List<String> times(AppHost host) {
		return strings(texts(host.top().getWindow().getDecorView(), "\\d\\d:\\d\\d", true, new ArrayList<>()));
	}

	private static List<String> strings(List<android.widget.TextView> views) {
		return views.stream().map(view -> view.getText().toString()).collect(Collectors.toList());
	}

	/**
	 * Walks pre-order and adds views to found in tree order. matches needs the whole text to fit
	 * the pattern, and shown picks either visible or hidden views.
	 */
	private static List<android.widget.TextView> texts(android.view.View view, String pattern, boolean shown, List<android.widget.TextView> found) {
		if(view instanceof android.widget.TextView && view.isShown()==shown && ((android.widget.TextView)view).getText().toString().matches(pattern)) {
			found.add((android.widget.TextView)view);
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			texts(((ViewGroup)view).getChildAt(i), pattern, shown, found);
		}
		return found;
	}

	private static SurfaceView surface(android.view.View view) {
		// Searches the children before the view itself and returns the first SurfaceView found, or
		// null if there is none.
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			SurfaceView found = surface(((ViewGroup)view).getChildAt(i));
			if(found!=null) return found;
		}
		return view instanceof SurfaceView ? (SurfaceView)view : null;
	}
}
