/*
 * Plays the English and Chinese audio of a list of items one clip after another through a single
 * MediaPlayer, bound by WordActivity. attach must run first, since it creates the handler and the
 * weak activity reference that playback needs. playFrom or playRepeated starts the first clip.
 * Each completion calls scheduleNext, which moves the position with seekNextAudio and posts a
 * delayed message. PlayHandler then highlights the item in the activity and plays that clip, and
 * message 4 ends the run. Each clip's bytes are written to a temp file so the player can read
 * them.
 */
package com.pelvivia.xy.main.word;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

public class WordPlayService extends Service {
    private static final String TAG="WordPlayService";
    private PlayBinder binder=new PlayBinder();
    private MediaPlayer player=null;
    private PlayHandler handler;
    /**
     * Updated only by togglePause; getCurrentPosition returns it while the player is not playing.
     */
    private int pausePosition=0;
    private boolean paused=false;
    private Context appContext;
    private WeakReference<WordActivity> activityRef;

    private List<BaseItem> playList;
    /**
     * playRepeated sets this and cancelPlayback clears it. A finished clip chains to the next one
     * only while it is true.
     */
    private boolean active=false;
    private int currentIndex=0;
    /**
     * Ranges from 0 to repeatCount-1.
     */
    private int segmentIndex=0;//repeat number of the current item
    private int repeatCount=1;
    /**
     * Holds the language of the clip last started. The handler sets it after each clip, and
     * seekNextAudio and scheduleNext read it to choose what plays next.
     */
    private int playPhase=0;//0=chinese,1=english
    private int playMode=0;// 0=english and chinese, 1=english only, 2=chinese only
    private int audioChannel=0;
    /**
     * In mode 0 the Chinese clip that follows an English clip is posted with no delay instead.
     */
    private int intervalMs=1000;//delay before the next audio is played

    public int getInterval() {
        return intervalMs;
    }

    public void setInterval(int intervalMs) {

        this.intervalMs=intervalMs;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount=repeatCount;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        if(player==null){
            player=new MediaPlayer();
        }
    }

