/*
 * Plays timed audio segments for the highlighted rectangles of a bound PageActivity, one at a time
 * or as a continuous read across a range of pages. The activity binds, gets the service through
 * LocalBinder and must call attachActivity before playing. playContinuous sets the range and a
 * cursor (currentPage/currentIndex), then turns the pager or calls playVoice. playVoice decrypts
 * the page's audio into a cache file and plays a slice of it on either MediaPlayer or AudioPlayer.
 * On the MediaPlayer path a PlaybackTimerTask polls for the end time; on the AudioPlayer path a
 * completion listener calls scheduleNextMessage. Both move the cursor with advanceToNextRect and
 * post numbered messages that MessageHandler turns into page turns, further playVoice calls or the
 * end of the read.
 */
package com.pelvivia.xy.main.voice_draw;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelvivia.xy.main.PageActivity;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.IoUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.sonic.AudioPlayer;
import com.pelvivia.xy.main.util.CrashHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// APP退出时 需要 终止线程，service需要关闭
public class MusicPlayService extends Service {
	
	private static final String TAG = "MusicPlayService";
	
	/**
	 * Application context stored by attachActivity and used to resolve the files directory and
	 * open encrypted streams; it stays null until attachActivity runs.
	 */
	private Context context;
	
	//常用的几个属性变量,免去多次转换
	private String currentVoiceName;//播放音频名称 
	
	/**
	 * The same instance is handed to every binder client; onDestroy sets it to null.
	 */
	private LocalBinder binder = new LocalBinder();//A类通过bindService/onServiceConnected得到
	/**
	 * Timer for the current MediaPlayer slice; seek completion replaces it, and stopPlayback
	 * cancels it and sets it to null.
	 */
	private PlaybackTimerTask pageTimer;
	/**
	 * Weak so the service does not keep a closed page alive; every entry point returns early when
	 * the referent is gone or finishing.
	 */
	private WeakReference<PageActivity> activityRef;
	private AudioPlayer sonicPlayer = null;
    private MediaPlayer mediaPlayer = null; //老声音播放器
	/**
	 * Created in attachActivity on the calling thread's Looper; message codes are 0 full rect, 1
	 * first part, 2 second part, 3 turn page, 4 end of read.
	 */
	private MessageHandler handler;//消息处理，和PageActivity通信

    //连读相关变量
	private ScheduledThreadPoolExecutor executorNew = null; //当前计时任务的线程池
	/**
	 * Written by PlaybackTimerTask.run with the pool that runs it, so the task can shut down its
	 * own pool once the slice has ended.
	 */
	private ScheduledThreadPoolExecutor shutdownExecutor = null; //待关闭的计时线程池
	private boolean loop = false;//是否到最后回到开始点继续循环
	private boolean continuous = false;//是否在连读状态中
	/**
	 * currentPage/currentIndex form the read cursor; advanceToNextRect moves it from both the
	 * timer's pool thread and the AudioPlayer completion callback.
	 */
	private int currentPage = 0;//连读范围的当前页
	private int currentIndex = 0;//连度范围的当前区域的索引
	private int firstPage = 0;//连读起始页
    private int startPage = 0;//连读起始位置的页
    private int startIndex = 0;//连读起始位置的区域索引
	private int loopPage = 0;//连读循环位置的页
	private int loopIndex = 0;//连读循环位置的区域索引
	private int endPage = 0;//连读终止位置的页
	private int endIndex = 0;//连读终止位置的索引

	
	public MusicPlayService() {
	}

