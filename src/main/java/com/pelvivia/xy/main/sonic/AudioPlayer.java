/*
 * Plays an audio file at adjustable speed, pitch and rate using two threads that share one PCM
 * queue. start() launches a decode thread, which reads track 0 with MediaExtractor, starts a play
 * thread once the track is known to be audio, and pushes decoded MediaCodec output chunks onto
 * pcmQueue. The play thread pulls chunks, runs them through Sonic and writes the result to
 * AudioOutput until decoding has finished and the queue is drained. Both threads coordinate
 * through this object's monitor: the decoder blocks while the queue is over maxQueueSize, the
 * player blocks while paused, and stop() sets a flag both loops check between steps.
 */
package com.pelvivia.xy.main.sonic;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.pelvivia.xy.main.common.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioPlayer {
    private CancelListener cancelListener;
    private CompletionListener completionListener;
    private StateListener stateListener;
    private ReleaseListener releaseListener;
    /**
     * Speed, pitch and rate are handed to Sonic once at the start of each runPlaybackLoop call, so
     * values set while that call runs do not reach it.
     */
    private float speed;
    private float pitch;
    private float rate;
    private boolean playing;
    /**
     * Set when pcmQueue grows past maxQueueSize; while true the decode thread waits on this
     * object's monitor before enqueuing, until clearBufferFull notifies it.
     */
    private boolean bufferFull;
    /**
     * While true, waitIfPaused blocks the play thread on the monitor; resume() and stop() both
     * clear it and notify.
     */
    private boolean paused;
    /**
     * Volatile because release() loops on the caller's thread until the decode thread sets it back
     * to false.
     */
    private volatile boolean decoding;
    /**
     * Counts chunks, not bytes; resetState restores it to 600, so a custom value must be set after
     * construction, reset() or release().
     */
    private int maxQueueSize;
    /**
     * Microsecond position given to seekTo; it already includes latencySec.
     */
    private long seekPositionUs;
    /**
     * Microseconds measured from seekPositionUs, not from the file start: input stops once a
     * sample's time minus seekPositionUs reaches it, and only while durationLimited is true.
     */
    private double endTimeUs;
    private boolean durationLimited;
    /**
     * Set when the length limit ends input; the output loop then stops at the next output buffer
     * instead of waiting for the end-of-stream flag.
     */
    private boolean limitReached;
    /**
     * Set only by cancelPlayback and cleared by resetState; both threads test it between almost
     * every step.
     */
    private boolean stopRequested;
    private boolean idleFlag;
    /**
     * Set on every return of runDecodeLoop, including failures; together with an empty pcmQueue it
     * ends playback.
     */
    private boolean decodeFinished;
    /**
     * Set by the temporary cancel listener that release() installs and read by release()'s wait
     * loop.
     */
    private volatile boolean stopAcknowledged;
    private volatile boolean restartPending;
    private volatile boolean stopDone;
    /**
     * About 0.15 s; added to seek start times, subtracted from limited end times, and used as the
     * pause before the decoder seeks.
     */
    private double latencySec;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaFormat trackFormat;
    private String mimeType;
    private int sampleRate;
    private int channelCount;
    private int bitrate;
    private long sampleTimeUs;
    private long durationUs;
    private String sourcePath;
    private Thread decodeThread;
    private Thread playThread;
    /**
     * FIFO of decoded PCM arrays: the decode thread appends and the play thread removes from the
     * head, both inside synchronized blocks; resetState swaps in a new empty list.
     */
    private ArrayList<byte[]> pcmQueue;
    /**
     * Created anew by each runPlaybackLoop call; resetState releases it if it still holds a track.
     */
    private AudioOutput audioOutput;

    /**
     * 监听器
     */
    public interface ReleaseListener {
        /**
         * Called on the thread that called release(), after playback has stopped and resetState
         * has run; release() calls it without a null check, so a listener must be set first.
         */
        public abstract void onReleased(AudioPlayer player);
    }

    public interface CompletionListener {
        // 标记播放线程正常完成，在播放线程中调用
        public abstract void onCompleted(AudioPlayer player);
    }

    public interface StateListener {
        public abstract void onStateChanged(AudioPlayer player);
    }

    public interface CancelListener {
        // 标记播放线程提前结束，在播放线程中调用
        public abstract void onCancelled(AudioPlayer player);
    }

    /**
     * Each return of runDecodeLoop sets decodeFinished, so this loop normally runs it once;
     * stopRequested also ends the loop.
     */
    private class DecodeTask implements Runnable {
        DecodeTask() {
        }

        // 解码线程内容
        @Override
        public void run() {
            // release() waits until this goes back to false at the end of run().
            AudioPlayer.this.decoding = true;

            while (!AudioPlayer.this.decodeFinished && !AudioPlayer.this.stopRequested) {
                AudioPlayer.this.runDecodeLoop();
            }
            LogUtil.debug("Theard", "解码线程结束");
            // Without a PlayTask nothing plays, so release() must not wait for one.
            if (AudioPlayer.this.playThread == null) {
                AudioPlayer.this.playing = false;
                // Only a stopped run reports a cancellation here; a run that ended on its own
                // without a play thread reports nothing.
                if (AudioPlayer.this.stopRequested && AudioPlayer.this.cancelListener != null) {
                    AudioPlayer.this.cancelListener.onCancelled(AudioPlayer.this);
                }
            }
            AudioPlayer.this.decoding = false;

        }
    }

    /**
     * Started by runDecodeLoop once the track is known to be audio; on exit it fires exactly one
     * of the cancel or completion listeners.
     */
    private class PlayTask implements Runnable {
        private PlayTask() {
        }

        @Override
        public void run() {
            AudioPlayer.this.playing = true;
            long t = System.nanoTime();

            // runPlaybackLoop returns after the queue is drained or on a stop, so this outer loop
            // mainly repeats it after an exception, with a fresh AudioOutput and Sonic.
            while (!AudioPlayer.this.decodeFinished || !AudioPlayer.this.pcmQueue.isEmpty()) {
                if (AudioPlayer.this.stopRequested) {
                    break;
                }
                AudioPlayer.this.runPlaybackLoop();
            }

            // Cleared before the listeners run, so isPlaying() is already false inside them and a
            // stop() called from a listener does nothing.
            AudioPlayer.this.playing = false;

            if (AudioPlayer.this.stopRequested) {
                LogUtil.debug("Theard", "播放线程提前结束回调   ");
                if (AudioPlayer.this.cancelListener != null) {
                    AudioPlayer.this.cancelListener.onCancelled(AudioPlayer.this);
                }
            } else {
                LogUtil.debug("Theard", "播放线程正常结束回调   ");
                if (AudioPlayer.this.completionListener != null) {
                    AudioPlayer.this.completionListener.onCompleted(AudioPlayer.this);
                }
            }
            LogUtil.debug("Theard", "播放线程结束   " + (System.nanoTime() - t));
        }
    }

    public AudioPlayer() {
        speed = 1.0F;
        pitch = 1.0F;
        rate = 1.0F;
        limitReached = false;
        idleFlag = false;
        latencySec = 0.15000000596046448;
        mimeType = null;
        sampleRate = 0;
        channelCount = 0;
        bitrate = 0;
        sampleTimeUs = 0L;
        durationUs = 0L;
        resetState();
    }

    /**
     * Does not stop running threads; it only clears shared state and releases the output.
     */
    public void reset() {
        resetState();
    }

    public void setBufferSize(int size) {

    }

    public void setMaxQueueSize(int size) {//设置最大缓存大小
        maxQueueSize = size;
    }

    public void setTimeout(int timeout) {

    }

    // 停止播放，被外部主动调用。调用后应立即返回
    public void stop() {
        // Returns at once after setting the flag; the threads notice it at their next check.
        if (playing) {
            cancelPlayback();
        }
    }

    /**
     * Clearing pause and notifying wakes a play thread blocked in waitIfPaused and a decode thread
     * blocked on bufferFull, since both wait on this object's monitor, so each can then see
     * stopRequested.
     */
    private void cancelPlayback() {
        stopRequested = true;
        clearPaused();
    }

    public void pause() {
        markPaused();
    }

    private void markPaused() {
        paused = true;
    }

    private void markBufferFull() {
        bufferFull = true;
    }

    /**
     * markBufferFull needs no notify because nothing waits for the flag to become true; this one
     * notifies so the waiting decode thread resumes.
     */
    private synchronized void clearBufferFull() {
        bufferFull = false;
        notifyAll();
    }

    public void resume() {
        clearPaused();
    }

    private synchronized void clearPaused() {
        paused = false;
        notifyAll();
    }

    /**
     * Example: seek(2.0) stores (2.0 + 0.15) * 1e6, truncated to 2,150,000 µs; runDecodeLoop
     * applies it after its latency wait.
     */
    public void seek(double seconds) {
        seekPositionUs = (long) ((seconds + latencySec) * 1000000.0D);
    }

    /**
     * Example: seekWithLimit(1.0, 5.0) gives seekPositionUs 1,150,000 and endTimeUs 4,849,999;
     * since the decoder compares sample time minus seekPositionUs with the end, input stops near
     * 5,999,999 µs of file time. An endSec not above latencySec is used unchanged.
     */
    public void seekWithLimit(double startSec, double endSec) {
        double adjustedStart = startSec + latencySec;
        double adjustedEnd = endSec;
        if (endSec > latencySec) {
            adjustedEnd = endSec - latencySec;
        }

        seekPositionUs = (long) (adjustedStart * 1000000.0D);
        enableDurationLimit();
        setEndTime(adjustedEnd);
    }

    private void setEndTime(double endSec) {
        endTimeUs = (long) (endSec * 1000000.0D);
    }

    private void enableDurationLimit() {
        durationLimited = true;
        limitReached = false;
    }

    /**
     * Turns the limit off so its check cannot fire again, and sets limitReached so the output loop
     * ends at the next output buffer.
     */
    private void disableDurationLimit() {
        durationLimited = false;
        limitReached = true;
    }

    /**
     * playing is set here, before any thread runs, so a second start() or a setSource() during
     * startup is ignored.
     */
    public void start() {
        if (!playing) {
            playing = true;
            decodeThread = new Thread(new AudioPlayer.DecodeTask());
            decodeThread.start();
        }
    }

    /**
     * When playing, blocks the caller: it replaces the cancel listener with one that records the
     * acknowledgment, calls stop(), then loops without sleeping until that acknowledgment has
     * arrived and the decode thread has cleared decoding, and then resets state and calls the
     * release listener once.
     */
    public void release() {
        if (playing) {
            stopDone = false;

            CancelListener listener = new CancelListener() {
                @Override
                public void onCancelled(AudioPlayer player) {
                    AudioPlayer.this.stopAcknowledged = true;
                }
            };

            this.setCancelListener(listener);
            this.stop();

            while (true) {
                if (stopDone) {
                    return;
                }

                if (stopAcknowledged && !decoding) {
                    // stopAcknowledged is cleared so a later release() cannot act on this
                    // acknowledgment; stopDone ends the loop on its next pass.
                    stopAcknowledged = false;
                    restartPending = false;
                    resetState();
                    releaseListener.onReleased(this);
                    stopDone = true;
                }
            }
        } else {
            // When idle, the reset and the release callback happen at once on the calling thread.
            this.stop();
            this.resetState();
            releaseListener.onReleased(this);
        }
    }

    /**
     * Thread references are dropped, not joined; maxQueueSize returns to 600 and the seek and
     * length limit are cleared.
     */
    private void resetState() {
        bufferFull = false;
        paused = false;
        pcmQueue = new ArrayList<byte[]>();
        decodeFinished = false;
        stopRequested = false;
        decodeThread = null;
        playThread = null;
        decoding = false;
        maxQueueSize = 600;
        seekPositionUs = 0L;
        durationLimited = false;
        limitReached = false;
        //停止播放和资源回收
        if (audioOutput != null && audioOutput.track != null) {
            audioOutput.release();
        }
        LogUtil.debug("Verison3", "ss");
    }

    // 设置要播放的文件，被外部调用时应保证播放器为空闲状态
    public void setSource(String sourcePath) {
        // A path set while playing is dropped without notice.
        if (!playing) {
            this.sourcePath = sourcePath;
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getPitch() {
        return pitch;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

    public boolean isPlaying() {
        return playing;
    }

    private boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Besides blocking while paused, this rechecks the queue level on every call so back-pressure
     * follows the queue as it drains. Example: with the default 600, a 601st chunk sets
     * bufferFull; it clears at the first check after the queue is back to 600 or fewer.
     */
    private void waitIfPaused() {
        try {
            if (pcmQueue.size() > maxQueueSize) {
                markBufferFull();
            } else if (bufferFull) {
                clearBufferFull();
            }
            synchronized (this) {
                while (paused) {
                    // An InterruptedException is logged and playback goes on.
                    wait();
                }
            }
        } catch (InterruptedException e) {
            LogUtil.error("Info", "播放暂停");
        }
    }

    /**
     * Builds one AudioOutput and one Sonic from sampleRate and channelCount, which the decode
     * thread sets before starting this thread. Each pass moves at most one queued chunk into
     * Sonic, or flushes Sonic when the queue is empty, then writes whatever Sonic has ready to the
     * output; pause and stop are checked between every step.
     */
    private void runPlaybackLoop() {
        LogUtil.debug("Info", "000000000000 Track info: mime:" + mimeType + " 采样率sampleRate:" + sampleRate + " channels:" + channelCount + " bitrate:" + bitrate + " duration:" + durationUs);

        audioOutput = new AudioOutput(sampleRate, channelCount);
        Sonic sonic = new Sonic(sampleRate, channelCount);
        byte[] buf = new byte[2048];

        try {
            //队列里面还有数据 或者 还没解码完成 说明没播放完毕
            if (!decodeFinished || !pcmQueue.isEmpty()) {
                sonic.setSpeed(speed);
                sonic.setPitch(pitch);
                sonic.setRate(rate);

                byte[] inBuf;
                do {
                    if (!pcmQueue.isEmpty()) {//当前缓存中有解码好的pcm数据
                        if (pcmQueue.size() > maxQueueSize) {//如果缓存大于最大缓存 则标记缓存已满，暂停解码
                            markBufferFull();
                        } else if (bufferFull) {//否则清除缓存已满标记，恢复解码
                            clearBufferFull();
                        }
                        inBuf = dequeuePcm();

                        waitIfPaused();//如果暂停
                        if (isStopRequested()) {//如果停止播放
                            LogUtil.debug("Info", "停止播放");
                            break;
                        }
                        //将pcm写入sonic处理
                        sonic.putBytes(inBuf, inBuf.length);
                    } else {
                        waitIfPaused();//如果暂停
                        if (isStopRequested()) {//如果停止播放
                            LogUtil.debug("Info", "停止播放");
                            break;
                        }
                        // With no queued input, flush asks Sonic to give up samples it still
                        // holds; this branch can run many times while the decoder is behind.
                        sonic.flush();
                    }

                    waitIfPaused();//如果暂停
                    if (isStopRequested()) { //如果停止播放
                        LogUtil.debug("Info", "停止播放");
                        break;
                    }

                    int size = sonic.availableBytes();// 可读取的输出大小
                    if (size > 0) {
                        // The buffer only grows, to twice the need: a 3,000-byte output replaces
                        // the 2,048-byte buffer with a 6,000-byte one.
                        if (buf.length < size) {
                            buf = new byte[size * 2];
                        }

                        waitIfPaused();//如果暂停
                        if (isStopRequested()) {//如果停止播放
                            LogUtil.debug("Info", "停止播放");
                            break;
                        }


                        //读取输出数据到缓冲区
                        sonic.receiveBytes(buf, size);

                        waitIfPaused();//如果暂停
                        if (isStopRequested()) {//如果停止播放
                            LogUtil.debug("Info", "停止播放");
                            break;
                        }
                        //将数据写入音频输出播放
                        audioOutput.write(buf, size);
                    }

                    waitIfPaused();//如果暂停
                    if (isStopRequested()) {//如果停止播放
                        LogUtil.debug("Info", "停止播放");
                        break;
                    }
                } while (!decodeFinished || !pcmQueue.isEmpty());

                // Reached both when decoding is done and the queue is empty and after a stop
                // breaks out of the loop.
                audioOutput.finish();
                return;
            }
        } catch (Exception e) {
            // An exception ends this call; PlayTask calls it again if data remains and no stop was
            // requested.
            LogUtil.error("Info", "播放线程异常");
        }


    }

    /**
     * One full decode pass: opens the source, reads track 0's format, rejects non-audio, starts
     * the play thread, configures a decoder, waits latencySec, seeks, then feeds samples in and
     * copies decoded output into pcmQueue until output end-of-stream, the length limit or a stop.
     * Every return sets decodeFinished so both threads can end.
     */
    private void runDecodeLoop() {
        extractor = new MediaExtractor();

        try {
            //设置文件路径
            extractor.setDataSource(sourcePath);
        } catch (Exception e) {
            LogUtil.error("Info", " 设置文件路径错误" + e.getMessage());
            // An unreadable file ends decoding; PlayTask never starts.
            decodeFinished = true;
            return;
        }

        // Failures here are only logged; the check below ends decoding when no audio MIME type was
        // read.
        try {
            //选择第0条轨道
            synchronized (this) {
                extractor.selectTrack(0);
            }
            //获取该轨格式
            trackFormat = extractor.getTrackFormat(0);
            //获取MIME类型
            mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
            //采样率
            sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            //声道数量
            channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            //时长
            durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
            //比特率
            bitrate = trackFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e) {
            LogUtil.error("Info", "音频文件信息读取出错：" + e.getMessage());
        }
        LogUtil.debug("Info", "Track info: mime:" + mimeType + " 采样率sampleRate:" + sampleRate + " channels:" + channelCount + " bitrate:" + bitrate + " duration:" + durationUs);

        if (trackFormat == null || mimeType == null || !mimeType.startsWith("audio/")) {
            LogUtil.error("Info", "不是音频文件 end !");
            decodeFinished = true;
            return;
        }


        // Started before the decoder is created and reads the sampleRate and channelCount set
        // above; if decoder setup fails below, decodeFinished with an empty queue ends it.
        playThread = new Thread(new PlayTask());
        playThread.start();

        try {
            //创建解码器
            decoder = MediaCodec.createDecoderByType(mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (decoder == null) {
            LogUtil.error("Info", "创建解码器失败！");
            decodeFinished = true;
            return;
        }

        try {
            //配置解码器
            decoder.configure(trackFormat, null, null, 0);
            //解码器开启解码功能
            decoder.start();
        } catch (IllegalStateException e) {
            LogUtil.error("Info", "创建解码器失败！");
            decodeFinished = true;
            return;
        } catch (NullPointerException e) {
            LogUtil.error("Info", "创建解码器失败！");
            decodeFinished = true;
            return;
        } catch (Exception e) {
            LogUtil.error("Info", "创建解码器失败！");
            decodeFinished = true;
            return;
        }

        //解码器输入缓冲区
        ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
        //解码器输出缓冲区
        ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();

        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        LogUtil.info("Info", "channelConfiguration=" + channelConfig);
        synchronized (this) {
            try {
                //等待latency秒
                this.wait((long) (latencySec * 1000.0D));
                //跳转到某个位置，一般是关键帧的位置，具体的位置取决于SEEK_TO_NEXT_SYNC,SEEK_TO_CLOSEST_SYNC,SEEK_TO_PREVIOUS_SYNC参数
                extractor.seekTo(seekPositionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            } catch (Exception e) {
                LogUtil.w("decode", "解码起始位置异常");
            }
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;

        int inputBufIndex = 0;
        LogUtil.debug("SEEK", " 1");


        //如果到达输出缓冲区达到了结尾，结束解码
        while (!sawOutputEOS) {
            try {
                int sampleSize;
                //如果缓冲区结尾 则结束输入
                if (!sawInputEOS) {
                    if (stopRequested) {
                        break;
                    }
                    //获取可用的输入缓冲区索引，超时则返回负数
                    inputBufIndex = decoder.dequeueInputBuffer(10);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                        if (stopRequested) {
                            break;
                        }
                        //读取音频文件当前位置的数据，该方法会用到后面的ByteBuffer中
                        sampleSize = extractor.readSampleData(dstBuf, 0);

                        LogUtil.debug("SEEK", " " + sampleSize);

                        // At end of file an empty buffer carrying the end-of-stream flag is still
                        // queued, so the decoder can emit an end-of-stream output buffer.
                        if (sampleSize < 0) {
                            LogUtil.debug("Info", "EOF 文件读取结束");
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            //获取当前文件读取位置的时间戳
                            sampleTimeUs = extractor.getSampleTime();
                        }

                        // Uses sampleTimeUs from the last successful read; at end of file it still
                        // holds the previous sample's time.
                        if (sampleTimeUs - seekPositionUs >= endTimeUs && durationLimited) {
                            LogUtil.debug("Info", "EOF 解码长度结束");
                            LogUtil.debug("SEEK2", " " + 0L + "   4.0修改版本");
                            LogUtil.debug("SEEK2", " 0  " + endTimeUs + "  " + sampleTimeUs + " " + seekPositionUs + " " + endTimeUs);
                            //标记已到达长度限制
                            disableDurationLimit();
                            sawInputEOS = true;
                            sampleSize = 0;
                        }

                        if (stopRequested) {
                            break;

                        }

                        //存放目标文件的数据到解码器输入缓冲区中
                        decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, sampleTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        LogUtil.debug("seek1", "4");
                        if (stopRequested) {
                            break;
                        }
                        if (!sawInputEOS) {
                            if (stopRequested) {
                                break;
                            }
                            //读取下一帧数据
                            extractor.advance();
                        }
                    } else {
                        LogUtil.error("Info", "inputBufIndex " + inputBufIndex);
                    }
                }

                if (stopRequested) {
                    break;
                }
                //获取解码后的数据，该方法和 queueInputBuffer(int, int, int, long, int) 方法对应
                int res = decoder.dequeueOutputBuffer(info, 10);
                if (res >= 0) {
                    int outputBufIndex = res;

                    ByteBuffer buf = codecOutputBuffers[outputBufIndex];

                    // The bytes are copied out before the output buffer is released, since the
                    // codec may reuse that buffer afterwards.
                    byte[] chunk = new byte[info.size];

                    if (stopRequested) {
                        break;
                    }
                    //将输出缓冲区的数据拷贝到数组中
                    buf.get(chunk); // Read the buffer all at once
                    buf.clear();

                    if (chunk.length > 0) {

                        try {
                            synchronized (this) {
                                // Back-pressure wait until the play thread clears bufferFull;
                                // stop() also wakes it, the chunk is still enqueued, and the check
                                // after enqueuing leaves the loop.
                                while (bufferFull) {
                                    wait();

                                    if (stopRequested) {
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            LogUtil.error("Decode", "解码出问题");
                        }

                        enqueuePcm(chunk);
                        if (stopRequested) {
                            break;
                        }

                    }

                    //释放输出缓冲区
                    decoder.releaseOutputBuffer(outputBufIndex, false);
                    LogUtil.debug("seek5", " " + info.flags);
                    // limitReached ends decoding here, so output still inside the codec after the
                    // limit is not waited for.
                    if (limitReached || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        LogUtil.debug("Info", "saw output EOS.");

                        sawOutputEOS = true;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    //输出缓冲区改变
                    codecOutputBuffers = decoder.getOutputBuffers();

                    LogUtil.w("Info", "[AudioDecoder]output buffers have changed.");
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    //解码器格式改变
                    MediaFormat oformat = decoder.getOutputFormat();

                    LogUtil.w("Info", "[AudioDecoder]output format has changed to " + oformat);
                } else {
                    LogUtil.w("Info", "[AudioDecoder] dequeueOutputBuffer returned " + res);
                }
            } catch (RuntimeException e) {
                // Runtime errors from one pass are logged and the loop continues with the next
                // pass.
                LogUtil.error("Info", "[decodeMP3] error:" + e.getMessage());
            }
        }

        try {
            //解码完成 解码器停止解码
            if (decoder != null || stopRequested) {
                decoder.stop();
                //回收解码器
                decoder.release();
                decoder = null;
            }
            if (extractor != null || stopRequested) {
                extractor.release();
                extractor = null;
            }
        } catch (Exception e) {
        }


        // Track fields are cleared for the next run; the play thread has already built its output
        // from them.
        durationUs = 0L;
        mimeType = null;
        sampleRate = 0;
        channelCount = 0;
        bitrate = 0;
        sampleTimeUs = 0L;
        durationUs = 0L;

        // Set last so PlayTask sees decoding as finished only after every chunk has been enqueued.
        decodeFinished = true;
        LogUtil.debug("Finish", "解码完成");

    }

    /**
     * Guarded by this object's monitor, the same lock dequeuePcm holds, because the two threads
     * change the list concurrently.
     */
    private void enqueuePcm(byte[] chunk) {
        synchronized (this) {
            pcmQueue.add(chunk);
        }
    }

    /**
     * Returns the oldest chunk, or null when empty; only the play thread removes chunks, and it
     * calls this only after seeing the queue non-empty.
     */
    private byte[] dequeuePcm() {
        synchronized (this) {
            LogUtil.debug("getPCM:", pcmQueue.size() + "");
            if (pcmQueue.isEmpty()) {
                return null;
            } else {
                byte[] chunk = pcmQueue.get(0);
                pcmQueue.remove(chunk);
                return chunk;
            }
        }
    }

    public void setReleaseListener(ReleaseListener listener) {
        releaseListener = listener;
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    /**
     * release() overwrites whatever is set here with its own listener, and that listener stays
     * installed after release() returns.
     */
    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }
}
