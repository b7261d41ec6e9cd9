/*
 * Bound service that plays word audio clips from in-memory bytes through one MediaPlayer and can
 * walk a word list on its own. An activity binds through PlayBinder and must call attach before
 * playing, then starts a sequence with play. Each clip's completion listener calls playNext, which
 * uses hasNextItem to move the shared currentIndex, currentSubIndex and audioType forward and
 * posts a delayed message to PlayHandler. The handler highlights the item, updates progress and
 * plays the chosen language, repeating the cycle until hasNextItem fails and message 4 tells the
 * activity to stop. Every clip is written to a temporary file before the player is prepared from
 * its descriptor.
 */
package com.pelvivia.xy.main.word;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelvivia.xy.main.bean.BaseItem;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.IoUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.util.CrashHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 播放声音服务
 */
public class CNWordPlayService extends Service {
    private static final String TAG = "WordPlayService";

    /**
     * Handed out by onBind; onDestroy clears it.
     */
    private PlayBinder binder = new PlayBinder();
    private Context appContext;
    private WeakReference<CNWordActivity> activityRef;
    private MediaPlayer mediaPlayer = null;
    /**
     * Position in milliseconds saved by togglePlayPause when pausing; getCurrentPosition returns
     * it whenever the player is not playing.
     */
    private int savedPosition = 0;
    /**
     * True only between a pause and the next resume, reset or stop; togglePlayPause uses it to
     * decide whether to resume.
     */
    private boolean paused = false;

