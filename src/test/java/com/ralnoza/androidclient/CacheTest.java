package com.ralnoza.androidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoza.androidclient.util.AssetFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

/**
 * Job 17: definitions, style sheet and files whose mobile.modified is unchanged come from the
 * cache without a request; with the server stopped the app still starts from the cache; the media
 * cache is emptied at start.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	@Test
	public void unchangedPartsComeFromTheCacheAndTheAppStartsOffline() throws Exception {
		AppServer server = AppHost.server(new File("stubs/site"));
		AppHost host = new AppHost();
		host.launch();
		host.advance(1100);
		// Three left swipes pass the pilot pages to reach the page named main.
		for(int i = 0; i < 3; i++) host.swipe("left");
		assertEquals("main", StartTest.page(host.top()));

		// Cleared so that the count below covers only the second launch.
		server.requests.clear();
		host.restart();
		host.advance(1100);
		assertEquals("main", StartTest.page(host.top()));
		assertEquals(1, server.requests.size()); //只有app.shtml: 页面定义、样式表、图片均未修改
		assertTrue(server.requests.get(0).contains("/mobile/app.shtml"));

		// With the server stopped, the next restart can only use cached parts.
		server.stop();
		File cached = new File(((AndroidClient)AppHost.app()).getMediaCachePath(), "part");
		assertTrue(cached.createNewFile());
		// The launch page is still on top right after restart, yet the planted file is already
		// gone, so the media cache is emptied during start.
		assertEquals("launch", StartTest.page(host.restart()));
		assertFalse(cached.exists());
		host.advance(1100);
		assertEquals("main", StartTest.page(host.top()));
		assertNotNull(host.find("首页"));
	}

	@Test
	public void cacheFilesTakeWritesOfSeveralChunksAndKeepTheirNameWhenRewritten() throws Exception {
		AndroidClient app = (AndroidClient)AppHost.app();
		AssetFile file = new AssetFile("assembly/test/big", app.resources, app.cachePath);
		byte[] data = new byte[2500000];
		for(int i = 0; i < data.length; i++) data[i] = (byte)i;
		OutputStream out = file.getOutputStream();
		out.write(data, 0, data.length); //超过两个分块
		// Appends data[0..9], making 2500010 bytes, so the last byte read must equal data[9].
		out.write(data, 0, 10);
		out.close();
		assertEquals(2500010, file.length());
		InputStream in = file.getInputStream();
		byte[] read = new byte[2500010];
		// Reads in a loop because one read may return fewer bytes than asked.
		for(int len, at = 0; (len = in.read(read, at, read.length - at)) > 0;) at += len;
		in.close();
		assertArrayEquals(data, Arrays.copyOf(read, data.length));
		assertEquals(data[9], read[2500009]);

		file.setFileProperties(1, 1, "a.txt", "text/plain");
		file.setCustomAttribute("mark");
		// A new instance rewritten by saveString must keep the name and attribute that were set
		// before.
		AssetFile again = new AssetFile("assembly/test/big", app.resources, app.cachePath);
		again.saveString("新内容", "utf-8", 1000);
		again = new AssetFile("assembly/test/big", app.resources, app.cachePath);
		assertEquals("a.txt", again.getFileName());
		assertEquals("mark", again.getCustomAttribute());
		assertEquals("新内容", again.readString("utf-8"));
	}
}
