/*
 * Plays short sounds through one SoundPool shared by all instances, and music through a
 * per-instance MediaPlayer. Sample ids are cached by resource id in a static map, so a resource
 * that was already loaded is replayed directly instead of being loaded again.
 */
package com.pelvivia.xy.main.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundPlayer {

	private Context context;
	private static SoundPool soundPool;
	/**
	 * Maps a resource id to the sample id returned by SoundPool.load. A result of 0, which is the
	 * default for a missing key, means the resource has not been loaded.
	 */
	private static final SparseIntArray loadedSounds = new SparseIntArray();
	private MediaPlayer mediaPlayer = new MediaPlayer();


	public static SoundPool getSoundPool() {
		if (soundPool == null) {
			synchronized(SoundPlayer.class) {
				if (soundPool == null) {
				        	// Double-checked creation of the pool, allowing up to 10 simultaneous
				        	// streams on the music stream type.
				        	soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5 );
				}
			}
		}
		return soundPool;      
	}


	public SoundPlayer(Context context) {

		this.context = context;
		this.soundPool = getSoundPool();

	}

	public void playSound(int resId) {
		// A sample is loaded once and played when its load completes; later calls play it at once.
		int loaded = loadedSounds.get(resId);
		if (loaded != 0) {
			// Plays at full volume on both channels, with priority 0, no looping and normal rate.
			soundPool.play(loaded, 1, 1, 0, 0, 1);
			return;
		}
		// The listener is registered before load so that the first play happens once decoding
		// finishes. A non-zero status means the load failed, and then nothing is played.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				if (status == 0) pool.play(sampleId, 1, 1, 0, 0, 1);
			}
		});
		final int id = soundPool.load(context, resId, 0);
		loadedSounds.put(resId, id);
	}

	public void playMusic(int resId) {

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			// The previous player is stopped and released before a new one is created, so each
			// instance plays only one music track at a time.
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
