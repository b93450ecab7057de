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
 * asks in -Dsteps, separated by ";": "wait MS", "tap TEXT", "type TEXT" (into the field that has
 * focus), "swipe left|right|up|down", "back", "restart" (a new process on the same app data),
 * "server stop|start". Each screen is saved to target/screens/; when the app ends its process
 * (System.exit, stopped here) the command goes on to print the server's requests.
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
				String command = step.trim();
				String argument = command.indexOf(' ')==-1 ? "" : command.substring(command.indexOf(' ') + 1);
				if(command.equals("server stop")) server.stop();
				else if(command.equals("server start")) server = AppHost.server(site);
				else host.step(() -> {
					if(command.startsWith("wait")) host.advance(Long.parseLong(argument));
					else if(command.startsWith("tap")) host.tap(argument);
					else if(command.startsWith("type")) host.type(argument);
					else if(command.startsWith("swipe")) host.swipe(argument);
					else if(command.equals("back")) host.back();
					else if(command.equals("restart")) host.restart();
					else if(!command.isEmpty()) throw new IllegalArgumentException(command);
				});
				show(host, command);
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