	/**
	 * Creates each player only if it is missing, so a second onCreate on the same instance reuses
	 * them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (null == sonicPlayer) {
			sonicPlayer = new AudioPlayer();
		}

        if (null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
		}
	}

	/**
	 * 当ServiceConnection连接时与与之对应的Service onBind返回的Binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Service销毁时释放播放器和线程
	 */
	@Override
	public void onDestroy() {
		// Stops and drops both players, interrupts both timer pools with shutdownNow and cancels
		// the timer, so no callback keeps posting to the activity after destruction.
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy"); 

		if (sonicPlayer != null) {
			// Swaps in a cancel listener that only logs, so the stop below runs no earlier
			// playback callback.
			sonicPlayer.setCancelListener(new AudioPlayer.CancelListener() {

				@Override
				public void onCancelled(AudioPlayer p) {
					LogUtil.d(TAG, "mMediaPlayer onStopComplete!");

				}
			});
			sonicPlayer.stop();
			// Clearing the name makes the next playVoice decrypt the temp file again instead of
			// reusing it.
			currentVoiceName = "";
			sonicPlayer = null;
		}

		if (shutdownExecutor != null) {
			shutdownExecutor.shutdownNow();
		}
		if (executorNew != null) {
			executorNew.shutdownNow();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			currentVoiceName = "";
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (pageTimer != null) {
			pageTimer.cancel();
			pageTimer = null;
		}
		if (binder != null) {
			binder = null;
		}
	}

    /**
     * 当调用startService时会执行
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY keeps the service alive between bind sessions until it is stopped
		// explicitly.
		LogUtil.i("Service", "Received start id " + startId + ": " + intent);
		return START_STICKY; // run until explicitly stopped.
	}
	@Override
	public void onStart(Intent intent, int startId) {
		
    }


	/**
	 * The flag is cleared first so that neither the completion listener nor the timer schedules
	 * another rect while playback is being stopped.
	 */
	public void stopContinuous() {
		continuous = false;
		stopPlayback();
	}
	/**
	 * Full stop for both players: it ends the timer, drops every queued handler message, shuts
	 * down the timer pools and stops MediaPlayer, while keeping the players for reuse.
	 */
	public void stopPlayback() {
		if (sonicPlayer != null) {

			// Empty cancel listener, so stopping here triggers no follow-up action.
			sonicPlayer.setCancelListener(new AudioPlayer.CancelListener() {

				@Override
				public void onCancelled(AudioPlayer p) {
                }
			});
			sonicPlayer.stop();
			currentVoiceName = "";
		}

		if (pageTimer != null) {
			// stopWorker(false) both clears the handler queue and clears running, so a run already
			// in progress leaves at its next running check.
			pageTimer.stopWorker(false);
			pageTimer.cancel();
			pageTimer = null;
		}
		// The speed player has no timer: its queued rect or page turn is dropped here.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		shutdownExecutors();

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			currentVoiceName = "";
		}
	}

