package com.ralnoza.androidclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaDataSource;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.AppServer;

/**
 * The host's part when the app runs under Robolectric (the device stand-in), and nothing more:
 * it builds the launcher activity and every activity the app starts, finishes what the app
 * finishes (handing results back), idles the main looper and lets time pass so posted work runs,
 * passes touches and keys as a person gives them, and saves screenshots. It also gives shown
 * SurfaceViews their surfaces and reads the media the app hands the platform player (decoder()).
 */
public class AppHost {
	public final List<ActivityController<? extends android.app.Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/** Intents the app started for other apps (ACTION_VIEW and the like). */
	public final List<Intent> outsideIntents = new ArrayList<>();
	private final File screens = new File("target/screens");
	private final Set<android.view.View> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
	/** The platform player the app created last. */
	public android.media.MediaPlayer player;
	/** What the platform player's decoder read through the app's MediaDataSource: (position, bytes). */
	public final List<Map.Entry<Long, byte[]>> mediaReads = new CopyOnWriteArrayList<>();
	private int shots;
	/** The status the app ended its process with in the last step(), or null. */
	public Integer exitStatus;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher activity, as the home screen does. */
	public android.app.Activity launch() throws Exception {
		ShadowChoreographer.setPaused(true); //帧随时钟运行, 见frames()
		decoder();
		open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()), -1);
		settle();
		return top();
	}

	/** A new process on the same app data: the application is created again, then launched. */
	public android.app.Activity restart() throws Exception {
		while(!stack.isEmpty()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
		}
		requestCodes.clear();
		app().onCreate();
		return launch();
	}

	public android.app.Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void open(Intent intent, int requestCode) throws Exception {
		if(intent.getComponent()==null) {
			outsideIntents.add(intent);
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>)Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends android.app.Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if(below!=null && !below.get().isFinishing()) {
			below.pause();
		}
		stack.add(Robolectric.buildActivity(type, intent).setup());
		requestCodes.add(requestCode);
		if(below!=null && !below.get().isFinishing() && type!=TransparentActivity.class) {
			below.stop();
		}
	}

	/** Takes what the app started and finished since the last call; true if anything changed. */
	private boolean follow() throws Exception {
		boolean changed = false;
		android.app.Activity top = top();
		ShadowActivity.IntentForResult started;
		while(top!=null && (started = shadowOf(top).getNextStartedActivityForResult())!=null) {
			open(started.intent, started.requestCode);
			changed = true;
		}
		for(int i = stack.size() - 1; i >= 0; i--) { //关闭已finish的Activity, 结果交给下层
			ActivityController<? extends android.app.Activity> controller = stack.get(i);
			if(!controller.get().isFinishing()) continue;
			ShadowActivity finished = shadowOf(controller.get());
			controller.pause().stop().destroy();
			stack.remove(i);
			int requestCode = requestCodes.remove(i);
			if(i > 0 && i==stack.size()) {
				android.app.Activity below = stack.get(i - 1).get();
				if(requestCode!=-1) {
					shadowOf(below).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
				}
				stack.get(i - 1).start().resume();
			}
			changed = true;
		}
		for(int i = 0; i < stack.size(); i++) { //只有栈底的Activity是任务的根(Back在其上才退出应用)
			shadowOf(stack.get(i).get()).setIsTaskRoot(i==0);
		}
		return changed;
	}

	/** Runs posted work, the app's network threads and the activity changes until all is quiet. */
	public void settle() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		for(int quiet = 0; quiet < 3 && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			frames();
			boolean busy = follow() | surfaces() | appThreadsRunning() | !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(busy ? 5 : 20);
		}
	}

	private static boolean appThreadsRunning() {
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			if(thread==Thread.currentThread()) continue;
			for(StackTraceElement element : thread.getStackTrace()) {
				if(element.getClassName().startsWith("com.ralnoza.androidclient.util.HttpUtils")) return true;
			}
		}
		return false;
	}

	/** Lets ms of time pass on the device clock, settling after each step. */
	public void advance(long ms) throws Exception {
		for(long passed = 0; passed < ms; passed += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - passed)));
			settle();
		}
	}

	/** The shown view that shows exactly text (its text or, when empty, its hint), or null. */
	public android.view.View find(String text) {
		return find(top().getWindow().getDecorView(), text);
	}

	private static android.view.View find(android.view.View view, String text) {
		if(view instanceof android.widget.TextView && view.isShown()) {
			android.widget.TextView textView = (android.widget.TextView)view;
			CharSequence shown = textView.length()==0 && textView.getHint()!=null ? textView.getHint() : textView.getText();
			if(text.equals(shown.toString())) return view;
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			android.view.View found = find(((ViewGroup)view).getChildAt(i), text);
			if(found!=null) return found;
		}
		return null;
	}

	/** A finger taps the middle of the text. */
	public void tap(String text) throws Exception {
		android.view.View view = find(text);
		if(view==null) throw new AssertionError("no shown text " + text + " on " + top());
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		tap(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
	}

	public void tap(float x, float y) throws Exception {
		drag(x, y, x, y, 1);
	}

	/** A finger goes down at (x1, y1), moves to (x2, y2) in steps of 10 ms, and is lifted. */
	public void drag(float x1, float y1, float x2, float y2, int steps) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x1, y1);
		for(int i = 1; i <= steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
		}
		touch(down, MotionEvent.ACTION_UP, x2, y2);
		settle();
	}

	private void touch(long down, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		top().dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swipes across the middle of the screen: to "left" (next page) or "right", "up" or "down". */
	public void swipe(String direction) throws Exception {
		android.view.View decor = top().getWindow().getDecorView();
		float w = decor.getWidth(), h = decor.getHeight();
		float dx = "left".equals(direction) ? -0.6f : "right".equals(direction) ? 0.6f : 0;
		float dy = "up".equals(direction) ? -0.5f : "down".equals(direction) ? 0.5f : 0;
		drag(w / 2 - dx * w / 2, h / 2 - dy * h / 2, w / 2 + dx * w / 2, h / 2 + dy * h / 2, 10);
		advance(500); //页面滚动动画
	}

	/** Puts the text in as a keyboard gives it, into the field that has focus (a tapped field takes it). */
	public void type(String text) throws Exception {
		android.view.View focus = top().getWindow().getDecorView().findFocus();
		if(focus==null || !focus.onCheckIsTextEditor()) throw new AssertionError("no field has focus on " + top());
		focus.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		settle();
	}

	/**
	 * Does a step with System.exit stopped before it ends the JVM: when the app ends its process
	 * there, exitStatus holds the status and the app's activities are gone with it.
	 */
	public void step(Step step) throws Exception {
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			step.run();
		}
		catch(Exception e) {
			if(exitStatus==null) throw e;
		}
		finally {
			System.setSecurityManager(null);
		}
		if(exitStatus!=null) {
			stack.clear();
			requestCodes.clear();
		}
	}

	public interface Step {
		void run() throws Exception;
	}

	/** The Back key, pressed and released. */
	public void back() throws Exception {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		if(!stack.isEmpty() && !top().isFinishing()) {
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/** Draws the screen (the activities from the top opaque one up) and saves it as a PNG. */
	public File screenshot(String name) throws Exception {
		int first = stack.size() - 1;
		while(first > 0 && stack.get(first).get() instanceof TransparentActivity) first--;
		android.view.View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		for(int pass = 0; pass < 2; pass++) { //第一次绘制时下载背景图片
			Canvas canvas = new Canvas(bitmap);
			for(int i = Math.max(0, first); i < stack.size(); i++) {
				stack.get(i).get().getWindow().getDecorView().draw(canvas);
			}
			settle();
		}
		screens.mkdirs();
		File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Starts the stand-in server on the site data in dir, at the port of the app's serverURL. */
	public static AppServer server(File dir) throws Exception {
		return new AppServer(dir, Uri.parse(((AndroidClient)app()).serverURL).getPort()).start();
	}

	/** The window system's part: a SurfaceView shown in a window gets its surface (surfaceCreated, once). */
	private boolean surfaces() {
		boolean created = false;
		for(ActivityController<? extends android.app.Activity> controller : stack) {
			created |= surfaces(controller.get().getWindow().getDecorView());
		}
		return created;
	}

	private boolean surfaces(android.view.View view) {
		boolean created = false;
		if(view instanceof SurfaceView && view.isAttachedToWindow() && surfaces.add(view)) {
			for(SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView)Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(((SurfaceView)view).getHolder());
			}
			created = true;
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			created |= surfaces(((ViewGroup)view).getChildAt(i));
		}
		return created;
	}

	/**
	 * The platform player's decoder (ShadowMediaPlayer plays no media): it reads the media through
	 * the MediaDataSource the app gives it, the header (mvhd: the duration) while it prepares, then
	 * the bytes of each later second as that second plays. mediaReads keeps what it was handed
	 * (position, bytes), in order.
	 */
	private void decoder() {
		mediaReads.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 100);
			MediaDataSource media = (MediaDataSource)field(field(player, "this$0"), "mediaDataSource");
			new Handler(Looper.getMainLooper()).post(() -> prepare(media, info)); //准备时读取, 不在setDataSource之内
			return info;
		});
	}

	private void prepare(MediaDataSource media, ShadowMediaPlayer.MediaInfo info) {
		try {
			long size = media.getSize();
			ByteBuffer head = ByteBuffer.wrap(read(media, 0, (int)Math.min(4096, size)));
			int mvhd = new String(head.array(), StandardCharsets.ISO_8859_1).indexOf("mvhd");
			info.duration = (int)(head.getInt(mvhd + 20) * 1000L / head.getInt(mvhd + 16));
			for(int second = 1; second * 1000 < info.duration; second++) {
				long from = size * second * 1000 / info.duration, to = size * Math.min(info.duration, second * 1000 + 1000) / info.duration;
				info.scheduleEventAtOffset(second * 1000, (mp, shadow) -> read(media, from, (int)(to - from)));
			}
		}
		catch(IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] read(MediaDataSource media, long position, int size) {
		byte[] data = new byte[size];
		try {
			for(int read = 0, len; read < size && (len = media.readAt(position + read, data, read, size - read)) > 0;) {
				read += len;
			}
		}
		catch(IOException e) {
			throw new IllegalStateException(e);
		}
		mediaReads.add(new AbstractMap.SimpleEntry<>(position, data));
		return data;
	}

	private static Object field(Object object, String name) {
		try {
			java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		}
		catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The platform hands back the result an activity had when finish() was first called: a later
	 * setResult (or finish) is not delivered. Robolectric's own shadow keeps the last setResult, so
	 * this one (named in robolectric.properties) remembers the result at the first finish().
	 */
	@Implements(android.app.Activity.class)
	public static class FinishShadow extends ShadowActivity {
		private Integer resultCode; //finish()首次调用时的结果
		private Intent resultIntent;

		@Implementation
		protected void finish() {
			if(resultCode==null) {
				resultCode = super.getResultCode();
				resultIntent = super.getResultIntent();
			}
			super.finish();
		}

		public int getResultCode() {
			return resultCode==null ? super.getResultCode() : resultCode;
		}

		public Intent getResultIntent() {
			return resultCode==null ? super.getResultIntent() : resultIntent;
		}
	}

	/** Like tap(text), but returns at once while the app's network threads run on (see poll). */
	public void press(String text) throws Exception {
		android.view.View view = find(text);
		if(view==null) throw new AssertionError("no shown text " + text + " on " + top());
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
		touch(down, MotionEvent.ACTION_UP, location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
	}

	/** Runs posted work and the activity changes once, without waiting for the network threads. */
	public void poll() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		frames();
		follow();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Two fingers go down at from = {x1, y1, x2, y2}, move to to in steps of 10 ms (the first in place), and are lifted. */
	public void drag2(float[] from, float[] to, int steps) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch2(down, MotionEvent.ACTION_DOWN, 1, from);
		touch2(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from);
		float[] at = from.clone();
		for(int i = 0; i <= steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for(int j = 0; j < 4; j++) at[j] = from[j] + (to[j] - from[j]) * i / steps;
			touch2(down, MotionEvent.ACTION_MOVE, 2, at);
		}
		touch2(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to);
		touch2(down, MotionEvent.ACTION_UP, 1, to);
		settle();
	}

	private void touch2(long down, int action, int count, float[] xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for(int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		top().dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the next frame when a window waits for its layout, a frame's time passing first; other
	 * frames (animations) run as time passes in advance(). Robolectric's default runs every frame
	 * at once and moves the clock on by itself, so an animation that never ends (a marquee, a
	 * spinning progress) never lets the looper go idle.
	 */
	private void frames() {
		if(ShadowChoreographer.getNextVsyncTimeNanos()!=0) {
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		}
	}
}
