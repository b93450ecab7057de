/*
 * Shows a video inside a page, with a control bar, on-screen buttons and touch gestures, all built
 * from a player definition that the page service loads. init swaps in that definition and lets the
 * base view build the children, and onInitChildView sorts each child into a role by its linkName
 * or fieldName. Playback starts in createPlayer, which asks the data service for the real stream
 * URL and then has createSurfaceView build a SurfaceView; the MediaPlayer is made only once that
 * surface exists. MediaPlayer events and button clicks go through setStatus, which sets button
 * visibility and starts or stops the timed progress and hide-bar messages in EventHandler.
 * Fullscreen builds a second VideoPlayer whose fullscreenFrom points back here, and the one
 * MediaPlayer is handed to that copy and back again.
 */
package com.ralnoza.androidclient.view;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.media.MediaPlayer;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AnimatorUtils;
import com.ralnoza.androidclient.util.AudioUtils;
import com.ralnoza.androidclient.util.BrightnessUtils;
import com.ralnoza.androidclient.util.DateTimeUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.MotionUtils;
import com.ralnoza.androidclient.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The windowed player and its fullscreen copy are two instances that share one MediaPlayer, and
 * only one of them drives it at a time.
 */
public class VideoPlayer extends Division{	
	/**
	 * Message codes sent to EventHandler. They are sent or removed with sendEmptyMessage,
	 * sendEmptyMessageDelayed and removeMessages, so cancelling by code is how a pending hide or
	 * progress tick is dropped.
	 */
	private static final int PLAYER_HIDE_CONTROL_BAR = 1; //隐藏控制栏
	private static final int PLAYER_SET_PROGRESS = 2; //设置播放进度
	private static final int PLAYER_BUFFERING_UPDATE = 3; //缓冲区进度更新
	
	/**
	 * Only setStatus writes this state, so every change also refreshes button visibility, progress
	 * polling and the hide timer.
	 */
	private static final int PLAYER_STATUS_STOP = 0; //停止播放状态
	private static final int PLAYER_STATUS_BUFFERING = 1; //缓冲状态
	private static final int PLAYER_STATUS_PLAYING = 2; //播放状态
	private static final int PLAYER_STATUS_PAUSE = 3; //暂停状态
	
	/**
	 * A gesture type is chosen once in onTouchMove after the finger travels far enough, kept for
	 * the rest of that gesture, and reset to none in onTouchEnd.
	 */
	private static final int TOUCH_ACTION_NONE = 0; //没有动作
	private static final int TOUCH_ACTION_FAST_REWIND = 1; //快退
	private static final int TOUCH_ACTION_FAST_FORWARD = 2; //快进
	private static final int TOUCH_ACTION_VOLUME_CONTROL = 3; //音量
	private static final int TOUCH_ACTION_BRIGHTNESS_CONTROL = 4; //亮度
	
	/**
	 * These are lists because the definition may contain several children with the same role, and
	 * each one gets the same update.
	 */
	private List<TextView> playTimeTextViews = new ArrayList<TextView>();
	private List<TextView> leftTimeTextViews = new ArrayList<TextView>();
	private List<TextView> bufferSpeedTextViews = new ArrayList<TextView>();
	
	private List<View> playButtons = new ArrayList<View>(); //播放按钮
	private List<View> pauseButtons = new ArrayList<View>(); //暂停按钮
	private List<View> muteButtons = new ArrayList<View>(); //静音按钮
	private List<View> unmuteButtons = new ArrayList<View>(); //取消静音按钮
	private List<View> exitFullscreenButtons = new ArrayList<View>(); //退出全屏按钮
	private List<Progress> playProgresses = new ArrayList<Progress>(); //播放进度控件
	/**
	 * Stays null when hideControls is set or the definition has no such child, so every use checks
	 * for null first.
	 */
	private View videoPlayerControlBar; //控制栏，视频播放过程中自动隐藏
	private View videoPlayerMiniControlBar; //迷你控制栏，控制栏隐藏后显示
	private View videoView; //视频播放区
	private View bufferView; //缓冲区进度
	private View fastRewindView; //快退提示区
	private View fastForwardView; //快进提示区
	private View volumeView; //音量提示区
	private View brightnessView; //亮度提示区
	
	private String videoUrl;
	private String previewImageUrl;
	private int videoDuration;
	private long videoSize;
	private int playerWidth;
	private int playerHeight;
	
	private int status = PLAYER_STATUS_STOP; //播放状态
	private int touchActionType = TOUCH_ACTION_NONE; //触屏后的动作类型
	/**
	 * Raw screen coordinates where the gesture began. It is set only when a touch starts while
	 * video is playing and not on the control bar, so later move and end events are ignored
	 * otherwise.
	 */
	private Point touchOnPlayArea; //触屏位置，为Null表示不在播放区
	/**
	 * Target position in milliseconds. fastPlay clamps it to between 0 and videoDuration, and it
	 * is applied only when the finger lifts.
	 */
	private int seek; //即将采取快进或快退后的播放位置
	/**
	 * The value -1 means the starting level has not been read yet; setBrightness and setVolume
	 * read the real value on the first move of a gesture.
	 */
	private float startBrightness; //开始时的亮度
	private float startVolume; //开始时的音量
	private boolean hideControls;
	
	/**
	 * Set before init on the copy made by fullscreen, so retrieveStyleSheet and onInitChildView
	 * already see the fullscreen mode while the children are built.
	 */
	private VideoPlayer fullscreenFrom; //全屏来源，为null表示不是全屏播放器
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the player, so the
	 * data-service and media callbacks send their view updates through it.
	 */
	private EventHandler handler = new EventHandler();
	private SurfaceView videoSurface;
	private MediaPlayer mediaPlayer;
	/**
	 * Screen brightness read at init and put back when the windowed player leaves the window,
	 * since the brightness gesture changes it.
	 */
	private float brightness;
	/**
	 * Set on the windowed player while its fullscreen copy is showing, so the copy can remove it
	 * through fullscreenFrom when fullscreen ends.
	 */
	private Activity.KeyEventListener keyEventListener;
	
