package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
		for(int i = 0; i < 3; i++) host.swipe("left");
		assertEquals("main", StartTest.page(host.top()));

		server.requests.clear();
		host.restart();
		host.advance(1100);
		assertEquals("main", StartTest.page(host.top()));
		assertEquals(1, server.requests.size()); //只有app.shtml: 页面定义、样式表、图片均未修改
		assertTrue(server.requests.get(0).contains("/mobile/app.shtml"));

		server.stop();
		File cached = new File(((AndroidClient)AppHost.app()).getMediaCachePath(), "part");
		assertTrue(cached.createNewFile());
		assertEquals("launch", StartTest.page(host.restart()));
		assertFalse(cached.exists());
		host.advance(1100);
		assertEquals("main", StartTest.page(host.top()));
		assertNotNull(host.find("首页"));
	}
}
