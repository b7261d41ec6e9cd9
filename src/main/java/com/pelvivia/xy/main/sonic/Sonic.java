/*
 * Converts PCM through three buffers. putBytes decodes bytes into input frames, process stretches
 * whole pitch periods from input into stretched, and resample interpolates stretched into output,
 * which receiveBytes drains. Time is stretched by speed/pitch and then resampled by rate*pitch, so
 * the final length is the input divided by speed*rate and the tone rises by rate*pitch. For
 * example, with speed 1 and pitch 2, the stretch doubles the length, the resample halves it again,
 * and the tone doubles. Each stage removes what it used and keeps leftovers for the next call;
 * flush pushes the tail through.
 */
package com.pelvivia.xy.main.sonic;

/**
 * Changes the speed of 16-bit little-endian PCM without changing its pitch, by dropping or
 * repeating whole pitch periods with a cross-fade; rate and pitch changes resample the result.
 */
public class Sonic {
    /**
     * Pitch range in Hz that bounds the period search.
     */
    private static final int MIN_PITCH = 65;
    private static final int MAX_PITCH = 400;

    private final int channels;
    private final int minPeriod;
    private final int maxPeriod;
    private final int skip;
    private float speed = 1.0f;
    private float pitch = 1.0f;
    private float rate = 1.0f;

    /**
     * The arrays only grow, so the frame counts, not the array lengths, tell how many interleaved
     * frames are valid.
     */
    private short[] input = new short[0];
    private int inputFrames;
    private short[] stretched = new short[0];
    private int stretchedFrames;
    private short[] output = new short[0];
    private int outputFrames;
    /**
     * Fractional read position in stretched, carried across calls.
     */
    private double resamplePosition;

