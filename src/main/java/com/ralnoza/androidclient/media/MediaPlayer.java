/*
 * Plays a remote media file through android.media.MediaPlayer by feeding it from a custom
 * MediaDataSource that downloads byte ranges on demand into temporary cache files. When the
 * platform player asks for bytes at some position, readMediaData either finds a MediaRequest whose
 * range already covers that position or creates a new ranged download through the data service.
 * Readers wait on the request's monitor until the download callback writes data and calls
 * notifyAll. The constructor wires the player's listeners and calls loadMedia, which prepares
 * asynchronously; a pending seek is applied once preparation finishes. An error more than five
 * seconds after the previous one reloads the media from the current position instead of being
 * reported.
 */
package com.ralnoza.androidclient.media;

import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceView;

import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * VideoPlayer
 *
 */
@SuppressWarnings("unused")
public class MediaPlayer {
	private String mediaURL; //媒体URL
	private long mediaSize; //媒体大小
	private String cachePath; //缓存路径
	/**
	 * A value of -1 or 0 means no seek is pending. A positive value is applied in onPrepared and
	 * reset to -1 in onSeekComplete, and seek() only acts while no seek is pending.
	 */
	private int seek = -1; //要跳转到的位置
	/**
	 * This time is kept in milliseconds and starts at 0, so the first error always qualifies for a
	 * reload.
	 */
	private long lastError; //最后一次错误时间
	private SurfaceView surface;
	private android.media.MediaPlayer player;
	private MediaDataSource mediaDataSource;
	private MediaPlayerEventListener mediaPlayerEventListener;
	private HttpUtils.Speedometer speedometer;
	
	/**
	 * The listener's methods all do nothing, so a subclass overrides only the events it needs.
	 * Exceptions thrown from onError are ignored; those from the other callbacks are logged.
	 */
	public static class MediaPlayerEventListener {
		public void onStartPlay() throws Exception {
			//开始播放
		}
		
		public void onCompletion() throws Exception {
			//播放完成
		}
		
		public void onPrepared() throws Exception {
			//可以开始播放
		}
		
		public void onBufferStart() throws Exception {
			//开始缓冲
		}
		
		public void onBuffering(long bufferedSize, long speed) throws Exception {
			//缓冲中（已缓冲大小，下载速度）
		}
		
		public void onError(int what, int extra) throws Exception {
			//发生错误
		}
	}
	
	/**
	 * The request list stays sorted by startPosition, because readMediaData inserts at the sorted
	 * index and trims the previous request's endPosition so that ranges do not overlap.
	 */
	private class MediaDataSource extends android.media.MediaDataSource {
		private List<MediaRequest> mediaRequests = new ArrayList<MediaRequest>();
		
		/* (non-Javadoc)
		 * @see android.media.MediaDataSource#getSize()
		 */
		@Override
		public long getSize() throws IOException {
			// This is the size given to the constructor, so the platform player trusts the
			// caller's value for the media length.
			return mediaSize;
		}

		/* (non-Javadoc)
		 * @see android.media.MediaDataSource#readAt(long, byte[], int, int)
		 */
		@Override
		public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
			try {
				return readMediaData(mediaRequests, position, buffer, offset, size);
			} catch (Exception e) {
				// Failures are wrapped so that readAt reports them through the IOException the
				// interface declares.
				throw new IOException(e);
			}
		}

		/* (non-Javadoc)
		 * @see android.media.MediaDataSource#close()
		 */
		@Override
		public void close() throws IOException {
			Log.i("MediaPlayer", "close media, url is " + mediaURL);
			// Destroying each request marks it canceled, so its download callback stops, and
			// deletes its temporary file; the list is left empty.
			for(Iterator<MediaRequest> iterator = mediaRequests.iterator(); iterator.hasNext();) {
				MediaRequest mediaRequest = iterator.next();
				mediaRequest.destroy();
				iterator.remove();
			}
		}
		