	/**
	 * shutdownNow interrupts a timer sleeping in run; the identity check skips the first call when
	 * both fields hold the same pool, e.g. after the first tick copied executorNew into
	 * shutdownExecutor.
	 */
	private void shutdownExecutors() {
		if (executorNew != null && executorNew != shutdownExecutor) {
			LogUtil.d("mExecutorNew", "mExecutorNew shutdownNow stopContinuous");
			executorNew.shutdownNow();
		}
		if (shutdownExecutor != null) {
			shutdownExecutor.shutdownNow();
		}
	}
	/**
	 * Pauses AudioPlayer and drops queued messages whatever the activity's state; the timer and
	 * MediaPlayer are touched only when a live activity uses the old player.
	 */
	public void pausePlayback() {
		if (sonicPlayer != null) {
			if (sonicPlayer.isPlaying()) {
				sonicPlayer.pause();
			}
		}
		// The speed player has no timer: its queued rect or page turn is dropped here.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}


		PageActivity pageActivity = activityRef == null ? null : activityRef.get();
		if (pageActivity == null || pageActivity.isFinishing()) {
			return;
		}
		if (pageActivity.useOldPlayer) {
				// The task is cancelled but the field keeps it, unlike stopPlayback which sets it
				// to null.
				if (pageTimer != null) {
					pageTimer.stopWorker(false);
					pageTimer.cancel();
				}
				shutdownExecutors();//可重复调用
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						LogUtil.d("pause", "mMediaPlayer.pause");
					}
				}

		}

	}


	/**
	 * 开始连读，设置连读的起始、循环和终止位置
	 */
	public void playContinuous(int firstPagenum, int loopPagenum, int loopIndexnum, int playAllFlag, int endPagenum, int endIndexnum, boolean loopPlay, int beginPagenum, int beginIndexnum) {
		// Parameters give the range start page (firstPagenum), the loop point, the end point and
		// the starting position; playAllFlag is copied into the activity's playDelay and chooses
		// which part of a split rect is played first.
		LogUtil.d(TAG, "playContinuous start");

		PageActivity pageActivity = activityRef == null ? null : activityRef.get();
		if (pageActivity == null || pageActivity.isFinishing()) {
			return;
		}

        //暂停老的播放
		LogUtil.d("pause", "playContinuous-> mMediaPlayer.pause");
		// Pausing first stops any earlier timer and pending messages before the cursor fields are
		// overwritten.
		pausePlayback();
		continuous = true;
		this.firstPage = firstPagenum;
		this.loopPage = loopPagenum;
		this.loopIndex = loopIndexnum;
		this.endPage = endPagenum;
		this.endIndex = endIndexnum;
		this.loop = loopPlay;
        this.startPage = beginPagenum;
        this.startIndex = beginIndexnum;
		currentPage = beginPagenum;
		// The loop index is picked only when starting on the loop page, but the check just below
		// always matches and replaces it with beginIndexnum; e.g. begin (3,2) with loop (3,1) ends
		// with index 2.
		currentIndex = currentPage == loopPagenum ? loopIndexnum : 0;
        if (currentPage == beginPagenum) {
            currentIndex = beginIndexnum;
        }
		boolean playable = false;
		pageActivity.rectIndex = currentIndex;
		pageActivity.playDelay = playAllFlag;

		// The start is playable only if both the page and the rect index exist in pageRects.
		if (!(currentPage >= pageActivity.pageRects.size() || currentIndex >= pageActivity.pageRects.get(currentPage).size())) {
			playable = true;
		}

		//必须保证currentPage已被初始化
		if (!playable) {
			// Searches forward for the next rect up to endPage, capped at the last page; each page
			// allows indices up to its last rect, except endPage, which stops at endIndex.
			for (int i = currentPage; i <= Math.min(endPage, pageActivity.pageRects.size() - 1); i++) {
				//计算下一个矩形的页索引
				int tmpCurrentIndex = (i == currentPage) ? currentIndex + 1 : 0;
				if (tmpCurrentIndex > ((i == endPage) ? endIndex : pageActivity.pageRects.get(i).size() - 1)) {
					continue;
				}
                // On the begin page the search does not fall back before the requested start
                // index.
                if (i == beginPagenum && tmpCurrentIndex < beginIndexnum) {
                    tmpCurrentIndex = beginIndexnum;
                }
				currentPage = i;
				currentIndex = tmpCurrentIndex;
				playable = true;
				break;
			}

			// Nothing playable inside the range: the highlight is cleared, playback stops and a
			// toast tells the user the page has no readable content.
			if (!playable) {
				pageActivity.resetRoundRect();
				pageActivity.stopPlayback();
				// Stop Playing
				ToastUtil.show(pageActivity.getApplicationContext(), "此页无点读内容");
				return;
			}
			pageActivity.rectIndex = currentIndex;
		}

		// When the cursor lies on another page, only the pager moves here and no audio is started.
		if (currentPage != pageActivity.viewPager.getCurrentItem()) {
			pageActivity.resetRoundRect();
			LogUtil.d("ResetAll", "playContinuous start");
			pageActivity.viewPager.setCurrentItem(currentPage);
		} else {
			// The audio path is the book's local folder plus the v subfolder and the page's voice
			// file index, which also serves as the decrypted file's name.
			String voiceRootPath = pageActivity.book.getLocalPathFlag() + File.separator + "v" + File.separator;
			String voiceFileIndex = "" + pageActivity.book.getVoiceFileIndexByPage(getApplicationContext(), currentPage);
            LogUtil.d("Voice", voiceRootPath + " - " + voiceFileIndex);
			try {
				// A rect is split only when splitTime lies strictly between startTime and endTime;
				// e.g. 2.0, 3.5, 5.0 plays 2.0 to 3.5 in mode 1, unless playAllFlag is 1 with
				// autoPlayChinese, which plays 3.5 to 5.0 in mode 0.
				if (pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime > 0 && pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime > pageActivity.pageRects.get(currentPage).get(currentIndex).startTime && pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime < pageActivity.pageRects.get(currentPage).get(currentIndex).endTime) {
					if (1 == playAllFlag && pageActivity.autoPlayChinese) {
						LogUtil.d(TAG, "playContinuous 发送中文");
						pageActivity.showRoundRectAt(pageActivity.viewPager.getWidth(), pageActivity.viewPager.getHeight());
						pageActivity.setRoundRectBackground(2);
						playVoice(voiceRootPath + voiceFileIndex, voiceFileIndex, pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime, pageActivity.pageRects.get(currentPage).get(currentIndex).endTime, 0, pageActivity.playbackSpeed);
					} else {
						LogUtil.d(TAG, "playContinuous 发送消息读英文");
						pageActivity.showRoundRectAt(pageActivity.viewPager.getWidth(), pageActivity.viewPager.getHeight());
						pageActivity.setRoundRectBackground(1);
						playVoice(voiceRootPath + voiceFileIndex, voiceFileIndex, pageActivity.pageRects.get(currentPage).get(currentIndex).startTime, pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime, 1, pageActivity.playbackSpeed);
					}
				} else {
					// Unsplit rect: the whole start to end slice in mode 0.
					LogUtil.d(TAG, "playContinuous 发送全文");
					pageActivity.showRoundRectAt(pageActivity.viewPager.getWidth(), pageActivity.viewPager.getHeight());
					pageActivity.setRoundRectBackground(1);
					playVoice(voiceRootPath + voiceFileIndex, voiceFileIndex, pageActivity.pageRects.get(currentPage).get(currentIndex).startTime, pageActivity.pageRects.get(currentPage).get(currentIndex).endTime, 0, pageActivity.playbackSpeed);
				}
			} catch (NullPointerException e) {
			}
		}

		LogUtil.d(TAG, "playContinuous end");
	}
	/**
	 * playVoice，启动一个timer任务到播放结束停止
	 */
	public boolean playVoice(String originVoiceFolder, String originVoiceName, final float session_start, final float session_end, final int playMode, final float speed) {
		// Returns true once a slice is set up to play, and false if the activity is gone or setup
		// throws. Without permission for mp3 it uses the .v file; with it, .v is preferred and
		// .mp3 is the fallback. When neither exists only a toast is shown and the bare names are
		// used.
		LogUtil.d(TAG, "playVoice " + session_start + "end" + session_end);

		final PageActivity pageActivity = activityRef == null ? null : activityRef.get();
		if (pageActivity == null || pageActivity.isFinishing()) {
			return false;
		}

		String encryptedSrc = originVoiceFolder;
		String encryptedDes = originVoiceName;
		if (!AppConfig.isMp3Allowed()) {
			encryptedSrc = originVoiceFolder + ".v";
            encryptedDes = originVoiceName + ".v";
        } else {
            if (FileUtil.isFileExists(FileUtil.getFileDir(context) + originVoiceFolder + ".v")) {
				encryptedSrc = originVoiceFolder + ".v";
                encryptedDes = originVoiceName + ".v";
            } else if (FileUtil.isFileExists(FileUtil.getFileDir(context) + originVoiceFolder + ".mp3")) {
                encryptedSrc = originVoiceFolder + ".mp3";
                encryptedDes = originVoiceName + ".mp3";
            } else {
                // 重新下音频
                ToastUtil.show(pageActivity.getApplicationContext(), "音频文件丢失，请重新下载该书");
            }
        }

		// Audio focus is requested only when the activity supplies both the manager and its focus
		// listener.
		if (null != pageActivity.audioManager && null != pageActivity.audioFocusListener) {
			pageActivity.audioManager.requestAudioFocus(pageActivity.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

		LogUtil.d("pause", "playVoice-> mMediaPlayer.pause");
		// Pausing before decryption stops the previous timer and messages, so they cannot act on
		// the slice being set up.
		pausePlayback();

		InputStream voiceStream = FileUtil.openEncryptedStream(context, encryptedSrc, encryptedDes);
		try {
			// Progress marker sent in the crash report: 1 before the temp file, 2 once created, 3
			// once written, 4 during MediaPlayer setup and 5 after prepare.
			int FLAG = 0;
			try {
				FLAG = 1;
				String tempPath = getCacheDir().getAbsolutePath() + File.separator + "23a88bac9d5a7e5f63bc1ad7.tmp";
				// 同一音频已解密到临时文件时直接复用
				if (!(StringUtils.isEqual(encryptedDes, currentVoiceName) && !StringUtils.isEmpty(currentVoiceName))) {
					currentVoiceName = encryptedDes;
					// delete temp file first
					FileUtil.deleteRecursively(tempPath);
					File tempFile = FileUtil.createFile(tempPath);
					FLAG = 2;
					FileUtil.writeStreamToFile(voiceStream, tempFile);
					FLAG = 3;
					FileInputStream tempStream = new FileInputStream(tempFile);
					if (!tempFile.exists()) {
						CrashHandler.sendCrashReport("声音测试 文件不存在：", getApplicationContext());
						return false;
					}
					if (!tempFile.canRead()) {
						CrashHandler.sendCrashReport("声音测试 文件不可读：", getApplicationContext());
						return false;
					}

					//区分老流程
					if (pageActivity.useOldPlayer) {
						FLAG = 4;
						// reset returns the shared MediaPlayer to its idle state so a new data
						// source can be set without making a new player.
						mediaPlayer.reset();//可复用
						mediaPlayer.setDataSource(tempStream.getFD());
						mediaPlayer.prepare();
						FLAG = 5;
					} else {
						FLAG = 3;
					}
				}

				if (pageActivity.useOldPlayer) {
					/**
					 * seekTo()播放指定起点，start()开始播放
					 */
					mediaPlayer.seekTo((int) (session_start * 1000) + 1);
					mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							PageActivity pageActivity = activityRef == null ? null : activityRef.get();
							if (pageActivity == null || pageActivity.isFinishing()) {
								LogUtil.d(TAG, "setOnSeekCompleteListener pageActivity == null!");
								return;
							}
							mp.start();
							LogUtil.d("pause", "mMediaPlayer.start" + (mp.isPlaying() ? "播放中" : "停止") + "长度：" + mp.getDuration() + " 当前位置:" + mp.getCurrentPosition());

							/** 计时器 */
							pageActivity.playDelay = playMode;
							shutdownExecutors();
							// End time in milliseconds, e.g. 5.0 s becomes 5000; the task checks
							// it every 100 ms starting at once.
							pageTimer = new PlaybackTimerTask((int) (session_end * 1000));
							executorNew = new ScheduledThreadPoolExecutor(1);

							try {
								executorNew.scheduleAtFixedRate(pageTimer, 0, 100, TimeUnit.MILLISECONDS);

								if (executorNew.isShutdown()) {
									LogUtil.d("mExecutorNew", "mExecutorNew.isShutdown()");
								}
							} catch (RejectedExecutionException e) {
								LogUtil.d("mExecutorNew", "111RejectedExecutionException" + e.getMessage());
								executorNew = new ScheduledThreadPoolExecutor(1);
								executorNew.scheduleAtFixedRate(pageTimer, 0, 100, TimeUnit.MILLISECONDS);
							}
						}
					});
					// Returns before audio starts; playback and the timer begin only in the
					// seek-complete callback.
					return true;
				}

				// AudioPlayer is configured only after its release completes: source, speed and a
				// window given as a start plus a length, e.g. start 2.0 and end 5.0 give
				// seekWithLimit(2.0, 3.0).
				sonicPlayer.setReleaseListener(new AudioPlayer.ReleaseListener() {

					@Override
					public void onReleased(AudioPlayer p) {

						sonicPlayer.setSource(tempPath);
						sonicPlayer.setSpeed(speed);
						sonicPlayer.setPitch(1f);
						sonicPlayer.setRate(1f);
						sonicPlayer.seekWithLimit(session_start, session_end - session_start);


						final PageActivity pageActivity = activityRef == null ? null : activityRef.get();
						if (pageActivity == null || pageActivity.isFinishing()) {
							LogUtil.d(TAG, "setOnSeekCompleteListener pageActivity == null!");
							return;
						}

						pageActivity.playDelay = playMode;

						// Completion moves to the next rect only during a continuous read; a
						// single play just ends.
						sonicPlayer.setCompletionListener(new AudioPlayer.CompletionListener() {

							@Override
							public void onCompleted(AudioPlayer p) {
								LogUtil.d("TEST", "自动播放完成");
								if (!continuous) {
									//非连读 直接返回
									return;
								}
								scheduleNextMessage();
							}
						});


						sonicPlayer.start();

					}
				});
				// Releasing the player triggers the listener above, which sets it up again and
				// starts it.
				sonicPlayer.release();
				return true;
			} catch (Exception e) {
				e.printStackTrace();

				// The failure report lists several data folders, the shared-preference file root,
				// whether the source exists and FLAG, to show which step failed.
				String url2 = FileUtil.getFileDir(context) + encryptedSrc;
				String Dir1 = Environment.getExternalStorageDirectory().getPath() + File.separator + "HBBData";
				String Dir2 = FileUtil.getFileDir(context) + pageActivity.book.getLocalPathFlag();
				String Dir3 = FileUtil.getFileDir(context) + pageActivity.book.getLocalPathFlag() + File.separator + "v" + File.separator;
				String Dir4 = FileUtil.getFileDir(context) + pageActivity.book.getLocalPathFlag() + File.separator + "p" + File.separator;

				String File1 = "not exist!";
				File file1 = new File(Dir1);
				if (file1.exists()) {
					File1 = StringUtils.join(file1.list());
				}
				String File2 = "not exist!";
				File file2 = new File(Dir2);
				if (file2.exists()) {
					File2 = StringUtils.join(file2.list());
				}
				String File3 = "not exist!";
				File file3 = new File(Dir3);
				if (file3.exists()) {
					File3 = StringUtils.join(file3.list());
				}
				String File4 = "not exist!";
				File file4 = new File(Dir4);
				if (file4.exists()) {
					File4 = StringUtils.join(file4.list());
				}
				String SP_ROOT = PrefsUtil.getString(context, "FILE_ROOT", "");

				CrashHandler.sendCrashReport("test4声音测试：, inputStream1:" + (voiceStream == null ? "null" : "not null") + " url2:" + url2 + ", isUrl2Exist:" + (FileUtil.isFileExists(url2) ? "true" : "false") + " FLAG:" + FLAG + " SP_ROOT:" + SP_ROOT + " Dir1:" + Dir1 + " File1.list():" + File1 + " File2.list():" + File2 + "File2.list():" + File3 + "File2.list():" + File4, getApplicationContext());

				return false;
			}
		} finally {
			// The encrypted stream is closed on every path, including when the temp file was
			// reused and the stream went unread.
			IoUtil.closeQuietly(voiceStream);
		}

	}

	/**
	 * Returns true when the cursor points at the next thing to play and false at the end of the
	 * range or on any exception. When the first part of a split rect has just played (playDelay 1)
	 * and autoPlayChinese is on, the cursor stays put so the second part follows. Otherwise
	 * playDelay is reset to 0 and the cursor moves forward.
	 */
	private boolean advanceToNextRect() {
		try {

            //Service重用时需要重新引用
			PageActivity pageActivity = activityRef == null ? null : activityRef.get();
			if (pageActivity == null || pageActivity.isFinishing()) {
				LogUtil.d(TAG, "calcNextRectIndex pageActivity == null");
				return false;
			}

			if (pageActivity.pageRects == null || pageActivity.pageRects.get(currentPage) == null) {
				return false;
			}

            if (pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime > 0 && pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime > pageActivity.pageRects.get(currentPage).get(currentIndex).startTime && pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime < pageActivity.pageRects.get(currentPage).get(currentIndex).endTime) {
                if (1 == pageActivity.playDelay && pageActivity.autoPlayChinese) {
                    return true;
                }
			}

			pageActivity.playDelay = 0;

			//计算下一个矩形的页索引
            for (int i = currentPage; i <= Math.min(endPage, pageActivity.pageRects.size() - 1); i++) {
                int tmpCurrentIndex = (i == currentPage) ? currentIndex + 1 : 0;
                if (tmpCurrentIndex > ((i == endPage) ? endIndex : pageActivity.pageRects.get(i).size()-1)) {
                     //当前页没有选区了，查下一页
                    continue;
                }
                currentPage = i;
                currentIndex = tmpCurrentIndex;
                return true;
            }

			//没有找到可播放的矩形索引，则重新从连读的其实点查找
			if (loop) {
				currentPage = loopPage;
				currentIndex = loopIndex;
				return true;
			}

			return false;

		} catch (IndexOutOfBoundsException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * AudioPlayer path counterpart of PlaybackTimerTask.run: instead of sleeping on a pool thread,
	 * it posts delayed messages on the handler, which stopPlayback and pausePlayback can drop.
	 */
	private void scheduleNextMessage() {
		try {
			PageActivity pageActivity = activityRef == null ? null : activityRef.get();
			if (pageActivity == null || pageActivity.isFinishing() || !continuous) {
				LogUtil.d(TAG, "setOnSeekCompleteListener pageActivity == null!");
				return;
			}

			if (!continuous) {
				return;
			}

			// Code 4 ends the read and finishes the activity.
			if (!advanceToNextRect()) {
				// 大循环读完了，结束，显示翻页菜单
				Message finishmsg = handler.obtainMessage(4, 0, 0);
				finishmsg.sendToTarget();
				return;
			}

			// No gap before the second part of a split rect (playDelay 1); otherwise the
			// activity's autoPlayIntervalMs.
			int delayMs = 0;
			try {
				if (pageActivity.playDelay != 1) {
					delayMs = pageActivity.autoPlayIntervalMs;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.d(TAG, "000InterruptedException Error shutdownNow!");
				Thread.currentThread().interrupt();

				if (!continuous) {
					return;
				}
			}

			// A page change posts only the turn, delayed by at least one second: 800 ms becomes
			// 1000, while 2500 stays 2500.
			if (currentPage != pageActivity.viewPager.getCurrentItem()) {
				Message message = handler.obtainMessage(3, currentPage, 0);
				if (delayMs > 1000) {
					handler.sendMessageDelayed(message, delayMs);
				} else {
					handler.sendMessageDelayed(message, 1000);
				}

			} else {
				pageActivity.rectIndex = currentIndex;
				// playDelay 1 survives advanceToNextRect only with autoPlayChinese on, so here it
				// means the second part (code 2) is due.
				if (pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime > 0 && pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime > pageActivity.pageRects.get(currentPage).get(currentIndex).startTime && pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime < pageActivity.pageRects.get(currentPage).get(currentIndex).endTime) {
                    if (1 == pageActivity.playDelay) {
						LogUtil.d(TAG, "hander发送消息读中文 EndTime:");
						Message nextMessage = handler.obtainMessage(2, currentPage, currentIndex);
						handler.sendMessageDelayed(nextMessage, delayMs);
					} else {
						LogUtil.d(TAG, "hander发送消息读英文 EndTime:");
						Message nextMessage = handler.obtainMessage(1, currentPage, currentIndex);
						handler.sendMessageDelayed(nextMessage, delayMs);
					}
				} else {
					Message nextMessage = handler.obtainMessage(0, currentPage, currentIndex);
					handler.sendMessageDelayed(nextMessage, delayMs);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * PlaybackTimerTask监听时间到停止播放
	 */
	private class PlaybackTimerTask extends TimerTask {

		/**
		 * Cleared by stopWorker or after the slice ends; run checks it between steps and returns
		 * once it is false.
		 */
		private boolean running = true;

		/**
		 * Slice end in milliseconds of MediaPlayer position; 0 or less turns the end check off.
		 */
		private int endTime = 0;

		public PlaybackTimerTask(int endTime) {
			this.endTime = endTime;
		}

		/**
		 * Passing false also drops every queued handler message, so nothing already posted by this
		 * task plays.
		 */
		public void stopWorker(boolean running) {
			if (running == false) {
				handler.removeCallbacksAndMessages(null);
			}
			this.running = running;
			LogUtil.d(TAG, "stopWorker End TimerTask " + this.endTime);
		}

		/**
		 * Runs every 100 ms on its pool. Once the position reaches endTime, or the player has
		 * stopped, it pauses MediaPlayer, moves the cursor during a continuous read and posts the
		 * next message, sleeping on this thread for the gaps. It then clears running and shuts its
		 * pool down.
		 */
		@Override
		public void run() {
			try {
				PageActivity pageActivity = activityRef == null ? null : activityRef.get();
				if (pageActivity == null || pageActivity.isFinishing()) {
					LogUtil.d(TAG, "run pageActivity == null");
					return;
				}

				// Records this pool so stopPlayback and the end of this run can shut it down.
				shutdownExecutor = executorNew;

				if (running == false) {
					LogUtil.d(TAG, "End Thread0" + this.endTime);
					return;
				}

				// e.g. endTime 5000 triggers at position 5020, and also at any position if the
				// player is no longer playing.
				if (mediaPlayer != null && this.endTime > 0 && (mediaPlayer.getCurrentPosition() >= this.endTime || !mediaPlayer.isPlaying())) {
					int curPos = mediaPlayer.getCurrentPosition();
					LogUtil.d("pause", "EndTime:" + this.endTime + " pauseMediaPlayer" + System.currentTimeMillis() + " CurrentPosition" + mediaPlayer.getCurrentPosition() + "  EndTime" + this.endTime);
					mediaPlayer.pause();

					try {
						//非连读不再播放下一句
						if (continuous) {
							if (!advanceToNextRect()) {
								//没有下一句播放了则结束
								// 大循环读完了，结束，显示翻页菜单
								Message finishmsg = handler.obtainMessage(4, 0, 0);
								finishmsg.sendToTarget();
							} else {
								if (running == false) {
									LogUtil.d(TAG, "End Thread1");
									return;
								}

								if (pageActivity.playDelay != 1) {
									// The gap sleeps on the pool thread; shutdownNow interrupts it
									// and leads to the InterruptedException branch.
									Thread.sleep(pageActivity.autoPlayIntervalMs);
								}

								if (running == false) {
									LogUtil.d(TAG, "End Thread2");
									return;
								}

								if (currentPage != pageActivity.viewPager.getCurrentItem()) {

									if (running == false) {
										LogUtil.d(TAG, "End Thread3");
										return;
									}
									Message message = handler.obtainMessage(3, currentPage, 0);

									// The page turn is sent after 500 ms, and the play message for
									// the new rect is still posted below, unlike
									// scheduleNextMessage, which posts only the turn.
									Thread.sleep(500);
									message.sendToTarget();

								}

								// switch to play next running
								pageActivity.rectIndex = currentIndex;

								if (pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime > 0 && pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime > pageActivity.pageRects.get(currentPage).get(currentIndex).startTime && pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime < pageActivity.pageRects
										.get(currentPage).get(currentIndex).endTime) {
									if (running == false) {
										LogUtil.d(TAG, "End Thread4");
										return;
									}
									if (1 == pageActivity.playDelay) {
										LogUtil.d(TAG, "hander发送消息读中文 EndTime:" + this.endTime + ": curPos " + curPos);
										handler.obtainMessage(2, currentPage, currentIndex).sendToTarget();
									} else {
										LogUtil.d(TAG, "hander发送消息读英文 EndTime:" + this.endTime + ": curPos " + curPos);
										handler.obtainMessage(1, currentPage, currentIndex).sendToTarget();
									}
								} else {
									if (running == false) {
										LogUtil.d(TAG, "End Thread5");
										return;
									}

									handler.obtainMessage(0, currentPage, currentIndex).sendToTarget();
								}
							}
						}
					} catch (InterruptedException e) {

						e.printStackTrace();
						LogUtil.d(TAG, "000InterruptedException Error shutdownNow!");
						Thread.currentThread().interrupt();

						running = false;
						if (shutdownExecutor != null) {
							shutdownExecutor.shutdownNow();
							LogUtil.d(TAG, "InterruptedException Error shutdownNow!");
						}
					}

					// One-shot: after the end is handled the task stops itself, so later ticks do
					// nothing.
					running = false;
					if (shutdownExecutor != null) {
						shutdownExecutor.shutdownNow();
					}
				}
			} catch (Exception e) {
				LogUtil.d(TAG, "Throwable:" + this.endTime + e.getMessage());
				return;
			}
		}
	}

    /**
     * MessageHandler重要功能点 处理循环读时，翻页，播放消息
     */
    private class MessageHandler extends Handler {

        /**
         * Separate weak reference so the handler does not keep the activity alive while messages
         * are queued.
         */
        private WeakReference<PageActivity> activityRef;

        public MessageHandler(PageActivity pageActivity) {
            activityRef = new WeakReference<PageActivity>(pageActivity);
        }

        /**
         * Code 4 finishes the activity; it then reaches the switch below, which ignores it. Codes
         * 0, 1 and 2 call playVoice for the rect in arg1/arg2 with the full, first and second
         * slice, passing mode 1 only for the first part.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PageActivity pageActivity = activityRef == null ? null : activityRef.get();
            if (pageActivity == null || pageActivity.isFinishing()) {
                return;
            }

			if (msg.what == 4) {
				LogUtil.d(TAG, "本次连读结束!");
				ToastUtil.show(pageActivity.getApplicationContext(), "本次连读结束");
				pageActivity.resetRoundRect();
                pageActivity.stopPlayback();
				pageActivity.finish();//结束Activity
			}

            if (msg.what == 3) {
                LogUtil.d(TAG, "翻页!" + msg.arg1);
				pageActivity.resetRoundRect();
                // Only turns the pager; this message starts no audio.
                pageActivity.viewPager.setCurrentItem(msg.arg1);
            } else {
                int currentPage = msg.arg1;
                int currentIndex = msg.arg2;
				try {
					String voiceRootPath = pageActivity.book.getLocalPathFlag() + File.separator + "v" + File.separator;
					String voiceFileIndex = "" + pageActivity.book.getVoiceFileIndexByPage(getApplicationContext(), currentPage);
					switch (msg.what) {
						case 0:
							pageActivity.showRoundRectAt(pageActivity.viewPager.getWidth(), pageActivity.viewPager.getHeight());
							pageActivity.setRoundRectBackground(1);
							playVoice(voiceRootPath + voiceFileIndex, voiceFileIndex, pageActivity.pageRects.get(currentPage).get(currentIndex).startTime, pageActivity.pageRects.get(currentPage).get(currentIndex).endTime, 0, pageActivity.playbackSpeed);
							break;

						case 1:
							pageActivity.showRoundRectAt(pageActivity.viewPager.getWidth(), pageActivity.viewPager.getHeight());
							pageActivity.setRoundRectBackground(1);
							playVoice(voiceRootPath + voiceFileIndex, voiceFileIndex, pageActivity.pageRects.get(currentPage).get(currentIndex).startTime, pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime, 1, pageActivity.playbackSpeed);
							break;

						case 2:
							pageActivity.showRoundRectAt(pageActivity.viewPager.getWidth(), pageActivity.viewPager.getHeight());
							pageActivity.setRoundRectBackground(2);
							playVoice(voiceRootPath + voiceFileIndex, voiceFileIndex, pageActivity.pageRects.get(currentPage).get(currentIndex).splitTime, pageActivity.pageRects.get(currentPage).get(currentIndex).endTime, 0, pageActivity.playbackSpeed);
							break;

						default:
							break;
					}
				} catch (NullPointerException e) {

				}
            }
        }
    }

	/**
	 * 本地Binder，用于获取Service实例
	 */
	public class LocalBinder extends Binder {
		/**
		 * Gives bound clients the running service so they can call attachActivity and the play
		 * methods directly.
		 */
		public MusicPlayService getService() {
			return MusicPlayService.this;
		}
	}

	/**
	 * Must run before any playback; the context must be a PageActivity or the cast throws. Each
	 * call creates a new handler on the current thread's Looper and replaces the activity
	 * reference.
	 */
	public void attachActivity(Context context) {
		this.context = context.getApplicationContext();
		PageActivity activity = (PageActivity) context;
		activityRef = new WeakReference<PageActivity>(activity);
		handler = new MessageHandler(activity);
	}

}
