package com.ralnoza.androidclient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AppServer;

/**
 * The README's start command (not part of the test run): starts the stand-in server on
 * stubs/site, then the app from its launcher activity under Robolectric, and does what a person
 * asks in -Dsteps, separated by ";": "wait MS", "tap TEXT", "swipe left|right|up|down", "back",
 * "restart" (a new process on the same app data), "server stop|start". Each screen is saved to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void run() throws Exception {
		File site = new File(System.getProperty("site", "stubs/site"));
		AppServer server = AppHost.server(site);
		AppHost host = new AppHost();
		try {
			host.launch();
			show(host, "launch");
			for(String step : System.getProperty("steps", "wait 3000").split(";")) {
				step = step.trim();
				String argument = step.indexOf(' ')==-1 ? "" : step.substring(step.indexOf(' ') + 1);
				if(step.startsWith("wait")) host.advance(Long.parseLong(argument));
				else if(step.startsWith("tap")) host.tap(argument);
				else if(step.startsWith("swipe")) host.swipe(argument);
				else if(step.equals("back")) host.back();
				else if(step.equals("restart")) host.restart();
				else if(step.equals("server stop")) server.stop();
				else if(step.equals("server start")) server = AppHost.server(site);
				else if(!step.isEmpty()) throw new IllegalArgumentException(step);
				show(host, step);
			}
		}
		finally {
			server.stop();
			for(String request : server.requests) {
				System.out.println("[server] " + request);
			}
		}
	}

	private static void show(AppHost host, String step) throws Exception {
		if(host.top()==null) {
			System.out.println("[app] " + step + " -> the app has exited");
			return;
		}
		String page = ((Activity)host.top()).getPage()==null ? "?" : ((Activity)host.top()).getPage().getPageDefinition().optString("pageName");
		File file = host.screenshot(page);
		System.out.println("[app] " + step + " -> " + host.top().getClass().getSimpleName() + " page " + page + ": " + file);
	}
}
