/*
 * Runs a shuffled quiz over the words of one book, one question per page of a ViewPager that the
 * user cannot swipe. onCreate reads the book, unit, kind and word-index extras from the Intent and
 * turns kind into a SQL fragment. It then calls loadWords and builds the views, the pager and the
 * sound pool, in that order. Each page fragment reports back through onActionClicked and
 * onAnswered, which play sounds, count first-try errors, advance pages and show the score on the
 * last page. Whenever the mode or the word source changes, reloadTest rebuilds the word list and
 * the adapter from the shared fields words, testMode, unitIndex and errorCount.
 */
package com.pelvivia.xy.main.word;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.activity.BaseActivity;
import com.pelvivia.xy.main.bean.Word;
import com.pelvivia.xy.main.curl.MyJazzyViewPager;
import com.pelvivia.xy.main.curl.MyJazzyViewPager.TransitionEffect;
import com.pelvivia.xy.main.dropdownmenu.DropDownMenu;
import com.pelvivia.xy.main.dropdownmenu.OnMenuSelectedListener;
import com.pelvivia.xy.main.util.BadgeView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.DbModel;
import org.xutils.ex.DbException;
import org.xutils.x;

public class CNWordTestActivity extends BaseActivity implements CNWordTestFragment.AnswerListener {
	