    /**
     * Set by play and cleared by stopPlayback; the chaining completion listener advances only
     * while it is true.
     */
    private boolean autoPlay = false;
    /**
     * currentIndex and currentSubIndex give the item and which of its repeatCount repetitions is
     * playing; hasNextItem moves both.
     */
    private int currentIndex = 0;
    private int currentSubIndex = 0;
    private int repeatCount = 1;
    /**
     * In the code, 1 follows an English clip and 0 follows a Chinese one; in play type 0 it
     * decides whether the next step is the same item's Chinese clip or the next English clip.
     */
    private int audioType = 0;//0-英，1-中
    private int playType = 1;// 播放类型 | 0第二遍中文第三遍英文|1英文|2中文
    private int audioSource = 0;
    /**
     * Wait before posting the next step, except when Chinese follows English in play type 0.
     */
    private int pauseDelay = 1000;// 发音停顿时间（毫秒）
    private List<BaseItem> wordList;
    private PlayHandler playHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.info("Service", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.debug(TAG, "onDestroy");

        // The player is released here and set to null, so it must not be used after the service is
        // destroyed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (binder != null) {
            binder = null;
        }
    }

    public class PlayBinder extends Binder {
        public CNWordPlayService getService() {
            return CNWordPlayService.this;
        }
    }

    /**
     * Ends a sequence: clearing handler messages drops any delayed next step, and clearing
     * autoPlay keeps the current completion listener from chaining. Needs attach to have run,
     * since playHandler is created there.
     */
    public void stopPlayback() {
        this.playHandler.removeCallbacksAndMessages(null);
        autoPlay = false;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            paused = false;
        }
    }

    /**
     * Stops only the current clip; pending messages and autoPlay are left, so an already posted
     * next step can still play.
     */
    public void stopMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            paused = false;
        }
    }

    /**
     * Unlike togglePlayPause, this does not record savedPosition.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        }
    }

    /**
     * Any earlier sequence is stopped first. The first item plays in Chinese for play type 2 and
     * in English otherwise, and audioType then records that language so hasNextItem can pick the
     * next step. startIndex must be inside the list or get throws.
     */
    public void play(List<BaseItem> itemList, int startIndex, int playCount, int firstAudioType) {
        this.stopPlayback();

        autoPlay = true;
        this.wordList = itemList;
        this.currentIndex = startIndex;
        this.repeatCount = playCount;
        this.audioType = firstAudioType;

        BaseItem item = wordList.get(this.currentIndex);
        playAudioAndContinue((playType == 2) ? item.getAudioCh() : item.getAudioE());
        if (playType == 2) {
            this.audioType = 0;//第一遍
        } else {
            this.audioType = 1;
        }
        this.currentSubIndex = 0;
    }

    /**
     * Plays one clip outside any sequence: the empty completion listener replaces the chaining
     * one, so the end of this clip does not advance the list. Null bytes just leave playback
     * stopped.
     */
    public void playAudio(byte[] audioBytes) {
        this.stopPlayback();
        if (audioBytes == null) {
            return;
        }

        try {
            prepareStream(new ByteArrayInputStream(audioBytes));
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void playAudioAndContinue(byte[] audioBytes) {
        // Nothing plays once the activity is gone or finishing, and audio focus is requested again
        // before every clip.
        CNWordActivity activity = activityRef == null ? null : activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.audioManager != null && activity.audioFocusListener != null) {
            // 请求永久得到音频焦点
            activity.audioManager.requestAudioFocus(activity.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // A missing clip is skipped at once by moving to the next step, without waiting for a
        // completion.
        if (audioBytes == null) {
            this.playNext();
            return;
        }
        try {
            prepareStream(new ByteArrayInputStream(audioBytes));
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // autoPlay is checked at completion time, so a sequence stopped during the
                    // clip does not continue.
                    if (autoPlay) {
                        playNext();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 播放下一个
     */
    private void playNext() {
        LogUtil.debug(TAG, "playNext ");
        try {
            // When no position remains, message 4 tells the handler to end the session.
            if (!this.hasNextItem()) {
                // 4：播放结束
                playHandler.obtainMessage(4, 0, 0).sendToTarget();
                return;
            }
            LogUtil.debug(TAG, "playNext " + this.currentIndex);

            try {
                // Example with pauseDelay 1000: in play type 0 after an English clip (audioType 1)
                // the same item's Chinese clip is posted with no delay; every other step waits
                // 1000 ms.
                int playDelay = (this.audioType == 1 && this.playType == 0) ? 0 : pauseDelay;
                // 消息：1播放英文|2播放中文
                switch (playType) {
                    case 2:// 播放类型 | 0第二遍中文第三遍英文|1英文|2中文
                        // arg1 carries the item index; the handler reads the list again when the
                        // message arrives.
                        Message msg2 = this.playHandler.obtainMessage(2, currentIndex, 0);
                        this.playHandler.sendMessageDelayed(msg2, playDelay);
                        break;
                    case 1:// 播放类型 | 0第二遍中文第三遍英文|1英文|2中文
                        Message msg1 = this.playHandler.obtainMessage(1, currentIndex, 0);
                        this.playHandler.sendMessageDelayed(msg1, playDelay);
                        break;
                    case 0:// 播放类型 | 0第二遍中文第三遍英文|1英文|2中文
                        // audioType 0 means Chinese just played or was skipped by hasNextItem, so
                        // the new position's English clip comes next; otherwise the same item's
                        // Chinese clip follows.
                        if (this.audioType == 0) {
                            Message msgE1 = this.playHandler.obtainMessage(1, currentIndex, 0);
                            this.playHandler.sendMessageDelayed(msgE1, playDelay);
                        } else {
                            Message msgC0 = this.playHandler.obtainMessage(2, currentIndex, 0);
                            this.playHandler.sendMessageDelayed(msgC0, playDelay);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.debug(TAG, "000InterruptedException Error shutdownNow!");
                Thread.currentThread().interrupt();
            }
            if (!this.autoPlay) {
                return;
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * 是否有下一个
     *
     * @return
     */
    private boolean hasNextItem() {
        // An index past the end ends the sequence; a null item ends it too instead of being
        // skipped.
        if (this.currentIndex >= this.wordList.size()) {
            return false;
        }
        if (this.wordList.get(this.currentIndex) == null) {
            return false;
        }
        // 播放类型 | 0第二遍中文第三遍英文|1英文|2中文
        switch (playType) {
            case 0:// 播放类型 | 0第二遍中文第三遍英文|1英文|2中文
                // 标记是否可以播放中文：1.中文不为空
                if (this.audioType == 1) {
                    if (this.wordList.get(this.currentIndex).getAudioCh() != null) {
                        return true;
                    } else {
                        this.audioType = 0;
                    }
                }
                break;
            default:
                break;
        }
        // Each item is repeated repeatCount times, as sub-indices 0 to repeatCount - 1. Example:
        // repeatCount 2 at (3, 0) goes next to (3, 1), then (4, 0). A position is found only when
        // the item has audio in the language its pass starts with: Chinese in type 2, else English.
        for (int i = this.currentIndex; i < this.wordList.size(); i++) {
            int startSub = 0;
            if (i == this.currentIndex) {
                startSub = this.currentSubIndex + 1;
            }
            // With repeatCount 0 or less this loop never runs, so the search finds nothing.
            for (int j = startSub; j <= this.repeatCount - 1; j++) {
                this.currentIndex = i;
                this.currentSubIndex = j;
                if ((playType == 2 ? this.wordList.get(this.currentIndex).getAudioCh() : this.wordList.get(this.currentIndex).getAudioE()) != null) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The bytes are copied to a temp file because setDataSource is given a file descriptor; the
     * player keeps its own copy of it, so the file and its stream are let go after prepare(). The
     * input stream, the file's stream and the file are let go even on failure.
     */
    private boolean prepareStream(InputStream input) {
        FileInputStream fileStream = null;
        File tempFile = null;
        try {
            // reset returns the player to idle so a new data source can be set; it also ends any
            // paused clip, hence paused is cleared.
            mediaPlayer.reset();
            paused = false;

            // 将InputStream内容保存到本地文件，方便读取
            tempFile = File.createTempFile("hvreaderbb", null);
            FileUtil.writeStreamToFile(input, tempFile);

            fileStream = new FileInputStream(tempFile);
            mediaPlayer.setDataSource(fileStream.getFD());
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is reported through the crash handler and false is returned, with the
            // player left unprepared.
            CrashHandler.sendCrashReport("声音测试：" + e.getMessage(), this.getApplicationContext());
            return false;
        } finally {
            IoUtil.closeQuietly(input);
            IoUtil.closeQuietly(fileStream);
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return true;
    }


    /**
     * Reads the live position only while playing; otherwise returns the position saved at the last
     * togglePlayPause pause, which is 0 until one happens.
     */
    public int getCurrentPosition() {
        if (mediaPlayer.isPlaying()) {
            return mediaPlayer.getCurrentPosition();
        }
        return savedPosition;
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            // The position is stored so getCurrentPosition can report it while paused.
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            paused = true;
        } else if (paused) {
            // Only a paused clip is resumed: a finished or stopped clip is not started again.
            paused = false;
            mediaPlayer.start();
        }
    }

    /**
     * Must run before play, playAudio or stopPlayback, because it creates playHandler. The Context
     * must be a CNWordActivity or the cast throws, and only a weak reference is kept. The handler
     * binds to the calling thread's Looper, so call this from a thread that has one, such as the
     * main thread.
     */
    public void attach(Context activity) {
        appContext = activity.getApplicationContext();
        activityRef = new WeakReference<CNWordActivity>((CNWordActivity) activity);
        playHandler = new PlayHandler(activityRef.get());
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Replaces the player used by every method; the old one is not released here.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }


    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Read by hasNextItem at each step, so a change affects a running sequence.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Read by play, playNext and hasNextItem: 0 plays English then Chinese for each repetition, 1
     * English only, 2 Chinese only.
     */
    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public int getPauseDelay() {
        return pauseDelay;
    }

    /**
     * Milliseconds; applies to the next step that is posted.
     */
    public void setPauseDelay(int pauseDelay) {
        this.pauseDelay = pauseDelay;
    }

    /**
     * Runs each sequence step: messages 1 and 2 play the English or Chinese clip of the item in
     * arg1, message 4 ends the session, and message 3 is ignored.
     */
    private class PlayHandler extends Handler {

        /**
         * Its own weak reference, so a pending message does not keep the activity alive.
         */
        private WeakReference<CNWordActivity> activityRef;

        public PlayHandler(CNWordActivity activity) {
            activityRef = new WeakReference<CNWordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CNWordActivity activity = activityRef == null ? null : activityRef.get();
            // Messages that arrive after the activity has finished are dropped, which ends the
            // sequence.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // 4：播放结束
            if (msg.what == 4) {
                LogUtil.debug(TAG, "本次听写结束!");
                ToastUtil.showShortToastText(activity.getApplicationContext(), "本次听写结束");
                // After ending the session the message falls through to the switch's default
                // branch with no effect.
                activity.stopPlayback();
            }

            if (msg.what == 3) return;
            int posIndex = msg.arg1;
            try {
                try {
                    switch (msg.what) {
                        case 2:// 播放中文
                            activity.highlightItem(wordList.get(posIndex));
                            activity.showPlayProgress(wordList.size(), posIndex);
                            byte[] audioZh = wordList.get(posIndex).getAudioCh();
                            playAudioAndContinue(audioZh);
                            // audioType is set after the call returns, so hasNextItem sees Chinese
                            // as the last step.
                            audioType = 0;
                            break;
                        case 1:// 播放英文
                            activity.highlightItem(wordList.get(posIndex));
                            activity.showPlayProgress(wordList.size(), posIndex);
                            LogUtil.debug(TAG, "handleMessage " + posIndex);
                            BaseItem item = (audioSource == 0 ? wordList.get(posIndex) : wordList.get(posIndex));
                            byte[] audioEn = item.getAudioE();
                            playAudioAndContinue(audioEn);
                            // Marks English as the last step, so in play type 0 the same item's
                            // Chinese clip comes next.
                            audioType = 1;
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    LogUtil.debug(TAG, "IOException!" + ex.getMessage());
                    ex.printStackTrace();
                }
            } catch (NullPointerException ex) {
                LogUtil.debug(TAG, "handleMessage NullPointerException: " + ex.getMessage());
            }
        }
    }
}
