package com.ralnoza.androidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;

import com.ralnoza.androidclient.media.MediaPlayer;
import com.ralnoza.androidclient.util.DateTimeUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.AppServer;

/**
 * The rules job 16 rests on: the ranges media/MediaPlayer asks the server for as the platform
 * player reads after a seek, and the times the player's controls show.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A read where nothing is cached opens a range from there up to the next range (or the end);
	 * a read inside a range waits for its download; each byte comes from its own place in the file.
	 */
	@Test
	public void rangesAfterASeek() throws Exception {
		byte[] file = new byte[2000000];
		new Random(16).nextBytes(file);
		File site = folder.newFolder("site");
		new File(site, "files/video").mkdirs();
		Files.write(new File(site, "files/video/big.mp4").toPath(), file);
		AppServer server = AppHost.server(site);
		try {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("MediaDataSource"), new ShadowMediaPlayer.MediaInfo(60000, 0));
			MediaPlayer player = new MediaPlayer("/site/files/video/big.mp4", file.length, ((AndroidClient)AppHost.app()).getMediaCachePath(), 0, new SurfaceView(AppHost.app()));
			Field field = MediaPlayer.class.getDeclaredField("mediaDataSource");
			field.setAccessible(true);
			android.media.MediaDataSource media = (android.media.MediaDataSource)field.get(player);
			for(int position : new int[] {1200000, 0, 400000, 1700000}) { //跳到1200000, 回到开头, 再在两段之内读
				byte[] data = new byte[1000];
				assertEquals(1000, media.readAt(position, data, 0, 1000));
				assertArrayEquals(Arrays.copyOfRange(file, position, position + 1000), data);
			}
			assertEquals(-1, media.readAt(file.length, new byte[10], 0, 10));
			assertEquals("[Range: bytes=1200000-1999999, Range: bytes=0-1199999]", server.requests.stream().filter(request -> request.contains("Range:")).map(request -> request.substring(request.indexOf("Range:"))).collect(Collectors.toList()).toString());
			player.release();
		}
		finally {
			server.stop();
		}
	}

	/** Minutes and seconds, with hours in front once there are any (not wrapped at a day). */
	@Test
	public void timesShown() {
		assertEquals("00:00", DateTimeUtils.stringForTime(0));
		assertEquals("01:05", DateTimeUtils.stringForTime(65));
		assertEquals("59:59", DateTimeUtils.stringForTime(3599));
		assertEquals("1:02:05", DateTimeUtils.stringForTime(3725));
		assertEquals("27:46:40", DateTimeUtils.stringForTime(100000));
	}
}