    @Override
    public IBinder onBind(Intent intent){
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG,"onDestroy");
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (binder != null) {
            binder = null;
        }
    }

    public void cancelPlayback(){
        // Drops every pending play or end message. handler exists only after attach.
        handler.removeCallbacksAndMessages(null);
        active=false;
        if(player!=null){
            player.stop();
            paused=false;
        }
    }

    public void stopAudio(){
        if(player!=null){
            player.stop();
            paused=false;
        }
    }

    public void pauseAudio(){
        if(player!=null){
            if(player.isPlaying()){
                player.pause();
                paused=true;
            }
        }
    }

    /**
     * Plays the first clip of item startIndex, Chinese in mode 2 and English otherwise. It then
     * sets playPhase to match and starts at repeat 0.
     */
    public void playRepeated(List<BaseItem> passedList,int startIndex,int passedRepeat,int phase){
        cancelPlayback();
        active=true;
        playList =passedList;
        currentIndex=startIndex;
        repeatCount=passedRepeat;
        playPhase=phase;
        playAudio(playMode==2? playList.get(currentIndex).getAudioCh():playList.get(currentIndex).getAudioE());
        if(playMode==2){
            playPhase=0;
        }else{
            playPhase=1;
        }
        segmentIndex=0;
    }

    /**
     * cancelPlayback clears active and this method does not set it again. So when its clip
     * finishes, the completion listener stops without scheduling another.
     */
    public void playFrom(List<BaseItem> passedList,int startIndex){
        cancelPlayback();
        playList =passedList;
        currentIndex=startIndex;
        playAudio(playMode==2? playList.get(currentIndex).getAudioCh():playList.get(currentIndex).getAudioE());
        if(playMode==2){
            playPhase=0;
        }else{
            playPhase=1;
        }
        segmentIndex=0;
    }

    public void playAudio(byte[] audioByteArray)
    {
        // Without a live activity, nothing plays and nothing is scheduled.
        WordActivity activity=activityRef==null?null:activityRef.get();
        if(activity==null||activity.isFinishing()){
            return;
        }

        // Request audio focus for playback on the music stream.
        if(activity.audioManager!=null&&activity.audioFocusListener!=null) {
            activity.audioManager.requestAudioFocus(activity.audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // An item with no clip in this language is skipped by scheduling the next one straight
        // away.
        if(audioByteArray==null){
            scheduleNext();
        }else{
            try {
                loadStream(new ByteArrayInputStream(audioByteArray));
                player.start();

                // The listener is set on each playback, and every completion leads to one
                // scheduleNext call.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (!active) {
                            return;
                        }
                        scheduleNext();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts message 4 when nothing is left. Otherwise it posts 1 (English) or 2 (Chinese), with
     * the new position in arg1. Example in mode 0: after English with Chinese audio present,
     * seekNextAudio stays on the same item with playPhase 1. Message 2 is then posted with a 0 ms
     * delay. After the Chinese clip, message 1 for the next repeat waits intervalMs.
     */
    private void scheduleNext(){
        try {
            if (!seekNextAudio()) {
                handler.obtainMessage(4, 0, 0).sendToTarget();
            } else {
                try {
                    int sleepMs=playPhase==1&&playMode==0?0:intervalMs;
                    switch (playMode) {
                        case 0:
                            if (playPhase == 0) {
                                Message msg = handler.obtainMessage(1, currentIndex, 0);
                                handler.sendMessageDelayed(msg, sleepMs);
                            } else {
                                Message msg = handler.obtainMessage(2, currentIndex, 0);
                                handler.sendMessageDelayed(msg, sleepMs);
                            }
                            break;
                        case 1:
                            Message msg = handler.obtainMessage(1, currentIndex, 0);
                            handler.sendMessageDelayed(msg, sleepMs);
                            break;
                        case 2:
                            Message obtainMessage = handler.obtainMessage(2, currentIndex, 0);
                            handler.sendMessageDelayed(obtainMessage, sleepMs);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.d(TAG, "000InterruptedException Error shutdownNow!");
                    Thread.currentThread().interrupt();
                    if (!active) {
                        return;
                    }
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Returns true once currentIndex and segmentIndex point at the next clip. Example with
     * repeatCount 2 and items A, B: from A repeat 0 it moves to A repeat 1. The next call finds j
     * = 2, past the last repeat, so it moves to B repeat 0.
     */
    private boolean seekNextAudio(){
        if(currentIndex>=playList.size()){
            return false;
        }
        if(playList.get(currentIndex)==null){
            return false;
        }
        switch (playMode){
            case 0:
                // In mode 0, once English has played, the Chinese clip of the same item comes next
                // and the position does not move.
                if(playPhase==1&&playList.get(currentIndex).getAudioCh()!=null){
                    return true;
                }else{
                    playPhase=0;
                }
                break;
            case 1:
                break;
            case 2:
                break;
        }
        // advance to the next repeat of the current item, then to later items
        for(int i=currentIndex;i<playList.size();i++){
            int j=i==currentIndex?segmentIndex+1:0;
            for(;j<=repeatCount-1;j++){
                currentIndex=i;
                segmentIndex=j;
                // An item qualifies when it has audio in the language the mode starts with: Chinese
                // in mode 2, English otherwise.
                if((playMode==2?playList.get(currentIndex).getAudioCh():playList.get(currentIndex).getAudioE())!=null){
                    return true;
                }

            }
        }
        return false;
    }

    private boolean loadStream(InputStream is){
        File tempMp3=null;
        FileInputStream mp3Stream=null;
        try{
            // reset returns the player to idle so that a new data source can be set.
            player.reset();
            paused=false;
            // The bytes go through a temporary file because the player is given a file descriptor.
            // The file and its stream are let go after prepare, or after a failure.
            tempMp3=File.createTempFile("hvreaderbb",null);
            FileUtil.writeStreamToFile(is,tempMp3);
            mp3Stream=new FileInputStream(tempMp3);
            player.setDataSource(mp3Stream.getFD());
            player.prepare();
        }catch(Exception e){
            e.printStackTrace();
            CrashHandler.sendCrashReport("声音测试："+e.getMessage(), getApplicationContext());
            // On failure a crash report is sent and false is returned.
            return false;
        }finally{
            IoUtil.closeQuietly(is);
            IoUtil.closeQuietly(mp3Stream);
            if(tempMp3!=null){
                tempMp3.delete();
            }
        }
        return true;
    }

    /**
     * While paused, this is the position saved by togglePause rather than a position read from the
     * player.
     */
    public int getCurrentPosition(){
        if(player.isPlaying()){
            return player.getCurrentPosition();
        }else{
            return pausePosition;
        }
    }
    public boolean isPlaying(){
        return player.isPlaying();
    }

    public class PlayBinder extends Binder {
        public WordPlayService getService(){
            return WordPlayService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i("Service", "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    public void togglePause(){
        // Only a paused clip is resumed: a finished or stopped clip is not started again.
        if(player.isPlaying()){
            pausePosition=player.getCurrentPosition();
            player.pause();
            paused=true;
        }else if(paused){
            paused=false;
            player.start();
        }

    }

    /**
     * The context must be a WordActivity, since it is cast. The handler is bound to the Looper of
     * the calling thread, so that thread needs a Looper, for example the main thread.
     */
    public void attach(Context context) {
        appContext=context.getApplicationContext();
        activityRef=new WeakReference<WordActivity>((WordActivity)context);
        handler=new PlayHandler((WordActivity)context);
    }
    /**
     * Holds its own weak reference, so queued messages do nothing once the activity is gone or
     * finishing.
     */
    private class PlayHandler extends Handler {
        private WeakReference<WordActivity> activityRef;


        public PlayHandler(WordActivity activity) {
            this.activityRef = new WeakReference<WordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WordActivity activity = activityRef == null ? null : activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Message 4 shows an end-of-run toast and asks the activity to pause. No case below
            // matches it.
            if(msg.what==4){
                LogUtil.d(TAG,"本次听写结束!");
                ToastUtil.showShortToastText(activity.getApplicationContext(),"本次听写结束");
                activity.pausePlayback();
            }
            // Message 3 is ignored.
            if(msg.what==3){
                return;
            }
            int wordIndex = msg.arg1;
            try {
                switch (msg.what) {
                    // Highlights the item and shows progress before playing its English clip.
                    // phase 1 then lets seekNextAudio offer the Chinese clip in mode 0.
                    case 1://english
                        activity.selectWord(playList.get(wordIndex));
                        activity.showPlayProgress(playList.size(), wordIndex);
                        playAudio(audioChannel==0?playList.get(wordIndex).getAudioE():playList.get(wordIndex).getAudioE());
                        playPhase = 1;
                        break;
                    // After the Chinese clip, phase 0 makes seekNextAudio move on to the next
                    // repeat or item.
                    case 2://chinese
                        activity.selectWord(playList.get(wordIndex));
                        activity.showPlayProgress(playList.size(), wordIndex);
                        playAudio(playList.get(wordIndex).getAudioCh());
                        playPhase = 0;
                        break;
                }
            }catch(Exception e){
                LogUtil.d(TAG,"IOException!"+e.getMessage());
                e.printStackTrace();
            }
        }
    }
    public MediaPlayer getPlayer(){
        return player;
    }

    public void setPlayer(MediaPlayer player){
        this.player=player;
    }

    public int getDuration() {
        return player.getDuration();
    }
}