    /**
     * Period bounds in frames follow from the pitch range. At 44100 Hz, minPeriod is 110,
     * maxPeriod is 678 and skip is 11. Each value is at least 1, and maxPeriod always exceeds
     * minPeriod.
     */
    public Sonic(int sampleRate, int numChannels) {
        this.channels = Math.max(1, numChannels);
        this.minPeriod = Math.max(1, sampleRate / MAX_PITCH);
        this.maxPeriod = Math.max(minPeriod + 1, sampleRate / MIN_PITCH);
        this.skip = Math.max(1, sampleRate / 4000);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    /**
     * Adds length bytes of PCM and processes what can be processed.
     */
    public void putBytes(byte[] buffer, int length) {
        // Bytes short of a whole frame are not used or kept. With 2 channels, 10 bytes give 2
        // frames and the last 2 bytes are skipped.
        int frames = length / (2 * channels);
        input = ensure(input, (inputFrames + frames) * channels);
        for (int i = 0; i < frames * channels; i++) {
            // Little-endian: the low byte is masked to 0..255, and the sign comes from the high
            // byte.
            input[inputFrames * channels + i] = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
        }
        inputFrames += frames;
        process(false);
    }

    /**
     * Processes all remaining input, even less than one pitch period.
     */
    public void flush() {
        process(true);
    }

    public int availableBytes() {
        return outputFrames * channels * 2;
    }

    /**
     * Moves up to length bytes of processed PCM into buffer and returns how many were moved.
     */
    public int receiveBytes(byte[] buffer, int length) {
        // Only whole frames move, so length is rounded down to a frame multiple. The rest of
        // output is then shifted to the front.
        int frames = Math.min(outputFrames, length / (2 * channels));
        int samples = frames * channels;
        for (int i = 0; i < samples; i++) {
            // Written little-endian, low byte first.
            buffer[2 * i] = (byte) output[i];
            buffer[2 * i + 1] = (byte) (output[i] >> 8);
        }
        System.arraycopy(output, samples, output, 0, (outputFrames - frames) * channels);
        outputFrames -= frames;
        return samples * 2;
    }

    private void process(boolean flush) {
        float stretch = speed / pitch;
        int position = 0;
        // When the stretch is near 1, all input passes straight through whatever the flush flag
        // is.
        if (Math.abs(stretch - 1.0f) < 0.001f) {
            position = inputFrames;
            appendStretched(input, 0, inputFrames);
        } else {
            // Needs 2*maxPeriod+1 frames ahead, because findPeriod compares each lag with the
            // lag-sized span after it.
            while (inputFrames - position >= 2 * maxPeriod + 1) {
                position = stretchOnePeriod(position, stretch);
            }
            // Without flush, the unprocessed tail waits in input; flush copies it unstretched.
            if (flush) {
                appendStretched(input, position, inputFrames - position);
                position = inputFrames;
            }
        }
        // Consumed frames are removed by shifting the remainder to the front.
        System.arraycopy(input, position * channels, input, 0, (inputFrames - position) * channels);
        inputFrames -= position;
        resample(rate * pitch);
    }

    /** Handles one pitch period at position and returns the new input position. */
    private int stretchOnePeriod(int position, float stretch) {
        int period = findPeriod(position);
        // A stretch above 1 shortens the audio. For a stretch between 1 and 2, two periods fade
        // into one, then copy frames pass unchanged. For example, period 100 and stretch 1.5 give
        // copy 100: 300 frames in and 200 out.
        if (stretch > 1.0f) {
            // At a stretch of 2 or more, drop frames are skipped and one faded period covers
            // drop+period input frames. For example, period 100 and stretch 3 drop 200: 300 in and
            // 100 out. The drop is capped by the input left.
            if (stretch >= 2.0f) {
                int drop = Math.min(Math.round(period * (stretch - 1.0f)), inputFrames - position - period);
                overlapAdd(position, position + drop, period);
                return position + drop + period;
            }
            overlapAdd(position, position + period, period);
            int copy = Math.min(Math.round(period * (2.0f - stretch) / (stretch - 1.0f)), inputFrames - position - 2 * period);
            appendStretched(input, position + 2 * period, copy);
            return position + 2 * period + copy;
        }
        // A stretch below 1 lengthens the audio: the period is copied as is, then played again
        // through a fade.
        appendStretched(input, position, period);
        // With period 100 and stretch 0.75, copy is 200, so 300 frames in give 400 out.
        if (stretch >= 0.5f) {
            overlapAdd(position + period, position, period);
            int copy = Math.min(Math.round(period * (2.0f * stretch - 1.0f) / (1.0f - stretch)), inputFrames - position - period);
            appendStretched(input, position + period, copy);
            return position + period + copy;
        }
        // Below 0.5, the period fades in again round(1/stretch)-1 times, at least once. A stretch
        // of 0.25 gives 3 repeats: one period in and four out.
        int repeats = Math.max(1, Math.round(1.0f / stretch) - 1);
        for (int i = 0; i < repeats; i++) {
            overlapAdd(position + period, position, period);
        }
        return position + period;
    }

    /** Appends period frames fading from the frames at fadeOutStart to those at fadeInStart. */
    private void overlapAdd(int fadeOutStart, int fadeInStart, int period) {
        stretched = ensure(stretched, (stretchedFrames + period) * channels);
        for (int i = 0; i < period; i++) {
            for (int c = 0; c < channels; c++) {
                int out = input[(fadeOutStart + i) * channels + c];
                int in = input[(fadeInStart + i) * channels + c];
                // Linear weights: frame i takes (period-i)/period of the fade-out frame and
                // i/period of the fade-in frame. Integer division truncates toward zero.
                stretched[(stretchedFrames + i) * channels + c] = (short) ((out * (period - i) + in * i) / period);
            }
        }
        stretchedFrames += period;
    }

    /** The lag in [minPeriod, maxPeriod] at which the signal best repeats (least mean difference). */
    private int findPeriod(int position) {
        int best = minPeriod;
        long bestDiff = Long.MAX_VALUE;
        int bestCount = 1;
        for (int period = minPeriod; period <= maxPeriod; period++) {
            long diff = 0;
            int count = 0;
            // Only every skip-th frame is compared, so each lag costs about period/skip
            // differences.
            for (int i = 0; i < period; i += skip) {
                diff += Math.abs(mono(position + i) - mono(position + period + i));
                count++;
            }
            // Mean differences diff/count are compared by cross-multiplying instead of dividing.
            // The strict less-than keeps the shorter lag on a tie.
            if (diff * bestCount < bestDiff * count) {
                bestDiff = diff;
                bestCount = count;
                best = period;
            }
        }
        return best;
    }

    /**
     * Averages a frame's channels, truncated toward zero, so the period search sees one signal.
     */
    private int mono(int frame) {
        int sum = 0;
        for (int c = 0; c < channels; c++) {
            sum += input[frame * channels + c];
        }
        return sum / channels;
    }

    private void appendStretched(short[] source, int frame, int frames) {
        if (frames <= 0) {
            return;
        }
        stretched = ensure(stretched, (stretchedFrames + frames) * channels);
        System.arraycopy(source, frame * channels, stretched, stretchedFrames * channels, frames * channels);
        stretchedFrames += frames;
    }

    /** Moves the stretched frames to the output, played factor times faster by linear interpolation. */
    private void resample(float factor) {
        // Near factor 1, the frames are copied unchanged and resamplePosition is left as it is.
        if (Math.abs(factor - 1.0f) < 0.001f) {
            output = ensure(output, (outputFrames + stretchedFrames) * channels);
            System.arraycopy(stretched, 0, output, outputFrames * channels, stretchedFrames * channels);
            outputFrames += stretchedFrames;
            stretchedFrames = 0;
            return;
        }
        // Each output frame interpolates between frame floor(pos) and the next, and pos then
        // advances by factor. The loop stops when the next frame is missing. For example, factor 2
        // over 5 frames reads positions 0 and 2, then stops at 4.
        while (resamplePosition + 1 < stretchedFrames) {
            int frame = (int) resamplePosition;
            double fraction = resamplePosition - frame;
            output = ensure(output, (outputFrames + 1) * channels);
            for (int c = 0; c < channels; c++) {
                int a = stretched[frame * channels + c];
                int b = stretched[(frame + 1) * channels + c];
                output[outputFrames * channels + c] = (short) (a + (b - a) * fraction);
            }
            outputFrames++;
            resamplePosition += factor;
        }
        // Drops the frames already passed and rebases the position. In the example above, 4 frames
        // go, 1 stays, and the position becomes 0.
        int used = Math.min((int) resamplePosition, stretchedFrames);
        System.arraycopy(stretched, used * channels, stretched, 0, (stretchedFrames - used) * channels);
        stretchedFrames -= used;
        resamplePosition -= used;
    }

    /**
     * Returns the same array when it is big enough. Otherwise it grows to at least double the size
     * and copies the old contents, so repeated appends stay cheap.
     */
    private static short[] ensure(short[] buffer, int size) {
        if (buffer.length >= size) {
            return buffer;
        }
        short[] bigger = new short[Math.max(size, buffer.length * 2)];
        System.arraycopy(buffer, 0, bigger, 0, buffer.length);
        return bigger;
    }
}
