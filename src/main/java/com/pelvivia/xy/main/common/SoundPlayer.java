package com.pelvivia.xy.main.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SoundPlayer {

	private Context context;
	private static SoundPool soundPool;
	private MediaPlayer mediaPlayer = new MediaPlayer();


	/**
	 * Lazily creates one SoundPool shared by every instance, checked twice around the class lock.
	 * It plays up to 10 streams at once on the music stream.
	 */
	public static SoundPool getSoundPool() {
		if (soundPool == null) {
			synchronized(SoundPlayer.class) {
				if (soundPool == null) {
				        	soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5 );
				}
			}
		}
		return soundPool;      
	}


	public SoundPlayer(Context context) {

		this.context = context;
		// Stores the shared static pool, so every instance plays through the same pool.
		this.soundPool = getSoundPool();

	}

	public void playSound(int resId) {
		final int id = soundPool.load(context, resId, 0);
		soundPool.play(id, 1, 1, 0, 0, 1);
	}

	public void playMusic(int resId) {

		// Any previous player is stopped and released first, so only one music track is held at a
		// time.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = MediaPlayer.create(this.context, resId);

		try {
			mediaPlayer.prepare();
		}
		catch(Exception e) {

			e.printStackTrace();
		}

		// 开始播放上面设置的音乐资源
		mediaPlayer.start();
	}

}