		/**
		 * 获取已经缓冲的大小
		 * @return
		 */
		public long getBufferedSize() {
			long bufferedSize = 0;
			for(Iterator<MediaRequest> iterator = mediaRequests.iterator(); iterator.hasNext();) {
				MediaRequest mediaRequest = iterator.next();
				// The downloaded bytes of all requests are summed even when they are far apart;
				// for example, 100 KB plus 300 KB gives 400 KB.
				bufferedSize += mediaRequest.mediaFileLength;
			}
			return bufferedSize;
		}
	}
	
	/**
	 * 媒体请求
	 *
	 */
	private class MediaRequest {
		/**
		 * A request covers media bytes [startPosition, endPosition). The end can later be lowered
		 * by readMediaData when a new request starts inside this range.
		 */
		private long startPosition; //开始位置
		private long endPosition; //结束位置
		private RandomAccessFile mediaFile; //媒体缓冲文件
		private String mediaFilePath; //媒体缓冲文件路径
		/**
		 * Bytes are appended in order, so file offset 0 always matches startPosition in the media.
		 */
		private int mediaFileLength = 0; //媒体缓冲文件长度
		private boolean canceled = false; //是否已经取消
		
		/**
		 * 媒体请求
		 * @param startPosition
		 * @param endPosition
		 */
		public MediaRequest(long startPosition, long endPosition) {
			super();
			try {
				this.startPosition = startPosition;
				this.endPosition = endPosition;
				// The path is cachePath joined directly to an MD5 of the time and a random number,
				// so cachePath must end with a separator.
				this.mediaFilePath = cachePath + Md5Utils.md5Encrypt(System.currentTimeMillis() + "," + new Random().nextInt(10000));
				this.mediaFile = new RandomAccessFile(this.mediaFilePath, "rw");
				// The download starts only after the file is open, because its callback writes
				// into mediaFile.
				openRequest();
			}
			catch(Exception e) {
				Log.e("MediaRequest", "createMediaRequest", e);
			}
		}
		
		/**
		 * 释放资源
		 */
		public void destroy() {
			// Holding the same monitor as the download callback keeps cancel, close and delete
			// from interleaving with a write.
			synchronized(this) {
				try {
					canceled = true;
					mediaFile.close();
					new File(mediaFilePath).delete();
				}
				catch(Exception e) {
					Log.e("MediaRequest", "destory", e);
				}
			}
		}
		
		/**
		 * 判断是否命中
		 * @param position
		 * @return
		 */
		public boolean isHit(long position) {
			// A position hits if it lies within the downloaded bytes plus a 512 KB look-ahead
			// while the download is active, capped at endPosition. For example, start 0 and length
			// 100000 give hits below 624288; once canceled, only downloaded bytes count.
			return position>=startPosition && position<Math.min(endPosition, startPosition+mediaFileLength+(canceled ? 0 : 512*1024));
		}
		
		/**
		 * 读取数据
		 * @param position
		 * @param buffer
		 * @param offset
		 * @param size
		 * @return
		 */
		public int readData(long position, byte[] buffer, int offset, int size) throws IOException {
			// The caller must hold this object's monitor. Each wait of up to 5 seconds releases it
			// so the callback can write and notify. After the tenth attempt, or at the end of the
			// media, the result is returned as is, which may be -1.
			for(int i=0; i<10 && position<mediaSize; i++) {
				int readSize = fillData(position, buffer, offset, size);
				if(readSize!=-1 || i==10-1) return readSize;
				try {
					wait(5 * 1000);
				}
				catch(InterruptedException e) {
					//continue
				}
			}
			return -1;
		}
		
		/**
		 * 填充数据
		 * @param position
		 * @param buffer
		 * @param offset
		 * @param size
		 * @return
		 */
		private int fillData(long position, byte[] buffer, int offset, int size) throws IOException {
			// The cast to int limits offsets within one request's file to the int range. A result
			// of -1 means that position has not been downloaded yet.
			int mediaFilePosition = (int)(position - startPosition);
			if(mediaFilePosition>=mediaFileLength) return -1;
			int readSize = Math.min(size, mediaFileLength - mediaFilePosition);
			mediaFile.seek(mediaFilePosition);
			return mediaFile.read(buffer, offset, readSize);
		}
		
		/**
		 * 打开请求
		 */
		private void openRequest() {
			Log.i("MediaPlayer", "open a media request, url is " + mediaURL + ", start position is " + startPosition);
			// The end is endPosition - 1 because HTTP byte ranges are inclusive.
			ServiceFactory.getDataService().openRequest(mediaURL, false, true, true, false, startPosition, (endPosition - 1), new DataService.DataServiceCallback() {
				@Override
				public boolean onResponsing(HttpUtils.HttpResponse httpResponse, byte[] data, int dataBufferEndPosition, int totalFileLength, int downloaded, int downloadSpeed) throws Exception {
					synchronized(MediaRequest.this) {
						if(super.onResponsing(httpResponse, data, dataBufferEndPosition, totalFileLength, downloaded, downloadSpeed)) {
							if(canceled) return false;
							// The write is clamped to what remains of the range. For example, a
							// range of 1000 with 900 already stored and a 300-byte packet writes
							// only 100; this also drops bytes beyond an endPosition that has since
							// been lowered.
							int writeSize = Math.min(dataBufferEndPosition, (int)(endPosition - startPosition - mediaFileLength)); //最后一个数据包的大小可能会超过总长度
							mediaFile.seek(mediaFileLength); //定位到文件尾
							mediaFile.write(data, 0, writeSize);
							mediaFileLength += writeSize;
							MediaRequest.this.notifyAll(); //通知等待的线程
							if(mediaPlayerEventListener!=null) {
								try {
									mediaPlayerEventListener.onBuffering(mediaDataSource.getBufferedSize(), speedometer.increase(writeSize));
								}
								catch(Exception e) {
									Log.e("MediaPlayer", "onBuffering", e);
								}
							}
							// Returning false ends the download once the range is complete;
							// otherwise true lets it continue.
							return !(canceled = ((startPosition + mediaFileLength)>=endPosition)); //如果播放下载了最终长度，取消请求
						}
						return false;
					}
				}
			});
		}
	}
	
	/**
	 * VideoPlayer
	 * @param mediaURL
	 * @param mediaSize
	 * @param cachePath
	 * @param seek
	 * @param surface
	 */
	public MediaPlayer(String mediaURL, long mediaSize, String cachePath, int seek, SurfaceView surface) {
		super();
		this.mediaURL = mediaURL;
		this.mediaSize = mediaSize;
		this.cachePath = cachePath;
		this. seek = seek;
		this.surface = surface;
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		// Overriding start makes onStartPlay fire after every start call on the player.
		player = new android.media.MediaPlayer() {
			/**
			 * 开始播放时通知监听器
			 */
			@Override
			public void start() throws IllegalStateException {
				super.start();
				if(mediaPlayerEventListener!=null) {
					try {
						mediaPlayerEventListener.onStartPlay();
					}
					catch(Exception e) {
						Log.e("MediaPlayer", "onStartPlay", e);
					}
				}
			}
		};
		player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
				surface.getHolder().setFixedSize(mp.getVideoWidth(), mp.getVideoHeight());
			}
		});
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				surface.getHolder().setFixedSize(mp.getVideoWidth(), mp.getVideoHeight());
				// With a seek pending, onPrepared is reported only after onSeekComplete, so
				// listeners hear of readiness at the target position.
				if(seek>0) {
					player.seekTo(seek);
				}
				else {
					if(mediaPlayerEventListener!=null) {
						try {
							mediaPlayerEventListener.onPrepared();
						}
						catch(Exception e) {
							Log.e("MediaPlayer", "onPrepared", e);
						}
					}
				}
			}
		});
		player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(android.media.MediaPlayer mp) {
				// Clearing the pending seek lets seek() accept new requests again.
				seek = -1;
				if(mediaPlayerEventListener!=null) {
					try {
						mediaPlayerEventListener.onPrepared();
					}
					catch(Exception e) {
						Log.e("MediaPlayer", "onPrepared", e);
					}
				}
			}
		});
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				Log.i("MediaPlayer", "MediaPlayerError:" + what + "," + extra);
				try {
					// After more than five seconds of normal playback, the current position is
					// saved as the pending seek and the media is reloaded, so onPrepared resumes
					// there. A repeat error within five seconds, or one at position 0, falls
					// through to the listener.
					if(System.currentTimeMillis() - lastError > 5000) { //5秒前播放正常，重新播放
						seek = mp.getCurrentPosition();
						if(seek>0) {
							loadMedia();
							lastError = System.currentTimeMillis();
							return true;
						}
					}
					if(mediaPlayerEventListener!=null) mediaPlayerEventListener.onError(what, extra);
				} catch (Exception e) {
					//ignore
				}
				lastError = System.currentTimeMillis();
				// Returning true tells the platform the error was handled, so OnCompletion is not
				// called for it.
				return true;
			}
		});
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				if(mediaPlayerEventListener!=null) {
					try {
						mediaPlayerEventListener.onCompletion();
					}
					catch(Exception e) {
						Log.e("MediaPlayer", "onCompletion", e);
					}
				}
			}
		});
		player.setDisplay(surface.getHolder());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    player.setScreenOnWhilePlaying(true);
	    if(mediaPlayerEventListener!=null) {
			try {
				mediaPlayerEventListener.onBufferStart();
			}
			catch(Exception e) {
				Log.e("MediaPlayer", "onCompletion", e);
			}
		}
	    loadMedia();
	}

	/**
	 * 释放资源
	 */
	public void release() {
		try {
			player.release();
		}
		catch(Exception e) {
			Log.e("MediaPlayer", "release", e);
		}
	}
	
	/**
	 * 开始
	 */
	public void start() {
		player.start();
	}
	
	/**
	 * 暂停
	 */
	public void pause() {
		// The pause happens only while playing, so pause is not called while the player is
		// unprepared or finished.
		if(player.isPlaying()) {
			player.pause();
		}
	}
	
	/**
	 * 快进快退
	 * @param seek
	 */
	public void seek(int seek) throws Exception {
		// The request is ignored while an earlier seek is pending. stop followed by prepareAsync
		// re-prepares the same data source, so cached ranges survive and onPrepared applies the
		// new position.
		if(this.seek<=0) {
			if(mediaPlayerEventListener!=null) {
				try {
					mediaPlayerEventListener.onBufferStart();
				}
				catch(Exception e) {
					Log.e("MediaPlayer", "onCompletion", e);
				}
			}
			this.seek = seek;
			player.stop();
			player.prepareAsync();
		}
	}
	
	/**
	 * 是否正在播放
	 * @return
	 */
	public boolean isPlaying() {
		try {
			return player.isPlaying();
		}
		catch(Exception e) {
			Log.e("MediaPlayer", "isPlaying", e);
		}
		return false;
	}
	
	/**
	 * 获取当前已经播放的位置
	 * @return
	 */
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}
	
	/**
	 * 获取视频宽度
	 * @return
	 */
	public int getVideoWidth() {
		try {
			return player!=null ? player.getVideoWidth() : 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * 获取视频高度
	 * @return
	 */
	public int getVideoHeight() {
		try {
			return player!=null ? player.getVideoHeight() : 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * 设置surface
	 * @param surface
	 */
	public void setSurface(SurfaceView surface) {
		this.surface = surface;
		if(player!=null) {
			// Passing null detaches the display from the player.
			player.setDisplay(surface==null ? null : surface.getHolder());
			if(surface!=null) {
				surface.getHolder().setFixedSize(player.getVideoWidth(), player.getVideoHeight());
			}
		}
	}
	
	/**
	 * 加载媒体
	 */
	private void loadMedia() {
		// The reset returns the player to idle so setDataSource can be called again. The data
		// source is reused across reloads to keep downloaded ranges, while the speedometer starts
		// fresh.
		player.reset();
		if(mediaDataSource==null) {
			mediaDataSource = new MediaDataSource();
		}
		speedometer = new HttpUtils.Speedometer();
		player.setDataSource(mediaDataSource);
		player.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING); //等比缩放,充满
		player.prepareAsync();
	}
	
	/**
	 * 读取媒体数据
	 * @param mediaRequests
	 * @param position
	 * @param buffer
	 * @param offset
	 * @param size
	 * @return
	 */
	private int readMediaData(List<MediaRequest> mediaRequests, long position, byte[] buffer, int offset, int size) throws Exception {
		// Requests that end at or before the position are skipped, and the scan stops at the first
		// request that starts after it. Reaching the code below the loop means no request can
		// serve the read now.
		if(position >= mediaSize) { //已到末尾, 不再请求
			return -1;
		}
		int i = 0;
		for(; i<mediaRequests.size(); i++) {
			MediaRequest mediaRequest = mediaRequests.get(i);
			if(mediaRequest.startPosition > position) {
				break;
			}
			if(position >= mediaRequest.endPosition) continue;
			synchronized(mediaRequest) {
				if(mediaRequest.isHit(position)) {
					return mediaRequest.readData(position, buffer, offset, size);
				}
			}
		}
		//当前没有临近的缓冲区，创建新的请求，填充缓冲区
		if(i>=1) {
			// The previous request is cut off at this position, so its callback stops there and a
			// new request fills the gap. For example, with [0, mediaSize) holding 1 MB, a read at
			// 5 MB trims it to [0, 5 MB) and inserts [5 MB, mediaSize).
			MediaRequest previousMediaRequest = mediaRequests.get(i-1);
			previousMediaRequest.endPosition = position;
		}
		MediaRequest mediaRequest = new MediaRequest(position, (i<mediaRequests.size() ? mediaRequests.get(i).startPosition : mediaSize));
		mediaRequests.add(i, mediaRequest);
		// readData waits on this monitor, so the lock must be held around the call.
		synchronized(mediaRequest) {
			return mediaRequest.readData(position, buffer, offset, size);
		}
	}

	/**
	 * @param mediaPlayerEventListener the mediaPlayerEventListener to set
	 */
	public void setMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener) {
		this.mediaPlayerEventListener = mediaPlayerEventListener;
	}
}
