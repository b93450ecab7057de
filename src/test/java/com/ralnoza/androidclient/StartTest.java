/*
 * Drives the app under Robolectric against a stub site server to check its startup: the launch
 * page, the pilot pages on a first run, then the main page, with later runs skipping the pilot.
 * Each test gets a fresh server from startServer, which stopServer stops, while the host field
 * keeps one activity stack and clock across the steps of a test. It also checks that the app's
 * uncaught-exception handler passes each exception on to the previous default handler, and that
 * JSONUtils.isEquals compares page instances by content.
 */
package com.ralnoza.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoza.androidclient.util.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

/**
 * Job 1: launch page for its duration, pilot pages on the first run (swiping past the last one
 * stores firstRun), then the main page; later runs skip the pilot.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Its requests list holds each request line the app sends. The first test reads it by index
	 * and clears it between runs.
	 */
	private AppServer server;
	private final AppHost host = new AppHost();

	@Before
	public void startServer() throws Exception {
		server = AppHost.server(new File("stubs/site"));
	}

	@After
	public void stopServer() {
		// Runs after a failing test too, so a failed assertion does not leave the server running
		// for the next test.
		server.stop();
	}

	static String page(android.app.Activity activity) {
		// The cast assumes the activity is the app's own Activity class. optString yields an empty
		// string when pageName is missing.
		return ((Activity)activity).getPage().getPageDefinition().optString("pageName");
	}

	@Test
	public void launchPilotMainThenLaterRunsSkipThePilot() throws Exception {
		assertEquals("launch", page(host.launch()));
		// Only a first run adds mobile.pilot=true to its first request.
		assertTrue(server.requests.get(0).contains("mobile.pilot=true"));
		// Still on the launch page at 900 ms but on the pilot by 1100 ms, so the launch duration
		// lies between the two.
		host.advance(900);
		assertEquals("launch", page(host.top()));
		host.advance(200);
		assertEquals("pilot", page(host.top()));
		host.swipe("left");
		host.swipe("left");
		assertEquals("pilot", page(host.top()));
		// firstRun stays unset until the last pilot page is swiped past.
		assertNull(((AndroidClient)AppHost.app()).getPreference("firstRun", null));
		// Three left swipes are needed here, so the stub pilot has three pages.
		host.swipe("left"); //最后一页再左滑
		assertEquals("main", page(host.top()));
		assertNotNull(host.find("首页"));
		assertNotNull(((AndroidClient)AppHost.app()).getPreference("firstRun", null));
		// Only the main page remains on the stack.
		assertEquals(1, host.stack.size());

		// Cleared so that index 0 below is the restart's first request.
		server.requests.clear();
		assertEquals("launch", page(host.restart()));
		assertFalse(server.requests.get(0).contains("mobile.pilot"));
		host.advance(1100);
		assertEquals("main", page(host.top()));
	}

	@Test
	public void uncaughtExceptionsGoOnToTheDefaultHandler() {
		// The default handler is JVM-wide, so the finally block restores it for later tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handled = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handled.add(e));
		try {
			// onCreate installs the app's own handler in front of the collecting lambda. Calling
			// the new default must reach the lambda exactly once.
			AppHost.app().onCreate();
			RuntimeException failure = new RuntimeException("failed");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), failure);
			assertEquals(List.of(failure), handled);
		}
		finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void pageInstancesCompareByContent() throws Exception {
		JSONObject instance = new JSONObject("{\"pages\":[{\"id\":\"1\"}],\"a\":{\"b\":[1,\"x\"]},\"c\":{}}");
		assertTrue(JSONUtils.isEquals(instance, new JSONObject(instance.toString())));
		// A change to one element of a nested array is enough to make the objects unequal.
		assertFalse(JSONUtils.isEquals(instance, new JSONObject(instance.toString().replace("\"x\"", "\"y\""))));
		assertTrue(JSONUtils.isEquals(new JSONObject(), new JSONObject()));
	}
}