	private static final String TAG = "CNWordActivity";
	/**
	 * Current questions in shuffled order; page position i shows words.get(i), and the adapter's
	 * count is fixed from this list's size when the adapter is built.
	 */
	private List<Word> words;
	/**
	 * Row chosen in the drop-down menu; loadWords adds extra filters for 2, 3 and 4, and the value
	 * is handed to each fragment through getItem.
	 */
	private int testMode = 0;
	private TextView progressTip;
	/**
	 * 1 selects the words flagged errorFlag=1, and 0 means the whole book; in mode 4 any other
	 * value n selects unitId n-1 (for example 3 selects unitId 2).
	 */
	private int unitIndex=0;
	private DropDownMenu dropDownMenu;
	private Button errorButton;
	private BadgeView errorBadge;
	private MediaPlayer mediaPlayer;
	private final Handler advanceHandler = new Handler();
	private Typeface typeface;
	private TestPagerAdapter pagerAdapter;
	private MyJazzyViewPager viewPager;
	private int kind=-1;//0: isShizi, 1: isXiezi
	/**
	 * Raw SQL fragment appended with expr() to every query, so it must start with " and ".
	 */
	private String filterExpr;
	private DbManager db;
	/**
	 * Questions answered wrong on the first try; reloadTest resets it and the final score is
	 * computed from it.
	 */
	private int errorCount=0;
	private SoundPool soundPool=null;
	/**
	 * Maps the keys 1 and 2 to the sample ids returned by SoundPool.load.
	 */
	private HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
	private int bookId;
	private String bookLocalPath;
	/**
	 * Word index values used as an "in" filter whenever unitIndex is not 1, except in mode 4.
	 */
	private String[] wordIndexList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusBarDrawable(R.drawable.bg_statusbar);
		setContentView(R.layout.activity_word_test);
		bookId = getIntent().getIntExtra("bookId", 5);
		bookLocalPath= getIntent().getStringExtra("bookLocalPathFlag");
		unitIndex=getIntent().getIntExtra("unitIndex", 0);
		kind=getIntent().getIntExtra("iKind", -1);
		switch(kind){
		case 0:
			filterExpr=" and isShizi=1 ";
			break;
		case 1:
			filterExpr=" and isXiezi=1 ";
			break;
		// Any other kind, including the -1 default, gets " and 1=1 " so the appended fragment
		// stays valid SQL while restricting nothing.
		default:
			filterExpr=" and 1=1 ";
				
		}
		wordIndexList=getIntent().getStringArrayExtra("wordIndexList");
		TextView tv = (TextView)findViewById(R.id.tv_left);
		tv.setText(getIntent().getStringExtra("unitTittle"));
		mediaPlayer=new MediaPlayer();
		// loadWords must run first: initViews reads words.size() for the progress text and
		// initViewPager sizes the adapter from it.
		loadWords();
		initViews();
		initViewPager(0);
		initSoundPool();
	}
	
	/**
	 * Opens the database lazily on first call and reuses it afterwards; the config depends on
	 * bookLocalPath and bookId, so both must be set before the first call, as onCreate does.
	 */
	public DbManager getDb() throws DbException {
		if(db==null)
			db = x.getDb(MyApplication.getInstance().getDaoConfig(bookLocalPath,bookId));
		return db;
	}
	
	
	/**
	 * Loads the font from assets on first use and caches it for later calls.
	 */
	public Typeface getTypeface(){
		
		if(typeface==null){
			typeface= Typeface.createFromAsset(getAssets(),"fonts/Pinyinok-C.ttf");
		}
		return typeface;
	}

    /**
     * Uses SoundPool.Builder on Lollipop and later and the legacy constructor below it; both allow
     * two simultaneous streams on the music stream.
     */
    private void initSoundPool(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            SoundPool.Builder builder=new SoundPool.Builder();
            builder.setMaxStreams(2);
            AudioAttributes.Builder builderAttr=new AudioAttributes.Builder();
            builderAttr.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(builderAttr.build());
            soundPool=builder.build();

        }else
        {
            soundPool=new SoundPool(2,AudioManager.STREAM_MUSIC,5);
        }
        // Key 1 is the right-answer sound and key 2 the wrong-answer sound, matching
        // playSound(correct?1:2) in onAnswered.
        soundIds.put(1,soundPool.load(this,R.raw.answer_right,1));
        soundIds.put(2,soundPool.load(this,R.raw.answer_error,1));
    }

    private void playSound(int id){
        try{
            // If the key is missing, get returns null and unboxing throws; the catch below absorbs
            // that and any other error, so answer handling continues without sound.
            soundPool.play(soundIds.get(id),1,1,0,0,1);
        }catch (Exception e){

        }

    }
	
	/**
	 * Chooses the query by unitIndex and testMode: mode 2 requires a non-empty word, mode 3 also a
	 * non-empty sentence, mode 4 an antonym or synonym, and other modes add nothing. DbException
	 * is only printed, leaving words as it was.
	 */
	private void loadWords(){
		try {			
			if(unitIndex==1)
			{
				switch(testMode){
				case 2:
					words=getDb().selector(Word.class).where("bookId","=",bookId)
					.and("errorFlag","=",1).expr(filterExpr).and("word","<>","").orderBy("index").findAll();
					break;
				case 3:
					words=getDb().selector(Word.class).where("bookId","=",bookId)
					.and("errorFlag","=",1).expr(filterExpr).and("word","<>","").and("sentence", "<>", "").orderBy("index").findAll();					
					break;
				case 4:
					words=getDb().selector(Word.class).where("bookId","=",bookId)
					.and("errorFlag","=",1).expr(filterExpr).expr(" and (antonym <> '' or synonym<>'') ").orderBy("index").findAll();				
					break;
				default:
					words=getDb().selector(Word.class).where("bookId","=",bookId).
					and("errorFlag","=",1).expr(filterExpr).orderBy("index").findAll();	
				}
			}
			else
			{
				switch(testMode){
				case 2:
					words=getDb().selector(Word.class).where("bookId","=",bookId).expr(filterExpr).and("index","in",wordIndexList).and("word","<>","").orderBy("index").findAll();
					break;
				case 3:
					words=getDb().selector(Word.class).where("bookId","=",bookId).expr(filterExpr).and("index","in",wordIndexList).and("word","<>","").and("sentence", "<>", "").orderBy("index").findAll();					
					break;
				case 4:
					// Mode 4 ignores wordIndexList and filters by unit instead; unitIndex 0 takes
					// the whole book.
					if(unitIndex==0){
						words=getDb().selector(Word.class).where("bookId","=",bookId)
						.expr(filterExpr).expr(" and (antonym <> '' or synonym<>'') ").orderBy("index").findAll();	
					}else{
						words=getDb().selector(Word.class).where("bookId","=",bookId)
						.and("unitId","=",unitIndex-1).expr(filterExpr).expr(" and (antonym <> '' or synonym<>'') ").orderBy("index").findAll();
					}
					break;
				default:
					words=getDb().selector(Word.class).where("bookId","=",bookId).expr(filterExpr).and("index","in",wordIndexList).orderBy("index").findAll();
				}				
			}
			// nothing matched: fall back to the whole book
			if(words.size()<1){
				// Resetting unitIndex to 0 means later reloads also use the whole book, and the
				// header shows the all-units title.
				unitIndex=0;
				TextView tv = (TextView)findViewById(R.id.tv_left);
				tv.setText(getString(R.string.all_unit));
				switch(testMode){
				case 2:
					words=getDb().selector(Word.class).where("bookId","=",bookId).expr(filterExpr).and("word","<>","").orderBy("index").findAll();
					break;
				case 3:
					words=getDb().selector(Word.class).where("bookId","=",bookId).expr(filterExpr).and("word","<>","").and("sentence", "<>", "").orderBy("index").findAll();					
					break;
				case 4:
					words=getDb().selector(Word.class).where("bookId","=",bookId).expr(filterExpr).expr(" and (antonym <> '' or synonym<>'') ").orderBy("index").findAll();	
					break;
				default:
					words=getDb().selector(Word.class).where("bookId","=",bookId).expr(filterExpr).orderBy("index").findAll();
				}				
			}
			// Shuffles in place after the index-ordered query, so every load gives a new order;
			// this must happen before the adapter is built because pages map to list positions.
			Collections.shuffle(words);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Checks that at least one flagged word matches the filter and shows a toast and stays on the
	 * current test if none does. A DbException during the check still falls through and starts the
	 * wrong-answer test.
	 */
	private void startErrorTest()
	{
		try {
			List<Word> errorWords = getDb().selector(Word.class).where("bookId","=",bookId).and("errorFlag","=",1).expr(filterExpr).orderBy("index").findAll();
			if(errorWords.size()<1)
			{
				ToastUtil.showShortToastText(getApplicationContext(), "你太棒了，当前没有错题~");
				return;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		unitIndex=1;
		TextView tv = (TextView)findViewById(R.id.tv_left);
		tv.setText(getString(R.string.all_error_ques));
		reloadTest();
	}
	
	/**
	 * Always builds a new adapter, because TestPagerAdapter's count is final and would not follow
	 * a changed words size.
	 */
	private void reloadTest(){
		loadWords();
		if(words!=null)
			progressTip.setText("1/"+words.size());			
		pagerAdapter=new TestPagerAdapter(getSupportFragmentManager(), words.size());
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		// Cleared after the reload so the new round's score counts only its own answers.
		errorCount=0;
		// Prepares audio for the current page, and auto-plays it in mode 0, without waiting for a
		// page change.
		onPageReady(viewPager.getCurrentItem());
	}
	
	private void updateErrorBadge() {
		try {
			// Counts the rows flagged wrong that match filterExpr; the single result row carries
			// the total in the column "count".
			List<DbModel> list=getDb().selector(Word.class).select("count(*) as count")
					.where("errorFlag","=",1).expr(filterExpr).findAll();
			// count(*) yields one row, so only index 0 is read; a zero count hides the badge.
			if(list!=null&&list.get(0).getInt("count", 0)>0){
				errorBadge.setBadgeCount(list.get(0).getInt("count", 0));
				errorBadge.setVisibility(View.VISIBLE);				
			}else{
				errorBadge.setVisibility(View.INVISIBLE);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the word's audio bytes into mediaPlayer for later start(); positions past the list end
	 * return quietly.
	 */
	private void prepareAudio(int position){
		if(position>=words.size()||words.get(position)==null)
			return;
		LogUtil.log("CNWordTest", "new MediaPlayer  "+words.get(position).getCharacter1());
		try {
			if(words.get(position).getAudioE()!=null&&mediaPlayer!=null){
				// stop and reset bring the player back to the idle state, which setDataSource
				// requires even when a clip is already loaded.
				mediaPlayer.stop();
				mediaPlayer.reset();
				// The bytes go through a temporary file because setDataSource is given a file
				// descriptor here; prepare runs synchronously, after which the stream is closed
				// and the file deleted.
				File audioFile=File.createTempFile("hvreaderbbvoice",null);
				FileUtil.writeStreamToFile(new ByteArrayInputStream(words.get(position).getAudioE()), audioFile);
				FileInputStream fis=new FileInputStream(audioFile);
				mediaPlayer.setDataSource(fis.getFD());
     			mediaPlayer.prepare();
				fis.close();
				audioFile.delete();

			}else if(mediaPlayer!=null){
				// A word without audio leaves no earlier word's clip to play.
				mediaPlayer.reset();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void playAudio(){
		if(mediaPlayer!=null){
			((CNWordTestFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).updateSoundIcon(false);
			mediaPlayer.start();
			// The completion listener turns the current page's sound icon back on when the clip
			// ends.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					((CNWordTestFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).updateSoundIcon(true);
				}
			});
		}		
	}
	
	/**
	 * Audio is prepared for the given position, but the fragment whose mode is checked is the one
	 * at the pager's current item.
	 */
	private void onPageReady(int position){
		prepareAudio(position);
		CNWordTestFragment fragment=((CNWordTestFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem()));
		if(fragment.getTestMode()==0)
			playAudio();
	}
	
	private void initViewPager(int position) {
		viewPager = (MyJazzyViewPager) findViewById(R.id.word_test_viewpager);	
		viewPager.setTransitionEffect(TransitionEffect.Standard);
		
		pagerAdapter=new TestPagerAdapter(getSupportFragmentManager(), words.size());
		viewPager.setAdapter(pagerAdapter);		
		onPageReady(position);
		viewPager.setPageMargin(0);
		viewPager.setOffscreenPageLimit(1);
		// With paging disabled, pages change only through setCurrentItem in onActionClicked and
		// onAnswered.
		viewPager.setPagingEnabled(false);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(words!=null){
					progressTip.setText((position+1)+"/"+words.size());
					onPageReady(position);
					// The next button is hidden on every new page until the fragment shows it
					// again.
					CNWordTestActivity.this.findViewById(R.id.next_btn).setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
	}
	
	@Override
	public void onResume() {
		LogUtil.log("PageActivity0", "onResume");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		LogUtil.log("PageActivity0", "onPause");
		super.onPause();
	}
	
	/**
	 * super is not called, so nothing is written into outState for this activity.
	 */
	@Override  
    protected void onSaveInstanceState(Bundle outState) {}

	@Override
	protected void onStop() {
		LogUtil.log("PageActivity0", "onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		LogUtil.log("PageActivity0", "onDestroy");
		// Pending auto-advance callbacks are removed before release so a delayed setCurrentItem
		// cannot run after the activity is gone.
		advanceHandler.removeCallbacksAndMessages(null);
		mediaPlayer.release();
		soundPool.release();
		super.onDestroy();
	}
	
	private void backToWordActivity(){
		// Returns RESULT_OK to the caller with an intent naming WordActivity, then closes this
		// screen.
		setResult(Activity.RESULT_OK,new Intent(CNWordTestActivity.this,WordActivity.class));
		finish();
	}
	
	private void initViews() {
		progressTip=(TextView)findViewById(R.id.progressTipTv);
		if(words!=null)
			progressTip.setText("1/"+words.size());	
		
		(findViewById(R.id.iv_left)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToWordActivity();
			}
		});
		
		
		errorButton=(Button)findViewById(R.id.iv_error);
		errorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startErrorTest();
			}
		});		
		errorBadge=new BadgeView(this);
		errorBadge.setTargetView(errorButton);
		errorBadge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
		updateErrorBadge();
		initMenu();
	}
	
	/**
	 * Builds a single-column menu of five mode labels; the selected row index becomes testMode.
	 */
	private void initMenu(){
		
        dropDownMenu=(DropDownMenu)findViewById(R.id.menu);    
		dropDownMenu.setMenuCount(1);
		dropDownMenu.setShowCount(7);
		dropDownMenu.setShowCheck(true);
		dropDownMenu.setCheckIcon(R.drawable.ico_make);
		List<String[]>	list = new ArrayList<String[]>();
		list.add(new String[]{getString(R.string.test_mode_cn_0),getString(R.string.test_mode_cn_1),getString(R.string.test_mode_cn_2),getString(R.string.test_mode_cn_3),getString(R.string.test_mode_cn_4)});
		dropDownMenu.setMenuItems(list);
		dropDownMenu.setMenuSelectedListener(new OnMenuSelectedListener() {

			@Override
			public void onSelected(View view, final int row, int column) {
				Log.i("MainActivity", "select " + column + " column and "
						+ row + " row");
				if (column == 0)
				{
					
					// Choosing the mode already in use does nothing.
					if(testMode==row)
						return;					
					// Past the fourth question (current item above 3), a confirmation dialog asks
					// before the test is discarded; declining puts the menu check back on the
					// current testMode.
					if (viewPager.getCurrentItem() > 3) {
						new MaterialDialog.Builder(CNWordTestActivity.this).title("提示").content("您确定要中断本次测试，更换测试模式重新开始吗？")
							.contentColor(ContextCompat.getColor(getApplicationContext(), R.color.btn_text_black))
							.positiveText("确定").onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								testMode = row;
								reloadTest();
							}
						}).negativeText("继续本次测试").onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dropDownMenu.selectItem(0, testMode);
							}
						}).cancelable(false).show();
					} else {
						testMode = row;
						reloadTest();
					}
					
				} 
			}
			
		});
		dropDownMenu.setMenuTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
		dropDownMenu.setMenuListTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_text));
		dropDownMenu.setMenuTextHotColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_dark));
		dropDownMenu.setMenuItemHotBackColor(ContextCompat.getColor(getApplicationContext(), R.color.default_menu_list_hot_back));
		dropDownMenu.setMenuBackColor(ContextCompat.getColor(getApplicationContext(), R.color.menu_back));
		// This second title color call replaces the default_menu_text color set above.
		dropDownMenu.setMenuTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_light));
	}
	
	@Override
	public void onActionClicked(int actionId) {
		switch(actionId){
			case R.id.next_btn:
				// On the last page the next button only shows a toast and does not advance.
				if(viewPager.getCurrentItem()==words.size()-1){
					ToastUtil.showShortToastText(getApplicationContext(), "已经是最后一题了~");
				}else{
					viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
				}
				break;
			case R.id.sound_iv:
			// Both sound buttons replay the prepared clip; the fall-through into default just
			// breaks.
			case R.id.spell_sound_iv:
				playAudio();
			default:
				break;
		}
	}

	@Override
	public void onAnswered(boolean correct,boolean isFirst,boolean needUpdateBadge) {
        playSound(correct?1:2);
		// Only a wrong first answer counts against the score.
		if(correct==false&&isFirst)
			errorCount++;
		// The last page ends the test: the next button is hidden and the score dialog is shown
		// instead of advancing.
		if(viewPager.getCurrentItem()==words.size()-1){
			((CNWordTestFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).setNextVisible(false);
            // The float cast avoids integer division: 10 words with 3 errors give (10-3)/10*100 =
            // 70, while 2 of 3 right gives 66.66, truncated to 66.
            int score=(int)( (float)( words.size()-errorCount )/words.size()*100);
			if(errorCount==0){
                new MaterialDialog.Builder(this).title("太棒了~ "+score+"分")
                        .content("本次测试共：" + words.size() + "道题，\n错误：" + errorCount + "道")
                        .contentColor(ContextCompat.getColor(getApplicationContext(), R.color.btn_text_black))
                        .positiveText("换种测试")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (unitIndex == 1 && errorCount==0 ) {
                                    ToastUtil.showShortToastText(getApplicationContext(), "已无错题可测试，请重新选择测试内容~");
                                    backToWordActivity();
                                } else {
                                    // Moves to the next mode modulo 4, so mode 3 wraps to 0; the
                                    // menu is updated before the reload.
                                    dropDownMenu.selectItem(0, (testMode+1)%4);
                                    testMode=(testMode+1) % 4;
                                    reloadTest();
                                }
                            }
                        }).negativeText("退出").onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						backToWordActivity();
                    }
                }).cancelable(false)
						.show();
			}else{
                // Titles a score of 80 or more differently from lower scores; the positive button
                // reruns only the wrong answers.
                new MaterialDialog.Builder(this).title(score>=80?("恭喜您~ "+score+"分"):("继续加油喔~ "+score+"分"))
                        .content("本次测试共：" + words.size() + "道题，\n错误：" + errorCount + "道")
                        .contentColor(ContextCompat.getColor(getApplicationContext(), R.color.btn_text_black))
                        .positiveText("错题重做")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                startErrorTest();
                            }
                        }).negativeText("退出").onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						backToWordActivity();
                    }
                }).cancelable(false)
						.show();

			}
		}else if(correct){
			// A correct answer on any other page advances after 1000 ms through advanceHandler,
			// which onDestroy clears.
			advanceHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
				}
			},1000);
		}
		// The badge is re-queried only when the fragment reports that the error flags may have
		// changed.
		if(needUpdateBadge){
			updateErrorBadge();
		}
	}
	
	/**
	 * FragmentStatePagerAdapter with a fixed page count; each page's fragment is created from the
	 * word's index and the testMode at creation time.
	 */
	public class TestPagerAdapter extends FragmentStatePagerAdapter{
		private final int count;

		public TestPagerAdapter(FragmentManager fragmentManager,int count) {
			super(fragmentManager);
			this.count=count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			// Reads words at call time, so the list must only be replaced together with a new
			// adapter, as reloadTest does.
			return CNWordTestFragment.newInstance(words.get(position).getIndex(),testMode);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}
	
	
}
