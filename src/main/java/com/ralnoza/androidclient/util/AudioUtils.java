/*
 * Static helpers that read and change the mute state and volume of the music stream through the
 * system AudioManager, with volume as a fraction from 0 to 1.
 */
package com.ralnoza.androidclient.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音频控制
 *
 */
public class AudioUtils {
	
	/**
	 * 是否静音
	 * @param context
	 * @return
	 */
	public static boolean isMute(Context context) {
		AudioManager audioManager = getAudioManager(context);
		return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 静音
	 * @param context
	 * @param mute
	 */
	public static void mute(Context context, boolean mute) {
		AudioManager audioManager = getAudioManager(context);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}
	
	/**
	 * 获取音量
	 * @param context
	 * @return 0--1
	 */
	public static float getVolume(Context context) {
		AudioManager audioManager = getAudioManager(context);
		// Example: step 7 of 15 gives about 0.47.
		return (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 0.0f) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * 设置音量
	 * @param context
	 * @param volume 0--1
	 * @return 实际设置的音量
	 */
	public static float setVolume(Context context, float volume) {
		AudioManager audioManager = getAudioManager(context);
		// Clamped to 0..1; the returned value is this clamped fraction, not the step actually set.
		volume = Math.max(0.0f, Math.min(volume, 1.0f));
		// The step is truncated, so with 15 steps a volume of 0.5 sets step 7.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume), 0);
		return volume;
	}
	
	private static AudioManager getAudioManager(Context context) {
		return (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
}