	public VideoPlayer(Activity activity, JSONObject elementDefinition, View parentView) {
		super(activity, elementDefinition, parentView);
	}

	/**
	 * videoDuration is in milliseconds (it is divided by 1000 for display) and videoSize is in
	 * bytes, used as the denominator of the buffered share.
	 */
	public void init(String videoUrl, String previewImageUrl, String logoURL, int videoDuration, long videoSize, int playerWidth, int playerHeight, boolean autoStart, boolean hideControls) throws Exception {
		this.videoUrl = videoUrl;
		this.previewImageUrl = previewImageUrl;
		this.videoDuration = videoDuration;
		this.videoSize = videoSize;
		this.playerWidth = playerWidth;
		this.playerHeight = playerHeight;
		this.hideControls = hideControls;
		
		// The definition must be replaced before super.init, because that call builds the child
		// views from whatever definition is current.
		setElementDefinition(ServiceFactory.getPageService().loadVideoPlayerDefinition()); //获取视频播放器定义
		setWrap(JSONUtils.getString(getElementDefinition(), "wrap")); //构造时没有定义, 换行方式从播放器定义读取
		// The new listener wraps the one already set and calls through to it before running the
		// player's own handling.
		setViewEventListener(new ViewEventListener(getViewEventListener()) {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onInitChildView(com.ralnoza.androidclient.view.View)
			 */
			public void onInitChildView(View childView) throws Exception {
				super.onInitChildView(childView);
				VideoPlayer.this.onInitChildView(childView, childView.getStyleSheet());
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onDetachedFromWindow()
			 */
			public void onDetachedFromWindow() throws Exception {
				super.onDetachedFromWindow();
				// Only the windowed player releases the MediaPlayer and restores brightness. The
				// fullscreen copy hands the same player back in exitFullscreen rather than ending
				// it.
				if(fullscreenFrom==null && mediaPlayer!=null) {
					BrightnessUtils.setBrightness(getActivity(), brightness); //恢复亮度
					mediaPlayer.release(); //释放MediaPlayer对象
					mediaPlayer = null;
				}
			}
		});
		// Building the children here runs onInitChildView for each one, so role fields such as
		// videoView and the button lists are filled only after this call.
		super.init();
		brightness = BrightnessUtils.getScreenBrightness(getActivity()); //保存当前亮度
		if(autoStart) { //自动播放
			// Playback starts with the URL request, and the surface is built later on the handler,
			// after the children exist.
			createPlayer(0);
		}
		setTouchEventListener(new Activity.TouchEventListener(null) {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onClick(android.view.MotionEvent)
			 */
			public boolean onClick(MotionEvent motionEvent) throws Exception {
				super.onClick(motionEvent);
				return VideoPlayer.this.onClick();
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onTouchStart(android.view.MotionEvent)
			 */
			public boolean onTouchStart(MotionEvent motionEvent) throws Exception {
				// Cancels any pending auto-hide so the control bar does not vanish in the middle
				// of a gesture.
				handler.removeMessages(PLAYER_HIDE_CONTROL_BAR);
				touchOnPlayArea = (mediaPlayer!=null && mediaPlayer.isPlaying() && (videoPlayerControlBar==null || MotionUtils.isTouchOn(videoPlayerControlBar.getView(), 0, 0, motionEvent)==null) ? new Point((int)motionEvent.getRawX(), (int)motionEvent.getRawY()) : null);
				// Returning true when the touch started on the play area claims the gesture, so
				// the move and end events that follow reach this listener.
				return super.onTouchStart(motionEvent) || touchOnPlayArea!=null;
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onTouchMove(android.view.MotionEvent)
			 */
			public void onTouchMove(MotionEvent motionEvent) throws Exception {
				super.onTouchMove(motionEvent);
				if(touchOnPlayArea==null) return;
				VideoPlayer.this.onTouchMove(motionEvent);
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onTouchEnd(android.view.MotionEvent)
			 */
			public void onTouchEnd(MotionEvent motionEvent) throws Exception {
				super.onTouchEnd(motionEvent);
				if(touchOnPlayArea==null) return;
				VideoPlayer.this.onTouchEnd();
			}
		});
	}
	
	/**
	 * 处理点击事件
	 * @return
	 * @throws Exception
	 */
	protected boolean onClick() throws Exception {
		// Tapping during playback or buffering shows the bar again and schedules a hide after 2000
		// ms. The tap is always consumed, even when nothing happens.
		if(status==PLAYER_STATUS_PLAYING || status==PLAYER_STATUS_BUFFERING) { //正在播放或缓冲
			showControlBar(true);
			handler.sendEmptyMessageDelayed(PLAYER_HIDE_CONTROL_BAR, 2000);
		}
		return true;
	}
	
	/**
	 * 处理触屏移动事件
	 * @param motionEvent
	 * @throws Exception
	 */
	protected void onTouchMove(MotionEvent motionEvent) throws Exception {
		// Once a gesture type is chosen, every later move goes to the same handler. Until then the
		// finger must travel 8 dp, converted by DimensionUtils, and horizontal travel is checked
		// first, so a diagonal drag past both limits becomes a seek.
		if(touchActionType==TOUCH_ACTION_FAST_REWIND || touchActionType==TOUCH_ACTION_FAST_FORWARD) { //快退或快进
			fastPlay(motionEvent);
		}
		else if(touchActionType==TOUCH_ACTION_VOLUME_CONTROL) { //音量
			setVolume(motionEvent);
		}
		else if(touchActionType==TOUCH_ACTION_BRIGHTNESS_CONTROL) { //亮度
			setBrightness(motionEvent);
		}
		else if(Math.abs(motionEvent.getRawX()-touchOnPlayArea.x)>=DimensionUtils.dp2px(getActivity(), 8)) {
			// Clearing the start point ends this gesture for the player, and the rest of its moves
			// and its end are ignored here.
			if(isInHorizontalScrollView()) { //在水平滚动区域中，不进行快进快退判断
				touchOnPlayArea = null;
				return;
			}
			// The type set here is only provisional. fastPlay recomputes it from the current
			// position on this and every later move, and sets the seek target.
			touchActionType = (motionEvent.getRawX()>touchOnPlayArea.x ? TOUCH_ACTION_FAST_REWIND : TOUCH_ACTION_FAST_FORWARD);
			fastPlay(motionEvent);
		}
		else if(Math.abs(motionEvent.getRawY()-touchOnPlayArea.y)>=DimensionUtils.dp2px(getActivity(), 8)) {
			if(isInVerticalScrollView()) { //在垂直滚动区域中，不进行音量亮度判断
				touchOnPlayArea = null;
				return;
			}
			// The side is chosen against the player's on-screen rectangle. With the player at
			// x=100 and width 600, the middle is 400, so a finger at rawX 350 adjusts brightness
			// and one at 450 adjusts volume.
			int[] position = new int[2];
			getView().getLocationOnScreen(position);
			int x = position[0];
			if(motionEvent.getRawX()<x+getView().getWidth()/2) {
				// With no hint view the type stays none, so the next move goes back through these
				// distance checks.
				touchActionType = (brightnessView==null ? TOUCH_ACTION_NONE : TOUCH_ACTION_BRIGHTNESS_CONTROL); //亮度调节
				startBrightness = -1; //重置起始亮度
			}
			else {
				touchActionType = (volumeView==null ? TOUCH_ACTION_NONE : TOUCH_ACTION_VOLUME_CONTROL); //音量调节
				startVolume = -1; //重置起始音量
			}
		}
	}
	
	/**
	 * 处理触屏结束事件
	 * @throws Exception
	 */
	private void onTouchEnd() throws Exception {
		// Only seek gestures need work on release; volume and brightness were already applied on
		// each move.
		if(touchActionType==TOUCH_ACTION_FAST_REWIND || touchActionType==TOUCH_ACTION_FAST_FORWARD) { //快退或快进
			seek(seek); //移动到新的位置
		}
		touchOnPlayArea = null;
		touchActionType = TOUCH_ACTION_NONE;
		// With the type back to none, this hides all four hint views and lets setStatus restore
		// the buffer and pause visibility that depend on it.
		showTouchActionView();
	}
	
	/**
	 * 创建视频播放控件SurfaceView，开始播放
	 * @param seek
	 * @throws Exception
	 */
	private void createPlayer(final int seek) throws Exception {
		// videoUrl is not played directly. It is posted to the data service, and the stream
		// address is read from the "url" field of the JSON reply.
		ServiceFactory.getDataService().submit(videoUrl, "post", null, new DataService.DataServiceCallback() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onJsonDownloaded(java.lang.Object, boolean)
			 */
			public void onJsonDownloaded(Object jsonObject, boolean cached) throws Exception {
				super.onJsonDownloaded(jsonObject, cached);
				final String realVideoUrl = JSONUtils.getString((JSONObject)jsonObject, "url");
				// Surface creation goes through the handler so that it runs on the thread that
				// owns this view.
				handler.post(new Runnable() {
					
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						try {
							createSurfaceView(realVideoUrl, seek);
						}
						catch (Exception e) {
							Log.e("VideoPlayer", "createPlayer", e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * 创建SurfaceView
	 * @param realVideoUrl
	 * @param seek
	 * @throws Exception
	 */
	private void createSurfaceView(final String realVideoUrl, final int seek) throws Exception {
		// The surface is built only once per player; later calls do nothing. The URL and seek
		// arguments matter only if surfaceCreated finds no MediaPlayer yet, which is why the
		// handover calls pass null and 0.
		if(videoSurface==null) {
			// A handed-over player already has the status that its caller copied, so buffering is
			// set only for a fresh start.
			if(mediaPlayer==null) {
				setStatus(PLAYER_STATUS_BUFFERING); //缓冲状态
			}
			videoSurface = new SurfaceView(getActivity()) {
				
				/* (non-Javadoc)
				 * @see android.view.SurfaceView#onMeasure(int, int)
				 */
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// Until the area has been laid out and the video size is known, default
					// measuring is used; after that the surface is fitted inside the area, keeping
					// the video's aspect ratio.
					if(videoView.getView().getWidth()==0 || mediaPlayer==null) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						return;
					}
					int videoWidth = mediaPlayer.getVideoWidth();
					if(videoWidth==0){ //视频宽度还未获取到
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						return;
					}
					int videoHeight = mediaPlayer.getVideoHeight();
					int width, height;
					// A hidden video area measures the surface as zero by zero.
					if(!videoView.isVisible()) {
						width = 0;
						height = 0;
					}
					else if(((double)videoWidth)/videoView.getView().getWidth()>=((double)videoHeight)/videoView.getView().getHeight()) {
						width = videoView.getView().getWidth();
						height = videoView.getView().getWidth() * videoHeight/videoWidth;
					}
					else{
						// For a 720x1280 video in the same 600x400 area, 1.2 is less than 3.2, so
						// the height is 400 and the width is 400*720/1280 = 225.
						height = videoView.getView().getHeight();
						width = videoView.getView().getHeight() * videoWidth/videoHeight;
					}
					setMeasuredDimension(width, height);
				}
			};
			// The MediaPlayer is built only here, once a drawing surface exists. A player that was
			// handed over, or one whose surface was made again, is only pointed at the new
			// surface.
			videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
				
				/* (non-Javadoc)
				 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
				 */
				public void surfaceCreated(SurfaceHolder holder) {
					try {
						if(mediaPlayer==null) {
							mediaPlayer = new MediaPlayer(realVideoUrl, videoSize, getAndroidClient().getMediaCachePath(), seek, videoSurface); //创建MediaPlayer对象
						}
						else{
							mediaPlayer.setSurface(videoSurface);
						}
						// The event listener is registered again every time the surface is
						// created, so media events update whichever instance now owns the surface.
						setMediaPlayerEventListener();
					}
					catch (Exception e) {
						Log.e("VideoPlayer", "createMediaPlayer", e);
					}
				}
				
				/* (non-Javadoc)
				 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
				 */
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					
				}
				
				/* (non-Javadoc)
				 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
				 */
				public void surfaceDestroyed(SurfaceHolder holder) {
					
				}
			});
			videoSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);
			// The old children of the video area are cleared, and the preview background is
			// dropped, so the preview image no longer shows around a letterboxed video.
			videoView.getView().removeAllViews();
			videoView.setInnerView(videoSurface);
			videoView.getStyleSheet().setBackgroundImage(null); //清除背景图片
			videoView.getView().addView(videoSurface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * 设置播放器事件侦听器
	 */
	private void setMediaPlayerEventListener() {
		mediaPlayer.setMediaPlayerEventListener(new MediaPlayer.MediaPlayerEventListener() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onStartPlay()
			 */
			public void onStartPlay() throws Exception {
				setStatus(PLAYER_STATUS_PLAYING);
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onCompletion()
			 */
			public void onCompletion() throws Exception {
				// End of playback is treated as pause, which shows the play buttons again;
				// pressing play then calls start on the same player.
				setStatus(PLAYER_STATUS_PAUSE); //暂停状态
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onPrepared()
			 */
			public void onPrepared() throws Exception {
				// If the user pressed stop before preparation finished, the status is no longer
				// buffering and the prepared player is not started.
				if(status==PLAYER_STATUS_BUFFERING) {
					mediaPlayer.start();
				}
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onBufferStart()
			 */
			public void onBufferStart() throws Exception {
				setStatus(PLAYER_STATUS_BUFFERING); //缓冲状态
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onBuffering(long, long)
			 */
			public void onBuffering(long bufferedSize, long speed) throws Exception {
				// The size and speed are packed into the message's two int arguments, so that
				// onBufferingUpdate runs on the handler's thread.
				handler.sendMessage(handler.obtainMessage(PLAYER_BUFFERING_UPDATE, (int)bufferedSize, (int)speed));
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.media.MediaPlayer.MediaPlayerEventListener#onError(int, int)
			 */
			public void onError(int what, int extra) throws Exception {
				getAndroidClient().showToast("播放视频时发生错误");
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		// The windowed player uses the pixel size passed to init. The fullscreen copy fills its
		// page at 100%, with absolute position and zero margins.
		super.retrieveStyleSheet();
		getStyleSheet().setWidth(fullscreenFrom==null ? ("" + playerWidth) : "100%"); //设置宽度
		getStyleSheet().setHeight(fullscreenFrom==null ? ("" + playerHeight) : "100%"); //设置高度
		if(fullscreenFrom!=null) {
			getStyleSheet().setPosition("absolute");
			getStyleSheet().setMarginLeft(0);
			getStyleSheet().setMarginTop(0);
		}
	}

	/**
	 * 子控件初始化事件
	 * @param childView
	 * @param styleSheet
	 * @throws Exception
	 */
	private void onInitChildView(View childView, StyleSheet styleSheet) throws Exception {
		// Each child is sorted first by linkName; children whose linkName matches no role are then
		// sorted by fieldName. Hint and buffer views start gone and are shown only by
		// showTouchActionView and setStatus.
		final String linkName = JSONUtils.getString(childView.getElementDefinition(), "linkName");
		if("快退".equals(linkName)) {
			styleSheet.setVisibility("gone");
			fastRewindView = childView; //保存快退提示区
		}
		else if("快进".equals(linkName)) {
			styleSheet.setVisibility("gone");
			fastForwardView = childView; //保存快进提示区
		}
		else if("音量".equals(linkName)) {
			styleSheet.setVisibility("gone");
			volumeView = childView; //保存音量提示区
		}
		else if("亮度".equals(linkName)) {
			styleSheet.setVisibility("gone");
			brightnessView = childView; //保存亮度提示区
		}
		else if("缓存进度".equals(linkName)) {
			styleSheet.setVisibility("gone");
			bufferView = childView; //保存缓冲区进度
		}
		else if("播放".equals(linkName)) {
			// Play buttons start visible and the stop buttons start gone, which matches the
			// stopped state before setStatus first runs.
			playButtons.add(childView);
		}
		else if("停止".equals(linkName)) {
			styleSheet.setVisibility("gone");
			pauseButtons.add(childView);
		}
		else if("静音".equals(linkName)) {
			muteButtons.add(childView); //记录静音按钮
			// Exactly one of the mute and unmute buttons starts visible, chosen from the device's
			// current mute state; mute keeps them swapped after that.
			if(AudioUtils.isMute(getActivity())) { //当前已经在静音状态
				styleSheet.setVisibility("gone");
			}
		}
		else if("取消静音".equals(linkName)) {
			unmuteButtons.add(childView); //记录取消静音按钮
			if(!AudioUtils.isMute(getActivity())) { //当前不是静音状态
				styleSheet.setVisibility("gone");
			}
		}
		else if("全屏".equals(linkName)) {
			// Only the button that fits the current mode is visible: enter-fullscreen on the
			// windowed player, exit on the copy.
			if(fullscreenFrom!=null) { //是全屏状态
				styleSheet.setVisibility("gone");
			}
		}
		else if("退出全屏".equals(linkName)) {
			if(fullscreenFrom==null) { //是窗口态状态
				styleSheet.setVisibility("gone");
			}
			exitFullscreenButtons.add(childView);
		}
		else if("控制栏".equals(linkName)) { //控制栏
			// With hideControls the bar is hidden and never recorded, so showControlBar never
			// shows it again. The mini bar is not recorded either.
			if(hideControls) { //隐藏控制栏
				styleSheet.setVisibility("gone");
			}
			else{
				videoPlayerControlBar = childView; //记录控制栏，在适当时候隐藏
			}
		}
		else if("迷你控制栏".equals(linkName)) { //迷你控制栏
			if(!hideControls) {
				videoPlayerMiniControlBar = childView; //记录迷你控制栏，在适当时候显示
			}
			// The mini bar is always gone at first. It appears only after the full bar's fade-out
			// ends in showControlBar.
			styleSheet.setVisibility("gone"); //初始隐藏
		}
		else{
			String fieldName = JSONUtils.getString(childView.getElementDefinition(), "fieldName");
			if("video".equals(fieldName)) { //视频播放区
				videoView = childView;
				// The video area shows the preview image stretched on black until
				// createSurfaceView clears the image and puts in the surface.
				styleSheet.setBackgroundColor(new StyleSheet.StyleMap<String, Integer>(Color.BLACK)); //黑色背景色
				styleSheet.setBackgroundImage(new StyleSheet.StyleMap<String, String>(previewImageUrl)); //背景图片
				styleSheet.setBackgroundStretch(new StyleSheet.StyleMap<String, String>("fill"));
				styleSheet.setHorizontalAlign("center");
				styleSheet.setVerticalAlign("middle");
			}
			else if("videoDuration".equals(fieldName) || "leftTime".equals(fieldName)) {
				// Both duration labels and left-time labels start with the full length in seconds;
				// for example, 125000 ms is formatted from 125. Only the left-time labels are
				// updated later.
				JSONUtils.setString(childView.getElementDefinition(), "text", DateTimeUtils.stringForTime(videoDuration/1000));
				if("leftTime".equals(fieldName)) {
					leftTimeTextViews.add((TextView)childView);
				}
			}
			else if("bufferSpeed".equals(fieldName)) {
				if(childView instanceof TextView) {
					bufferSpeedTextViews.add((TextView)childView); //记录缓冲区速度
					JSONUtils.setString(childView.getElementDefinition(), "text", "0B/s");
				}
			}
			else if("playTime".equals(fieldName)) {
				if(childView instanceof TextView) {
					playTimeTextViews.add((TextView)childView);
					// The starting text has an hours field only when the duration is at least
					// 3600000 ms, one hour.
					JSONUtils.setString(childView.getElementDefinition(), "text", videoDuration>=3600000 ? "00:00:00" : "00:00"); //设置播放时间显示格式
				}
				else if(childView instanceof Progress) {
					Progress playProgress = ((Progress)childView);
					playProgresses.add(playProgress); //记录播放进度控件
					playProgress.setProgressEventListener(new Progress.ProgressEventListener() {
						
						/* (non-Javadoc)
						 * @see com.ralnoza.androidclient.view.Progress.ProgressEventListener#onSeek(float)
						 */
						public void onSeek(float progress) throws Exception {
							// The progress percentage becomes milliseconds; 50 on a 200000 ms
							// video seeks to 100000.
							seek((int)(videoDuration * progress / 100));
						}
					});
				}
			}
		}
		// Wrapping the list and the name in commas tests for whole entries only, so a name that is
		// only part of an entry does not match.
		if(",播放,停止,全屏,退出全屏,静音,取消静音,".indexOf(("," + linkName + ","))!=-1) { //播放,停止,全屏,退出全屏,静音,取消静音
			childView.setTouchEventListener(new Activity.TouchEventListener(null) {
				
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.Activity.TouchEventListener#onClick(android.view.MotionEvent)
				 */
				public boolean onClick(MotionEvent motionEvent) throws Exception {
					super.onClick(motionEvent);
					// Each control click restarts the 2000 ms countdown to hiding the bar.
					handler.sendEmptyMessageDelayed(PLAYER_HIDE_CONTROL_BAR, 2000);
					if("播放".equals(linkName)) {
						if(mediaPlayer==null) { //视频还没有开始播放，开始播放
							createPlayer(0);
						}
						else{ //开始播放
							mediaPlayer.start();
						}
					}
					else if("停止".equals(linkName)) {
						mediaPlayer.pause(); //暂停播放
						setStatus(PLAYER_STATUS_PAUSE);
					}
					else if("全屏".equals(linkName)) {
						fullscreen();
					}
					else if("退出全屏".equals(linkName)) {
						exitFullscreen();
					}
					else if("静音".equals(linkName)) {
						mute(true);
					}
					else if("取消静音".equals(linkName)) {
						mute(false);
					}
					return true;
				}
			});
		}
	}

	/**
	 * 进度拖动
	 * @param seek
	 * @throws Exception
	 */
	private void seek(int seek) throws Exception {
		// Seeking before any player exists starts playback at that position; the value goes
		// through createPlayer to the MediaPlayer constructor.
		if(mediaPlayer==null) { //视频还没有开始播放
			createPlayer(seek); //开始播放
		}
		else { //移动到新的位置进行播放
			mediaPlayer.seek(seek); //移动到指定的播放位置
		}
	}

	/**
	 * 显示触屏动作视图
	 */
	private void showTouchActionView() {
		// Only the hint view for the current gesture type is shown. The setStatus call at the end
		// then reapplies the pause and buffer visibility, which also depends on the gesture type.
		if(fastRewindView!=null) {
			fastRewindView.setVisibility(touchActionType==TOUCH_ACTION_FAST_REWIND ? android.view.View.VISIBLE : android.view.View.GONE);
		}
		if(fastForwardView!=null) {
			fastForwardView.setVisibility(touchActionType==TOUCH_ACTION_FAST_FORWARD ? android.view.View.VISIBLE : android.view.View.GONE);
		}
		if(volumeView!=null) {
			volumeView.setVisibility(touchActionType==TOUCH_ACTION_VOLUME_CONTROL ? android.view.View.VISIBLE : android.view.View.GONE);
		}
		if(brightnessView!=null) {
			brightnessView.setVisibility(touchActionType==TOUCH_ACTION_BRIGHTNESS_CONTROL ? android.view.View.VISIBLE : android.view.View.GONE);
		}
		setStatus(status); //刷新显示与隐藏状态
	}
	
	/**
	 * 快进、快退
	 * @param motionEvent
	 */
	private void fastPlay(MotionEvent motionEvent) {
		// The direction is taken again on every move from where the finger is now against where it
		// started: left of the start rewinds, at or right of it moves forward.
		touchActionType = (motionEvent.getRawX()<touchOnPlayArea.x ? TOUCH_ACTION_FAST_REWIND : TOUCH_ACTION_FAST_FORWARD);
		showTouchActionView(); //刷新显示与隐藏状态
		fastForwardView.setVisibility(motionEvent.getRawX()>=touchOnPlayArea.x ? android.view.View.VISIBLE : android.view.View.GONE);
		fastRewindView.setVisibility(motionEvent.getRawX()<touchOnPlayArea.x ? android.view.View.VISIBLE : android.view.View.GONE);
		// The full width of the player stands for up to 2 minutes, limited by the time left or
		// already played. At width 1000 px, position 60000 and duration 600000, dragging 250 px
		// right gives 60000 + 120000*250/1000 = 90000, and dragging 500 px left gives 60000 -
		// 60000*500/1000 = 30000.
		int currentPosition = mediaPlayer.getCurrentPosition();
		//计算快进或快退时间间隔，整个播放器宽度最多表示2分钟
		int value = (motionEvent.getRawX()>=touchOnPlayArea.x ? Math.min(120000, videoDuration - currentPosition) : Math.max(-120000, -currentPosition)); 
		seek = currentPosition + (int)(value * Math.abs(motionEvent.getRawX()-touchOnPlayArea.x) / getView().getWidth());
		// The clamp keeps the target inside the video whatever the drag distance.
		seek = Math.min(videoDuration, Math.max(0, seek));
		(motionEvent.getRawX()>=touchOnPlayArea.x ? fastForwardView : fastRewindView).traversalChildView(new TraversalViewCallback() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.TraversalViewCallback#processView(com.ralnoza.androidclient.view.View)
			 */
			public boolean processView(View view) throws Exception {
				// In the visible hint view, the child with fieldName "seek" shows the target: a
				// text child gets it as seconds, and a progress child gets it as a percentage of
				// the duration.
				if("seek".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) { //找到快进快退位置显示控件
					if(view instanceof TextView) {
						((TextView)view).setText(DateTimeUtils.stringForTime(seek / 1000));
					}
					else if(view instanceof Progress) {
						((Progress)view).setProgress(((float)100 * seek) / videoDuration);
					}
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * 调节音量
	 * @param motionEvent
	 */
	private void setVolume(MotionEvent motionEvent) {
		showTouchActionView(); //刷新显示与隐藏状态
		// The starting volume is read only on the first move of a gesture, and every later move is
		// measured from the original touch point, not added to the last value.
		if(startVolume==-1) { //重置起始音量
			startVolume = AudioUtils.getVolume(getActivity());
		}
		// Dragging up raises the volume, and the full player height stands for a change of 2. With
		// height 400, a start of 0.3 and a drag of 100 px up, the request is 0.3 + 0.25*2 = 0.8.
		// The labels show the value that AudioUtils returns.
		final float volume = AudioUtils.setVolume(getActivity(), startVolume + ((float)(touchOnPlayArea.y - motionEvent.getRawY()) / getView().getHeight()) * 2);
		volumeView.traversalChildView(new TraversalViewCallback() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.TraversalViewCallback#processView(com.ralnoza.androidclient.view.View)
			 */
			public boolean processView(View view) throws Exception {
				if("volume".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) {
					if(view instanceof TextView) { //找到音量显示控件
						((TextView)view).setText((Math.round(volume * 100)) + "%");
					}
					else if(view instanceof Progress) {
						((Progress)view).setProgress(volume * 100);
					}
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * 调节亮度
	 * @param motionEvent
	 */
	private void setBrightness(MotionEvent motionEvent) {
		showTouchActionView(); //刷新显示与隐藏状态
		if(startBrightness==-1) { //重置起始亮度
			startBrightness = BrightnessUtils.getScreenBrightness(getActivity());
		}
		// Same scale as the volume gesture, clamped here to between 0 and 1 before it is applied
		// to the screen.
		final float brightness = Math.min(1, Math.max(0, startBrightness + ((float)(touchOnPlayArea.y - motionEvent.getRawY()) / getView().getHeight()) * 2));
		BrightnessUtils.setBrightness(getActivity(), brightness);
		brightnessView.traversalChildView(new TraversalViewCallback() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.TraversalViewCallback#processView(com.ralnoza.androidclient.view.View)
			 */
			public boolean processView(View view) throws Exception {
				if("brightness".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) {
					if(view instanceof TextView) { //找到亮度显示控件
						((TextView)view).setText((Math.round(brightness * 100)) + "%");
					}
					else if(view instanceof Progress) {
						((Progress)view).setProgress(brightness * 100);
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 全屏
	 * @throws Exception
	 */
	private void fullscreen() throws Exception {
		// Players wider than tall ask for landscape and all others for portrait.
		getActivity().fullscreen(playerWidth>playerHeight ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The copy is added to the nearest enclosing PageView. The page's other children are made
		// INVISIBLE, not gone, so the page keeps its layout under the copy.
		final PageView pageView = (PageView)findParentView(PageView.class, false);
		// INVISIBLE keeps page layout while hiding it under the fullscreen copy.
		pageView.setChildViewsVisibility(android.view.View.INVISIBLE); //隐藏页面内的所有控件
		// The copy gets a null definition because its init loads the player definition itself, and
		// autoStart is false because an existing player is handed over below.
		final VideoPlayer videoPlayer = new VideoPlayer(getActivity(), null, pageView);
		videoPlayer.fullscreenFrom = this;
		videoPlayer.init(videoUrl, previewImageUrl, null, videoDuration, videoSize, playerWidth, playerHeight, false, hideControls);
		// The MediaPlayer is detached from this surface and shared with the copy, along with the
		// current status. The copy then builds its own surface, and its surfaceCreated reattaches
		// the player.
		if(mediaPlayer!=null) {
			mediaPlayer.setSurface(null);
			videoPlayer.mediaPlayer = mediaPlayer;
			videoPlayer.setStatus(status);
			videoPlayer.createSurfaceView(null, 0);
		}
		// The back key ends fullscreen through the copy. The listener is stored on this windowed
		// player so that the copy can remove it via fullscreenFrom.
		keyEventListener = new Activity.KeyEventListener() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.KeyEventListener#onKeyDown(int, android.view.KeyEvent)
			 */
			public boolean onKeyDown(int keyCode, KeyEvent event) throws Exception {
				if(keyCode==KeyEvent.KEYCODE_BACK) { //回退键
					videoPlayer.exitFullscreen();
					return true;
				}
				return false;
			}
		};
		getActivity().addKeyEventListener(keyEventListener);
	}
	
	/**
	 * 退出全屏
	 * @throws Exception
	 */
	private void exitFullscreen() throws Exception {
		// This runs on the fullscreen copy, from its exit button or the back key. It undoes
		// fullscreen: it restores the page, hands the player back, removes the copy and drops the
		// back-key listener.
		getActivity().exitFullscreen();
		((PageView)findParentView(PageView.class, false)).setChildViewsVisibility(android.view.View.VISIBLE); //显示页面内的控件
		if(mediaPlayer!=null) {
			mediaPlayer.setSurface(null);
			fullscreenFrom.mediaPlayer = mediaPlayer;
			fullscreenFrom.setStatus(status);
			// If playback began in fullscreen, the windowed player never had a surface, so one is
			// built now; otherwise the player is pointed straight at the existing one.
			if(fullscreenFrom.videoSurface==null) {
				fullscreenFrom.createSurfaceView(null, 0);
			}
			else{
				mediaPlayer.setSurface(fullscreenFrom.videoSurface);
			}
			// Registering again routes media events back to the windowed player instead of the
			// copy that is about to be removed.
			fullscreenFrom.setMediaPlayerEventListener();
		}
		// The copy removes its own view from the page, which was its parent in fullscreen.
		getParentView().getView().removeView(getView());
		getActivity().removeKeyEventListener(fullscreenFrom.keyEventListener);
		fullscreenFrom.keyEventListener = null;
	}
	
	/**
	 * 设置是否静音
	 * @param mute
	 * @throws Exception
	 */
	private void mute(boolean mute) throws Exception {
		// The device mute is changed first, then the two button lists are swapped so that only the
		// one that reverses the new state is shown.
		AudioUtils.mute(getActivity(), mute);
		showButton(muteButtons, !mute); //设置静音按钮显示与隐藏状态
		showButton(unmuteButtons, mute); //设置取消静音按钮显示与隐藏状态
	}
	
	/**
	 * 设置播放状态
	 * @param status
	 */
	private void setStatus(int status) {
		// Central refresh after any status change. Stop and pause cancel a pending hide through
		// showControlBar. Pause buttons inside the control bar show during playing or buffering;
		// those outside it show only while playing with no gesture under way.
		this.status = status;
		if(status==PLAYER_STATUS_STOP || status==PLAYER_STATUS_PAUSE) {
			showControlBar(true);
		}
		showButton(playButtons, status==PLAYER_STATUS_STOP || status==PLAYER_STATUS_PAUSE); //设置播放按钮显示与隐藏状态
		for(View pauseButton : pauseButtons) { //设置暂停按钮显示与隐藏状态
			if(videoPlayerControlBar!=null && videoPlayerControlBar.containChildView(pauseButton)) {
				pauseButton.setVisibility(status==PLAYER_STATUS_PLAYING || status==PLAYER_STATUS_BUFFERING ? android.view.View.VISIBLE : android.view.View.GONE);
			}
			else{
				pauseButton.setVisibility(touchActionType==TOUCH_ACTION_NONE && status==PLAYER_STATUS_PLAYING ? android.view.View.VISIBLE : android.view.View.GONE);
			}
		}
		// Progress polling runs only while playing. Each entry into playing starts the 500 ms loop
		// and restarts the 2 second hide timer.
		if(status!=PLAYER_STATUS_PLAYING) {
			handler.removeMessages(PLAYER_SET_PROGRESS);
		}
		else{
			handler.sendEmptyMessage(PLAYER_SET_PROGRESS);
			handler.removeMessages(PLAYER_HIDE_CONTROL_BAR); //停止隐藏控制栏
			handler.sendEmptyMessageDelayed(PLAYER_HIDE_CONTROL_BAR, 2000); //2秒后开始隐藏控制栏
		}
		if(bufferView!=null) { //缓冲区进度显示与隐藏
			// The buffer indicator is hidden during a gesture, so it does not overlap the seek,
			// volume or brightness hints.
			bufferView.setVisibility(touchActionType==TOUCH_ACTION_NONE && status==PLAYER_STATUS_BUFFERING ? android.view.View.VISIBLE : android.view.View.GONE);
			if(status==PLAYER_STATUS_BUFFERING) {
				bufferView.traversalChildView(new TraversalViewCallback() {
					
					/* (non-Javadoc)
					 * @see com.ralnoza.androidclient.view.View.TraversalViewCallback#processView(com.ralnoza.androidclient.view.View)
					 */
					public boolean processView(View view) throws Exception {
						// Inside the buffer view, a progress child with fieldName "bufferSpeed"
						// gets startScroll when buffering begins.
						if("bufferSpeed".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) { //找到缓冲速度显示控件
							if(view instanceof Progress) {
								((Progress)view).startScroll();
							}
							return true;
						}
						return false;
					}
				});
			}
		}
	}
	
	/**
	 * 设置子控件列表显示与隐藏状态
	 * @param buttons
	 * @param show
	 */
	private void showButton(List<View> buttons, boolean show) {
		for(View button : buttons) {
			button.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
		}
	}
	
	/**
	 * 更新播放进度
	 */
	private void onProgress() {
		// Positions are turned into a percentage and rounded seconds. At 45000 of 180000 ms the
		// bars show 25, the play time is formatted from 45 and the left time from 135; the left
		// time never goes below zero.
		if(mediaPlayer==null || !mediaPlayer.isPlaying()) { //视频没有在播放
			return;
		}
		int currentPosition = mediaPlayer.getCurrentPosition(); //获取播放器当前播放位置
		for(Progress playProgress : playProgresses) {
			playProgress.setProgress(((float)100 * currentPosition)/videoDuration);
		}
		String playTime = DateTimeUtils.stringForTime(Math.round((float)currentPosition/1000));
		for(TextView playTimeTextView : playTimeTextViews) {
			playTimeTextView.setText(playTime);
		}
		String leftTime = DateTimeUtils.stringForTime(Math.max(0, Math.round((float)(videoDuration - currentPosition)/1000)));
		for(TextView leftTimeTextView : leftTimeTextViews) {
			leftTimeTextView.setText(leftTime);
		}
	}
	
	/**
	 * 显示、隐藏控制栏
	 * @param show
	 */
	private void showControlBar(boolean show) {
		// Showing always cancels a pending hide. When not playing, the method stops there and
		// changes no visibility.
		if(show) {
			handler.removeMessages(PLAYER_HIDE_CONTROL_BAR); //停止隐藏控制栏
		}
		if(status!=PLAYER_STATUS_PLAYING) {
			return;
		}
		List<View> views = new ArrayList<View>(); //需要显示、隐藏的控件列表
		if(videoPlayerControlBar!=null) {
			views.add(videoPlayerControlBar);
		}
		if(pauseButtons!=null) {
			views.addAll(pauseButtons);
		}
		if(exitFullscreenButtons!=null) {
			views.addAll(exitFullscreenButtons);
		}
		for(final View view : views) { //逐个进行处理
			// Children of the control bar are skipped because they fade together with the bar.
			if(view!=videoPlayerControlBar && videoPlayerControlBar!=null && videoPlayerControlBar.containChildView(view)) {
				continue; //在控制栏中的控件跳过
			}
			if(show) {
				// Showing swaps the mini bar out for the full bar before the fade-in starts.
				if(view==videoPlayerControlBar) { //控制栏
					videoPlayerMiniControlBar.setVisibility(android.view.View.GONE);
					videoPlayerControlBar.setVisibility(android.view.View.VISIBLE);
				}
				else if(pauseButtons.contains(view)) {
					view.setVisibility(touchActionType==TOUCH_ACTION_NONE && status==PLAYER_STATUS_PLAYING ? android.view.View.VISIBLE : android.view.View.GONE);
				}
				else if(exitFullscreenButtons.contains(view)) {
					view.setVisibility(fullscreenFrom!=null ? android.view.View.VISIBLE : android.view.View.GONE);
				}
			}
			// Views fade in over 100 ms and out over 500 ms. Only at the end of a fade-out is the
			// view set gone and, for the bar, the mini bar shown.
			AnimatorUtils.alpha(view.getView(), show ? 1 : 0, show ? 100 : 500, show ? null : new AnimatorUtils.AnimatorListener() {
	
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.util.AnimatorUtils.AnimatorListener#onAnimationEnd(android.animation.Animator)
				 */
				public void onAnimationEnd(Animator animator) {
					view.setVisibility(android.view.View.GONE);
					if(view==videoPlayerControlBar && videoPlayerMiniControlBar!=null) {
						videoPlayerMiniControlBar.setVisibility(android.view.View.VISIBLE);
					}
				}
			});
		}
	}
	
	/**
	 * 更新缓冲区进度
	 * @param bufferedSize
	 * @param speed
	 */
	private void onBufferingUpdate(int bufferedSize, int speed) {
		// The buffered share is bytes over the size passed to init, times 100; 5 MB of a 20 MB
		// video gives 25.
		for(Progress playProgress : playProgresses) {
			try {
				playProgress.setSecondaryProgress(((float)bufferedSize)/videoSize * 100);
			}
			catch (Exception e) {
				
			}
		}
		for(TextView bufferSpeedTextView : bufferSpeedTextViews) {
			// Speed is in bytes per second, formatted by StringUtils with "/s" added.
			bufferSpeedTextView.setText(StringUtils.getFileSize(speed) + "/s");
		}
	}
	
	/**
	 * Runs all timed view updates on the thread that built the player. Every message is dropped
	 * while the player is not visible; a dropped progress tick is not rescheduled until setStatus
	 * sends one again.
	 */
	private class EventHandler extends Handler {

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		public void handleMessage(Message msg) {
			if(!isVisible()) { //控件不可见
				return;
			}
			if(msg.what==PLAYER_HIDE_CONTROL_BAR) { //隐藏控制栏
				showControlBar(false); //隐藏控制栏
			}
			else if(msg.what==PLAYER_SET_PROGRESS) { //设置播放进度
				onProgress();
				// Each tick schedules the next one 500 ms later, and the loop ends when setStatus
				// removes pending ticks on leaving the playing state.
				sendMessageDelayed(obtainMessage(PLAYER_SET_PROGRESS), 500); //500毫秒后继续设置播放进度
			}
			else if(msg.what==PLAYER_BUFFERING_UPDATE) { //缓冲区进度更新
				onBufferingUpdate(msg.arg1, msg.arg2);
			}
		}
	}
}
