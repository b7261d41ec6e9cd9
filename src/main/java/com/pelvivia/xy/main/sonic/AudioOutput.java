package com.pelvivia.xy.main.sonic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams 16-bit PCM to an AudioTrack on the music stream.
 */
public class AudioOutput {
    AudioTrack track;

    public AudioOutput(int sampleRate, int channelCount) {
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        try {
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
            track.play();
        } catch (RuntimeException e) {
            // No track for this format (for example a rate of 0): nothing is played.
            track = null;
        }
    }

    public void write(byte[] buffer, int size) {
        if (track != null) {
            track.write(buffer, 0, size);
        }
    }

    /**
     * Lets the written data play out, then stops the track.
     */
    public void finish() {
        if (track != null) {
            track.stop();
        }
    }

    public void release() {
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
