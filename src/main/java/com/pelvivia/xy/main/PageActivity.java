/*
 * Displays a book's page images in a swipeable pager and plays the recorded audio for the sentence
 * region the user taps. It also offers continuous reading, looped paragraphs, subtitles, a drawing
 * overlay and a pay lock. loadSettings loads the Book row named by the intent's BookID and reads
 * the book's plist config synchronously, then starts two worker threads: one fills units for the
 * catalog, the other fills pageRects and posts message 1 so PageHandler runs refreshPage on the UI
 * thread. Audio is handed to the bound MusicPlayService, while playing, rectIndex, loopState and
 * pendingPlayRect are shared by tap handling, the play button, page changes and the audio-focus
 * and phone-call listeners. Pages past a free range show a lock until the book counts as
 * available, with dialogs leading to the pay activities.
 */
package com.pelvivia.xy.main;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.XListener;

import com.google.gson.JsonElement;
import com.pelvivia.xy.main.pay.permission.PermissionCallback;
import com.pelvivia.xy.main.pay.permission.PermissionRequest;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.IoUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.core.common.TextMeasureUtil;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.activity.PayActivity;
import com.pelvivia.xy.main.activity.PayConfirmActivity;
import com.pelvivia.xy.main.activity.WebViewActivity;
import com.pelvivia.xy.main.curl.MyJazzyViewPager;
import com.pelvivia.xy.main.pay.gateway.PayManager;
import com.pelvivia.xy.main.plist.PListParser;
import com.pelvivia.xy.main.plist.PListXMLHandler;
import com.pelvivia.xy.main.plist.domain.Dict;
import com.pelvivia.xy.main.plist.domain.PListString;
import com.pelvivia.xy.main.util.ArrowLayout;
import com.pelvivia.xy.main.util.CrashHandler;
import com.pelvivia.xy.main.util.PinnedSectionListView;
import com.pelvivia.xy.main.util.PointerPopupWindow;
import com.pelvivia.xy.main.util.SegmentedGroup;
import com.pelvivia.xy.main.util.SwitchButton;
import com.pelvivia.xy.main.voice_draw.BrushSettingsPopup;
import com.pelvivia.xy.main.voice_draw.DoodleView;
import com.pelvivia.xy.main.voice_draw.MusicPlayService;
import com.pelvivia.xy.main.voice_draw.ParagRectView;
import com.pelvivia.xy.main.voice_draw.PopupMenu;
import com.pelvivia.xy.main.word.CNWordActivity;
import com.pelvivia.xy.main.word.WordActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.ex.DbException;

import uk.co.senab.photoview.PhotoView;

/**
 * Implementing PageTouchListener lets every PageDetailFragment in the pager report taps through
 * onPhotoTapped and zoom or pan changes through onMatrixChanged, so sentence lookup, highlighting
 * and playback are all decided here rather than in the fragments.
 */
public class PageActivity extends BaseFragmentActivity implements PageDetailFragment.PageTouchListener {
    private static final String TAG = "PageActivity";

    /**
     * One tappable sentence region on a page, in plist coordinates, with the three audio offsets
     * handed to MusicPlayService. When splitTime lies strictly between startTime and endTime,
     * onPhotoTapped plays the region as two halves on alternate taps; otherwise it plays startTime
     * to endTime in one go.
     */
    public static class PageRect{
        public final RectF rect;
        final public float startTime, splitTime, endTime;
        public String text;
        /**
         * Flipped on every single-sentence tap in onPhotoTapped, so its value after a tap depends
         * on how many times that region has been tapped since parsing.
         */
        public boolean highlighted = true;

        /**
         * The plist gives a width and height, so they are turned into right and bottom edges here:
         * (10, 20, 100, 30) becomes RectF(10, 20, 110, 50). A null, empty or literal "null" text
         * is stored as an empty string, so later code only needs an isEmpty check.
         */
        public PageRect(float left, float top, float width, float height, float startTime, float splitTime, float endTime, String text) {
            this.rect = new RectF(left, top, left+width, top+height);
            this.startTime = startTime;
            this.splitTime = splitTime;
            this.endTime = endTime;
            if(StringUtils.isEmpty(text) || StringUtils.isEqual(text,"null"))
                this.text="";
            else
                this.text=text;
        }
    }

    /**
     * Created in loadSettings on the main thread before loadRectsAsync starts, because
     * LoadRectsTask posts its completion message through this field at the end of its run and
     * would fail if it were still null.
     */
    private PageHandler uiHandler;

    /**
     * Page count is fixed when the adapter is built in initViewPager, after loadPlistConfig may
     * have updated book.getPageCount(). Each position gets a fresh PageDetailFragment that knows
     * only its index and the book's local path flag.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int count;

        public ImagePagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            return PageDetailFragment.newInstance(position, book.getLocalPathFlag());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // Clears any Glide request bound to the fragment's view before the pager drops the
            // fragment, so a pending or finished image load is released instead of staying
            // attached to a view that is going away.
            Fragment fragment = (Fragment) object;

            GlideApp.with(fragment).clear(fragment.getView());
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Empty until bindViews sets it, either directly when getPointURL1 starts with "http" or later
     * from the server query's reply. The point button's click handler only shows a toast while it
     * is still empty.
     */
    private String pointUrl = "";
    public Book book;

    /**
     * A catalog row. A lesson string must end with '#' and a page number: "Lesson 1#12" gives
     * title "Lesson 1" and page 12. A lesson string without '#' or with a non-numeric tail makes
     * the constructor throw. Unit rows always have page 0.
     */
    static class CatalogItem{
        public static final int TYPE_LESSON = 0;
        public static final int TYPE_UNIT = 1;

        public final String title;
        public final int page;
        public final int type;
        /**
         * Filled in by buildItems: unitIndex is the position of the owning unit, itemIndex the
         * row's position in the whole flat list.
         */
        public int unitIndex, itemIndex;

        public CatalogItem(int type, String title) {
            this.type = type;
            if(type==TYPE_LESSON){
                this.page = Integer.parseInt(title.substring(title.lastIndexOf('#') + 1, title.length()));
                this.title = title.substring(0, title.lastIndexOf('#'));
            }else {
                this.page=0;
                this.title = title;
            }
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Flattens units into one list of unit header rows, each followed by that unit's lessons, and
     * renders the two kinds with different styles. A new adapter is built each time the catalog
     * popup opens, so it reflects whatever units holds at that moment.
     */
    private class CatalogAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionAdapter{
        class ViewHolder {
            TextView titleView;
            TextView pageView;
            ImageView iconView;
        }

        private ArrayList<CatalogItem> items = new ArrayList<>();
        //构建目录项：单元标题后跟该单元的课文
        public void buildItems(char start, char end) {
            // With units [U1 with 2 lessons, U2 with 1 lesson] the rows come out as U1(unit 0,
            // item 0), lesson(0,1), lesson(0,2), U2(1,3), lesson(1,4). itemIndex keeps counting
            // across units, while unitIndex advances once per unit.
            int index_unit = 0, index_all = 0;
            int unit_num = PageActivity.this.units.size();
            for(int i=0; i<unit_num; i++){
                CatalogItem unitItem = new CatalogItem(CatalogItem.TYPE_UNIT, PageActivity.this.units.get(i).title);
                unitItem.unitIndex = index_unit;
                unitItem.itemIndex = index_all ++;
                items.add(unitItem);
                int lesson_num = PageActivity.this.units.get(i).lessonCount();
                for(int j=0; j<lesson_num; j++){
                    CatalogItem lessonItem = new CatalogItem(CatalogItem.TYPE_LESSON, PageActivity.this.units.get(i).lessons.get(j));
                    lessonItem.unitIndex = index_unit;
                    lessonItem.itemIndex = index_all ++;
                    items.add(lessonItem);
                }
                index_unit ++;
            }
        }

        private LayoutInflater inflater;
        public CatalogAdapter(Context context){
            buildItems('A', 'Z');
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            // The row type doubles as the view type (0 lesson, 1 unit), which is why
            // getViewTypeCount returns 2 and why recycled views never cross between the two
            // styles.
            return items.get(position).type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        public CatalogItem getItemAt(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // Standard holder pattern: the three child views are looked up and auto-sized once
            // when a row view is inflated, and recycled views reuse the holder stored in the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.catalog_listitem, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.catalog_list_content1);
                holder.pageView = (TextView) view.findViewById(R.id.catalog_list_content2);
                holder.iconView = (ImageView) view.findViewById(R.id.catalog_list_icon);

                view.setTag(holder);
                com.zhy.autolayout.utils.AutoUtils.autoSize(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            CatalogItem item = items.get(i);
            holder.titleView.setText(item.title);
            // Shows the page number shifted by the book's page offset. Page 12 with offset 2 shows
            // "-10"; when the shift goes negative, for example page 1 with offset 3, the raw page
            // "1" is shown instead.
            int pageNum=item.page-book.getPageNumOffset();
            holder.pageView.setText( pageNum>=0?("-" + pageNum):(""+item.page));

            // Unit rows get the blue header look with no page or lock icon. Because list views
            // only recycle rows of the same view type, the lesson branch below never has to undo
            // this styling.
            if(item.type==CatalogItem.TYPE_UNIT) {
                view.setBackgroundColor(viewGroup.getResources().getColor(R.color.blue_light));
                holder.titleView.setTextColor(viewGroup.getResources().getColor(R.color.white));
                holder.titleView.setHeight(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(60));
                holder.pageView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
            }else {
                // The lock icon follows the same rule that locks pages in refreshPage, applied to
                // the lesson's start page. INVISIBLE rather than GONE keeps the icon's space so
                // lesson titles stay aligned.
                holder.iconView.setVisibility(isPayRequired(item.page,book)?View.VISIBLE:View.INVISIBLE);//付费图标
                holder.titleView.setHeight(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(120));
            }

            return view;
        }

        @Override
        public boolean isSectionHeader(int position) {
            if(position==1)
                return true;
            return false;
        }

    }

    /**
     * A unit's title plus its ordered lesson strings in "title#page" form, filled by LoadUnitsTask
     * and read by CatalogAdapter.buildItems.
     */
    static class UnitGroup
    {
        public int index;
        public String title;
        public ArrayList<String> lessons;
        public UnitGroup(int index,String title){
            this.lessons = new ArrayList<String>();
            this.index = index;
            this.title = title;
        }
        public void addLesson(int index,String lesson){
            // Inserts at the given position, so callers must pass an index no larger than the
            // current count. LoadUnitsTask passes 0, 1, 2 and so on, which appends in order.
            lessons.add(index,lesson);
        }
        public int lessonCount(){
            return lessons.size();
        }
    }

    /**
     * One list per page, indexed by page number. LoadRectsTask assigns the outer list before
     * filling it, so the UI thread can see it grow page by page; that is why readers compare the
     * page against pageRects.size() before indexing.
     */
    public List<List<PageRect>> pageRects;
    private ArrayList<UnitGroup> units = new ArrayList<UnitGroup>();

    PopupMenu drawMenu;
    /**
     * Passed to every playVoice call; set from the AutoPlay_Speed preference in loadSettings and
     * from the speed radio group in the settings popup.
     */
    public float playbackSpeed = 1.0f;
    /**
     * resetRoundRect hides the highlight by sizing it to these values plus 10 at an offset of -5,
     * so the hidden box still has bounds.
     */
    private float roundRectWidth = 50000, roundRectHeight = 50000;
    /**
     * The displayed image's bounds on screen as last reported by a fragment. A width of zero or
     * less means nothing has been reported yet, and the highlight-positioning code returns early
     * in that case.
     */
    private RectF scaleRect = new RectF(0, 0, 0, 0);
    private float scaleFactor = 1.0f;
    private ImageView roundRectView;
    private TextView noticeView;
    public MyJazzyViewPager viewPager;
    private ImageButton playButton;
    private FrameLayout lockView;
    private LinearLayout popMenuButton;
    private LinearLayout popMenuList;
    private int bookKind = 0;
    public DoodleView doodleView;//光笔绘制用的view

    private MusicPlayService musicService;
    /**
     * True from the moment a drag starts until the pager settles; taps that arrive in between are
     * ignored by onPhotoTapped.
     */
    private boolean pageScrolling = false;

    public AudioManager audioManager;
    private boolean serviceBound = false;
    /**
     * The split region whose first half was played by the last tap. It is compared by reference,
     * so only a second tap on the very same PageRect object plays the second half.
     */
    private PageRect pendingPlayRect = null;
    private ArrowLayout subtitleLayout;
    private TextView subtitleView;

    private Dialog mDownloadDialog;
    private ParagRectView paragRectView;

    //AutoPlay相关设置
    public boolean playing = false;
    public boolean autoPlayChinese = true;//控制自动朗读时，是否加入中文朗读
    public int autoPlayIntervalMs = 100;
    /**
     * rectIndex is the position, within the current page's list, of the sentence last tapped or
     * chosen for continuous play. playDelay is passed through to playContinuous when the play
     * button starts reading.
     */
    public int rectIndex = 0, playDelay = 0;
    /**
     * Passed as the end page and end sentence index when continuous play is not bounded by a
     * selected loop.
     */
    public int loopEndLimit = 10000, loopEndLimitIndex = 10000;
    /**
     * Passed as the advance flag to playContinuous for taps made during continuous play outside a
     * loop.
     */
    public boolean autoAdvance = false;
    private int loopState = 0;//段落循环状态：0-未设置，1-选起点，2-选终点，3-循环播放
    private int loopStartPage, loopEndPage, loopStartRectIndex, loopEndRectIndex;//后2个是页面内句子的index
    private boolean nightMode = false;//true夜间模式
    private ImageView loopStartView, loopEndView;//选取循环段落时的标识点
    private boolean subtitleVisible = false;//是否显示字幕

    /**
     * Loaded from the IS_USE_MEDIAPLAYER_OLD preference. While it is true, the settings popup
     * hides the speed row.
     */
    public boolean useOldPlayer = true;

    /**
     * Only a permanent loss abandons focus; after that the system sends no later GAIN, so a pause
     * recorded by pauseForFocusLoss can then only be resumed through the phone listener's
     * onCallIdle.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.
                                            OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                //重新获得焦点，恢复播放
                case AudioManager.AUDIOFOCUS_GAIN:
                    LogUtil.d("AudioFocus1", "AUDIOFOCUS_GAIN");
                    resumeFromFocus();
                    break;
                //长时间丢失焦点，暂停播放并放弃焦点
                case AudioManager.AUDIOFOCUS_LOSS:
                    LogUtil.d("AudioFocus1", "AUDIOFOCUS_LOSS");
                    pauseForFocusLoss();
                    audioManager.abandonAudioFocus(audioFocusListener);
                    break;
                //短暂性丢失焦点，暂停播放
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pauseForFocusLoss();
                    LogUtil.d("AudioFocus1", "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                // Ducking is only logged, so playback simply continues at whatever volume the
                // system applies.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    LogUtil.d("AudioFocus1", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
            }
        }
    };
    private boolean resumeAudioPending = false;//失去焦点时是否暂停了自动朗读

    /**
     * Stops continuous reading through togglePlay and records that it should resume later.
     * Single-sentence playback is paused without being recorded, so it is not resumed.
     * musicService is null until the service connects, hence the check.
     */
    private void pauseForFocusLoss() {
        if (playing) {
            togglePlay();//自动暂停
            resumeAudioPending = true;
        }else {
            if(musicService!=null) musicService.pausePlayback();
        }
    }
    /**
     * Resumes only what pauseForFocusLoss stopped, and clears the flag so a repeated GAIN or idle
     * event does not toggle playback twice. togglePlay repeats its own checks, so on a locked page
     * it shows the unlock dialog instead of playing.
     */
    private void resumeFromFocus() {
        if (resumeAudioPending) {
            togglePlay();//继续播放
            resumeAudioPending = false;
        }
    }

    /**
     * Maps call states onto the same pause and resume path as audio focus: a ringing call with
     * audible ring volume or an answered call pauses, and returning to idle resumes only if a
     * pause was recorded.
     */
    PhoneReceiver.CallStateListener phoneStateListener = new PhoneReceiver.CallStateListener() {
        @Override
        public void onCallIdle() {
            resumeFromFocus();
        }

        @Override
        public void onCallRinging() {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int volumeCall = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            if (volumeCall > 0) {
                //响铃音量为0时不用处理
                pauseForFocusLoss();
            }
        }

        @Override
        public void onCallOffhook() {
            pauseForFocusLoss();
        }
    };

    /**
     * Registered on the application context in registerPhoneReceiver, so onDestroy must unregister
     * it on that same context.
     */
    private PhoneReceiver phoneReceiver = new PhoneReceiver();

    @SuppressWarnings("deprecation")
    private void requestAudioFocus() {
        // Stored in the field so onDestroy and the focus-loss branch can abandon focus with the
        // same listener object.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 请求获取Audio焦点
        audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Kept as a field so onRequestPermissionsResult can forward the system's answer and the
     * rationale dialog can issue the request again.
     */
    private PermissionRequest permissionRequest;

    /**
     * On API 23 and later without READ_PHONE_STATE, asks for it with request code 2. Granting
     * registers the call receiver; denying only shows a toast, so call-based pausing stays off for
     * this session. On older systems, or when already granted, the receiver is registered at once.
     */
    private void requestPhonePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
            permissionRequest = PermissionRequest.with(this)
                .setRequestCode(2).setPermissions(new String[]{Manifest.permission.READ_PHONE_STATE})
                .setCallback(new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        registerPhoneReceiver();
                    }

                    @Override
                    public void onDenied() {
                        ToastUtil.showLongToastText(getApplicationContext(),
                                "您已拒绝了访问电话状态权限，来电话时智能停止课文播放功能被关闭");
                    }

                    @Override
                    public void onShowRationale(String[] permissions) {
                        new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(PageActivity.this)
                            .setTitle("")
                            .setMessage("为了开启来电话时智能停止课文播放功能，请允许访问来电状态权限")
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionRequest.setIgnoreRationale(true);
                                    permissionRequest.request();
                                }
                            })
                            .create().show();
                    }
                }).request();
        } else {
            registerPhoneReceiver();
        }
    }

    private void registerPhoneReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneReceiver.setCallStateListener(phoneStateListener);
        getApplicationContext().registerReceiver(phoneReceiver, intentFilter);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2)
            if(permissionRequest!=null)
                permissionRequest.onRequestPermissionsResult(permissions, grantResults);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestPhonePermission();
        requestAudioFocus();
        setContentView(R.layout.activity_page);
        LogUtil.d("PageActivity0", "onCreate");

        loadSettings();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because loadSettings reads the BookID extra through
        // getIntent() and would otherwise reload the previous book.
        setIntent(intent);
        LogUtil.d("PageActivity0", "onNewIntent");
        loadSettings();
    }

    /**
     * The order matters: the book is loaded, then loadPlistConfig updates page count and scaling,
     * then the pager is built from that count. uiHandler is created before the rect thread that
     * posts to it, and bindViews runs before resetRoundRect and setCurrentItem, which touch the
     * views it looks up.
     */
    private void loadSettings(){
        useOldPlayer = PrefsUtil.getBoolean(getApplicationContext(),"IS_USE_MEDIAPLAYER_OLD", true);
        // Index 1 means include the Chinese half during reading; any other stored index turns it
        // off. The index matches the child position in the settings popup's language group.
        if(PrefsUtil.getInt(getApplicationContext(), "AutoPlay_Language",1)==1) autoPlayChinese=true;
        else autoPlayChinese=false;
        // Stored index to pause between sentences: 0 gives 500 ms, 1 gives 1000 ms, 2 gives 3000
        // ms, and anything else falls back to 1000 ms.
        switch (PrefsUtil.getInt(getApplicationContext(), "AutoPlay_TimeSpan",1))
        {
            case 0: autoPlayIntervalMs = 500; break;
            case 1: autoPlayIntervalMs = 1000; break;
            case 2: autoPlayIntervalMs = 3000; break;
            default: autoPlayIntervalMs = 1000; break;
        }
        // Stored index to playback rate: 0 gives 0.5, 1 gives 0.7, 2 gives 1.0, 3 gives 1.5, and
        // any other value gives 1.0.
        switch (PrefsUtil.getInt(getApplicationContext(), "AutoPlay_Speed",2))
        {
            case 0: playbackSpeed = 0.5f; break;
            case 1: playbackSpeed = 0.7f; break;
            case 2: playbackSpeed = 1.0f; break;
            case 3: playbackSpeed = 1.5f; break;
            default: playbackSpeed = 1.0f; break;
        }

        //媒体音量低于最大音量的一半时，调到一半
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Integer division: with a maximum of 15 the threshold is 7, so a current volume of 5 is
        // raised to 7 while a volume of 7 or more is left alone.
        if(am.getStreamVolume(AudioManager.STREAM_MUSIC)<am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2)
            am.setStreamVolume(AudioManager.STREAM_MUSIC,am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2,AudioManager.FLAG_PLAY_SOUND);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int lastShowPage;
        try {
            // A missing BookID extra falls back to id 1. A null result from the database means no
            // such row, so the activity closes before any view is touched.
            book = MyApplication.getInstance().getDb().findById(Book.class, getIntent().getIntExtra("BookID", 1));
            if(book==null){
                ToastUtil.showLongToastText(getApplicationContext(), "找不到该书,请尝试重启软件");
                finish();
                return;
            }
            // Subtitles start switched on only for books whose local path flag counts as English;
            // the settings switch can change this for the session.
            subtitleVisible = AppConfig.isEnglishCode(book.getLocalPathFlag());
            lastShowPage = book.getLastPage();
            LogUtil.d("PageActivity0", "bookId"+getIntent().getIntExtra("BookID",1)+" lastPage:"+book.getLastPage());
        }catch (Exception exc) {
            CrashHandler.sendCrashReport("pageActivity数据库操作错误：" + exc.getMessage(),getApplicationContext());
            LogUtil.e(exc.getMessage(),exc);
            if(StringUtils.contains(exc.getMessage(),"database or disk is full"))
                ToastUtil.showLongToastText(getApplicationContext(), "磁盘/内存不足，请清理后再打开");
            else
                ToastUtil.showLongToastText(getApplicationContext(), "");
            finish();
            return;
        }

        // The config is read a second time before giving up. Each attempt re-parses the file from
        // scratch, so fields written by a failed first attempt are simply overwritten.
        if (!loadPlistConfig())
        {
            ToastUtil.showShortToastText(getApplicationContext(), "");
            if (!loadPlistConfig()) {
                finish();
                return;
            }
        }

        initViewPager(lastShowPage);
        loadUnitsAsync();

        // Handler's default constructor binds to the current thread's looper, which here is the
        // main thread, so refreshPage triggered by the worker thread's message runs on the UI
        // thread.
        uiHandler = new PageHandler(this);

        loadRectsAsync();

        bindViews();

        bindMusicService();

        // Needs the views from bindViews; it also stops any playback, although the service is
        // usually not connected yet at this point.
        resetRoundRect();

        // For page 0 the pager is already on that item, so no onPageSelected fires and the first
        // refreshPage for that page comes only from PageHandler, with download and lock checks
        // turned off.
        viewPager.setCurrentItem(lastShowPage);

        try {
            // The per-page drawing is a PNG under the app's file directory, built from the local
            // path flag and the page index; loadPage, saveBitmap and hideMenu build the same path
            // shape.
            doodleView.setPath(FileUtil.getFileDir(getApplicationContext()) + book.getLocalPathFlag() + File.separator + "" + File.separator + viewPager.getCurrentItem() + ".png");
        }catch (Exception e){
            if(book==null) CrashHandler.sendCrashReport("mDoodleView.init mBook==null:" + e.getMessage(),getApplicationContext());
        }
    }

    @Override
    public void onResume() {
        LogUtil.d("PageActivity0", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.d("PageActivity0", "onPause");
        try{
            DbManager db = MyApplication.getInstance().getDb();

            // Saving the current page as lastPage is what lets the next open of this book start on
            // the same page. Errors are only logged so pausing never fails.
            book.setLastPage(viewPager.getCurrentItem());
            db.saveOrUpdate(book);
        }catch (Exception e){
            LogUtil.d("PageActivity0",e);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.d("PageActivity0", "onStop");
		super.onStop();
    }

    /**
     * Nothing, not even fragment state, is written here, so a recreated activity rebuilds
     * everything from the database and the plist in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //不保存状态
    }

    @Override
    protected void onDestroy() {
        LogUtil.d("PageActivity0", "onDestroy");
        super.onDestroy();
        // Drops pending handler messages so a late completion message cannot refresh the page
        // after teardown. The receiver may never have been registered if the permission was
        // denied, which is why that IllegalArgumentException is swallowed.
        unbindMusicService();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        if (doodleView != null)
        {
            doodleView.recycleBitmaps();
            doodleView = null;
        }

        try {
            if (phoneReceiver != null)
                getApplicationContext().unregisterReceiver(phoneReceiver);
        } catch (IllegalArgumentException e) {
            // phoneReceiver not registered.
        }

        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            LogUtil.d("AudioFocus1", "AudioFocus1"+" Destroy");
        }
	}

    /**
     * Hides the sentence highlight (which also hides the subtitle), stops the loop marker
     * animations and single-sentence playback, and clears the drawing layer. It runs before every
     * page change so no highlight carries over to another page.
     */
    public void resetRoundRect() {
        setRoundRectBounds(((int) roundRectWidth)+10, ((int) roundRectHeight)+10, -5, -5, false);
        loopStartView.clearAnimation();
        loopEndView.clearAnimation();
        if(musicService!=null) musicService.stopPlayback();
        if(doodleView!=null) doodleView.clear();//doodleView可能还没初始化，所以判空
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // While drawing is enabled, touches that reach the activity go to the doodle layer instead
        // of the normal handling.
        return doodleView.isDoodleEnabled()  ?
                doodleView.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public void onMatrixChanged(RectF scaleRect, float baseWidth, float baseHeight){
        this.scaleRect = scaleRect;
        scaleFactor = scaleRect.width()/baseWidth;
        //未缩放时显示涂鸦层，缩放后隐藏
        if (Math.abs(scaleRect.height()-baseHeight)<1 )
            setOverlayVisible(false);
        else
            setOverlayVisible(true);

        if(roundRectView.getVisibility()== View.VISIBLE) {
            int curPage = viewPager.getCurrentItem();
            // The rect list may still be loading, or rectIndex may point past the current page's
            // list after a page change; in those cases the highlight is left where it was.
            if (pageRects == null || curPage>=pageRects.size() || rectIndex<0 || rectIndex>=pageRects.get(curPage).size()) return;
            if(scaleRect.width()<=0) return;
            int roundRectLeft = (int)(pageRects.get(curPage).get(rectIndex).rect.left / book.SCRX* scaleRect.width() + scaleRect.left);
            int roundRectTop = (int)(pageRects.get(curPage).get(rectIndex).rect.top / book.SCRY* scaleRect.height() + scaleRect.top);
            setRoundRectBounds((int)(pageRects.get(curPage).get(rectIndex).rect.width()/book.SCRX* scaleRect.width()),(int)(pageRects.get(curPage).get(rectIndex).rect.height()/book.SCRY* scaleRect.height()), roundRectLeft, roundRectTop, true);
        }
    }

    @Override
    public void onPhotoTapped(float x, float y, float clickedX, float clickedY, RectF scaleRect, float scaleFactor) {
        if(lockView.getVisibility()==View.VISIBLE) {
            showUnlockDialog();
            return;
        }

        try {
            this.scaleRect = scaleRect;
            this.scaleFactor = scaleFactor;
            int curPage = viewPager.getCurrentItem();
            if (curPage >= pageRects.size()) return;
            int index = findRectIndex(curPage, x * book.SCRX, y * book.SCRY);
            // Taps outside every region, taps during a page swipe, and taps while drawing all hide
            // the subtitle and do nothing else.
            if (index < 0 || pageScrolling ||doodleView.isDoodleEnabled()) {
                subtitleLayout.setVisibility(View.INVISIBLE);
                return;//点击位置不在句子范围内，隐藏字幕
            }

            rectIndex = index;
            // Loop selection, first tap: the tapped sentence becomes the loop start, its marker is
            // animated, and the next tap will choose the end.
            if (loopState == 1) {
                loopStartPage = viewPager.getCurrentItem();
                loopStartRectIndex = index;
                updateLoopAnimation(viewPager.getCurrentItem());
                loopState = 2;
                ToastUtil.showLongToastText(getApplicationContext(), "");
                return;
            } else if (loopState == 2) {
                loopEndPage = viewPager.getCurrentItem();
                loopEndRectIndex = index;
                updateLoopAnimation(viewPager.getCurrentItem());
                playing = true;
                playButton.setBackgroundResource(R.drawable.stop);
                loopState = 3;//进入段落循环状态
                if (loopEndPage < loopStartPage || (loopEndPage == loopStartPage && loopEndRectIndex < loopStartRectIndex)) {
                    int temp = loopStartPage;
                    loopStartPage = loopEndPage;
                    loopEndPage = temp;
                    temp = loopStartRectIndex;
                    loopStartRectIndex = loopEndRectIndex;
                    loopEndRectIndex = temp;
                    updateLoopAnimation(loopStartPage);
                }
                paragRectView.setRegions(false, null,1,1);
                musicService.playContinuous(400, loopStartPage, loopStartRectIndex, 0, loopEndPage, loopEndRectIndex,true, loopStartPage, loopStartRectIndex);
                return;
            }
            else {
                // While looping, a tap restarts continuous play at the tapped sentence, keeping
                // the loop bounds if the page is inside the loop. A tap on a page outside the loop
                // plays onward without bounds. When looping is selected but playback is stopped,
                // taps do nothing.
                if (loopState == 3) {
                    if (playing) {
                        if (curPage >= loopStartPage && curPage <= loopEndPage)
                            musicService.playContinuous(0, loopStartPage, loopStartRectIndex, 0, loopEndPage, loopEndRectIndex, true, curPage, index);
                        else
                            musicService.playContinuous(0, viewPager.getCurrentItem(), index, 0, loopEndLimit, loopEndLimitIndex, autoAdvance, viewPager.getCurrentItem(), index);
                    }
                } else {
                    if (playing) {
                        musicService.playContinuous(0, viewPager.getCurrentItem(), index, 0, loopEndLimit, loopEndLimitIndex, autoAdvance, viewPager.getCurrentItem(), index);
                    } else {
                        // Single-sentence playback. The audio file is chosen by page through the
                        // book's voice index; a negative index is reported, but it is still used
                        // to build the file name.
                        final String localPathFlag = book.getLocalPathFlag();
                        final String path = localPathFlag + File.separator + "" + File.separator;
                        if (book.getVoiceFileIndexByPage(getApplicationContext(), viewPager.getCurrentItem()) < 0)
                        {
                            CrashHandler.sendCrashReport("" + viewPager.getCurrentItem()+" voiceSplit:"+book.getVoiceSplit(getApplicationContext()),getApplicationContext());
                            LogUtil.d("Voice1","" + viewPager.getCurrentItem()+" voiceSplit:"+book.getVoiceSplit(getApplicationContext()));
                        }
                        final String voice = "" + book.getVoiceFileIndexByPage(getApplicationContext(), viewPager.getCurrentItem());
                        // A valid split plays the region in two halves. With start 2.0, split 4.5
                        // and end 7.0, the first tap plays 2.0–4.5 and remembers the region, a
                        // second tap on the same region plays 4.5–7.0 and forgets it, and a third
                        // tap plays 2.0–4.5 again. With autoPlayChinese off, every tap repeats the
                        // first half. The two background styles mark which half is playing.
                        if(pageRects.get(curPage).get(index).splitTime>0 && pageRects.get(curPage).get(index).splitTime > pageRects.get(curPage).get(index).startTime &&
                                pageRects.get(curPage).get(index).splitTime < pageRects.get(curPage).get(index).endTime) {
                            //上一次点读的是同一句英文时，接着读中文
                            if (pendingPlayRect != null && pendingPlayRect == pageRects.get(curPage).get(index) && autoPlayChinese) {
                                setRoundRectBackground(2);
                                LogUtil.d("PageActivity","playVoice点读 发送消息读中文");
                                musicService.playVoice(path + voice, voice, pageRects.get(curPage).get(index).splitTime, pageRects.get(curPage).get(index).endTime, 0,playbackSpeed);
                                pendingPlayRect = null;
                            } else {
                                setRoundRectBackground(1);
                                LogUtil.d("PageActivity","playVoice点读 发送消息读英文");
                                musicService.playVoice(path + voice, voice, pageRects.get(curPage).get(index).startTime, pageRects.get(curPage).get(index).splitTime, 1,playbackSpeed);
                                pendingPlayRect = pageRects.get(curPage).get(index);
                            }
                        }else {
                            // Regions without a usable split play start to end. Clearing
                            // pendingPlayRect makes the next tap on a split region start again
                            // with its first half.
                            setRoundRectBackground(1);
                            LogUtil.d("PageActivity","playVoice点读 发送消息读全文");//整段播放
                            musicService.playVoice(path + voice, voice, pageRects.get(curPage).get(index).startTime, pageRects.get(curPage).get(index).endTime, 0,playbackSpeed);
                            pendingPlayRect = null;
                        }

                        pageRects.get(curPage).get(index).highlighted = !pageRects.get(curPage).get(index).highlighted;
                        // The two values passed here are used by showRoundRectAt as the base image
                        // width and height when scaling the rect, and by showSubtitle as the
                        // parent size, not as a tap position.
                        showRoundRectAt(clickedX, clickedY);
                    }
                }
            }
        }catch (Exception e){};
    }

    /**
     * Switches the highlight's background between the styles for a whole or first-half sentence
     * (1) and a second half (2); any other type value leaves the background unchanged.
     */
    public void setRoundRectBackground(int type)
    {
        switch (type){
            case 0:
                roundRectView.setBackgroundColor(Color.parseColor(""));
                break;
            case 1:
                roundRectView.setBackgroundResource(R.drawable.bg_round_rect_1);
                break;
            case 2:
                roundRectView.setBackgroundResource(R.drawable.bg_round_rect_2);
                break;
        }
    }

    /**
     * The view is made visible before the guards, so with missing data it shows at its old bounds.
     * The target is the rect's fraction of book.SCRX times the base width times scaleFactor plus
     * the image offset: left 200 of 1000, base 1080, scale 1 and offset 0 give 216. The subtitle
     * is placed at the target at once, while the box slides there over 300 ms.
     */
    public void showRoundRectAt(float clickedX, float clickedY) {
        roundRectView.setVisibility(View.VISIBLE);
        int curPage = viewPager.getCurrentItem();
        if (pageRects == null || curPage>=pageRects.size() || rectIndex<0 || rectIndex>=pageRects.get(curPage).size()) return;
        if(scaleRect.width()<=0) return;
        final int oldLeft = roundRectView.getLeft();
        final int oldTop = roundRectView.getTop();
        final int oldWidth = roundRectView.getWidth();
        final int oldHeight = roundRectView.getHeight();
        final int newLeft = (int)(pageRects.get(curPage).get(rectIndex).rect.left / book.SCRX* clickedX *scaleFactor+ scaleRect.left);
        final int newTop = (int)(pageRects.get(curPage).get(rectIndex).rect.top / book.SCRY* clickedY * scaleFactor + scaleRect.top);
        final int newWidth = (int)(pageRects.get(curPage).get(rectIndex).rect.width()/book.SCRX*clickedX*scaleFactor);
        final int newHeight = (int)(pageRects.get(curPage).get(rectIndex).rect.height()/book.SCRY*clickedY*scaleFactor);

        //字幕
        showSubtitle((int)clickedX, (int)clickedY, newLeft, newTop, newWidth, newHeight, pageRects.get(curPage).get(rectIndex).text);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float factor = (Float) animation.getAnimatedValue();
                // Linear blend from the old bounds to the new ones: at factor 0.5, a box moving
                // from left 100 to left 300 sits at left 200.
                setRoundRectBounds(
                        (int) (oldWidth + (newWidth - oldWidth) * factor),
                        (int) (oldHeight + (newHeight - oldHeight) * factor),
                        (int) (oldLeft + (newLeft - oldLeft) * factor),
                        (int) (oldTop + factor * (newTop - oldTop)),
                        true);
            }
        });
        valueAnimator.start();
    }

    private void initViewPager(int currentIndex) {
        viewPager = (MyJazzyViewPager) findViewById(R.id.view_pager);
        viewPager.setTransitionEffect(MyJazzyViewPager.TransitionEffect.Standard);
        viewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(),
                book.getPageCount()));
        viewPager.setPageMargin(0);
        // Devices reporting more than 256 MB of memory class keep two pages on each side alive;
        // all others keep one, limiting how many page images stay loaded.
        viewPager.setOffscreenPageLimit(DeviceInfo.getMemoryClassMb(this) > 256 ? 2 : 1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // Starting a drag clears the highlight and stops single playback. When the pager
                // settles, the drawing layer loads the PNG for the page now showing.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {//开始滑动
                    resetRoundRect();
                    pageScrolling = true;
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {//滑动结束
                    pageScrolling = false;
                    if (doodleView != null) {
                        doodleView.loadPage(viewPager.getCurrentItem(), FileUtil.getFileDir(getApplicationContext()) + book.getLocalPathFlag() + File.separator + "" + File.separator + viewPager.getCurrentItem() + ".png");
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int toPage) {
                LogUtil.d("PageActivity", "onPageSelected000000000000000000000000000000");
		        int count = viewPager.getChildCount();
                for (int i=0;i<count;i++)
                {
                    final View child = viewPager.getChildAt(i);
                    if (null!=child)
                    {
                        try {
                            if (child instanceof PhotoView) {
                                PhotoView pv = (PhotoView) child;
                                pv.setScaleType(ImageView.ScaleType.FIT_XY);
                                pv.setScale(1.0f);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                LogUtil.d("PageActivity", "RefreshPage00000000000000000000");
                refreshPage(toPage, true);
            }
        });
    }

    //判断第num页是否需要付费
    private boolean isPayRequired(int num,Book book)
    {
        if(AppConfig.isReleaseBuild()) return (num >= 6 && !FileUtil.isBookAvailable(getApplicationContext(), book));
        return (num>=book.getPageCount()*3/10  && !FileUtil.isBookAvailable(getApplicationContext(), book));
    }

    //该页图片不存在且有下载地址时，弹出下载对话框
    private boolean checkDownload(final int num)
    {
        if(AppConfig.isReleaseBuild() && !FileUtil.isFile(FileUtil.getFileDir(getApplicationContext()) + book.getLocalPathFlag() + File.separator + "" + File.separator + num + ".jpg"))
        {
            final String zipPathPrefix = FileUtil.getZipPathPrefix(getApplicationContext(), book);
            if (!StringUtils.isEmpty(zipPathPrefix)) {
                if (mDownloadDialog == null)
                    mDownloadDialog = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(PageActivity.this).setMessage(getString(R.string.download_tittle))
                            .setPositiveButton(getString(R.string.download_positive),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Downloads need at least 100 MB free on external
                                            // storage; below that only a toast is shown.
                                            if(DeviceInfo.getSdCardAvailableMb()<100)
                                            {
                                                ToastUtil.showShortToastText(getApplicationContext(),"SD卡空间不足，请清理后再来下载");
                                            }
                                            else FileUtil.downloadBookZip(PageActivity.this, book, zipPathPrefix);
                                        }
                                    }).create();
                mDownloadDialog.show();
                return true;
            }
        }
        return false;
    }
    //刷新页面状态：加锁、翻页按钮、循环段落标识及自动朗读
    public void refreshPage(int toPage,boolean bCheckDownload)
    {
        try{
            // Lock and account checks run only when asked for and when no download dialog was
            // shown; the PageHandler path passes false and updates only the notice, buttons,
            // overlays and playback.
            if (bCheckDownload && !checkDownload(toPage)) {
                if (!isPayRequired(toPage, book)) {
                    lockView.setVisibility(View.GONE);
                    if (AppConfig.isReleaseBuild()) {
                        // A book that counts as available but has no stored user name or Cmob flag
                        // closes the screen once the reader passes the free range; for example, in
                        // a release build, page 6 with an empty user name calls finish().
                        if (toPage > 5 && FileUtil.isBookAvailable(getApplicationContext(), book)) {
                            if (StringUtils.isEmpty(AppConfig.getUserName(getApplicationContext())) ||
                                    StringUtils.isEmpty(AppConfig.getCmobFlag(getApplicationContext()))) {
                                finish();
                            }
                        }
                    }else if (toPage > book.getPageCount()*3/10 && FileUtil.isBookAvailable(getApplicationContext(), book)) {
                        if (StringUtils.isEmpty(AppConfig.getUserName(getApplicationContext())) ||
                                StringUtils.isEmpty(AppConfig.getCmobFlag(getApplicationContext()))) {
                            finish();
                        }
                    }
                }else {
                    lockView.setVisibility(View.VISIBLE);
                    // Reaching a locked page during continuous reading stops it through the unlock
                    // dialog, which calls stopPlayback first.
                    if(playing) showUnlockDialog();
                }

            }
            if(pageRects!=null && toPage<pageRects.size() && pageRects.get(toPage)!=null) {
                // The notice appears on pages whose rect list is empty, meaning nothing on them
                // can be tapped.
                noticeView.setVisibility(pageRects.get(toPage).size() <= 0 ? View.VISIBLE : View.GONE);
            }
        findViewById(R.id.prev_btn).setVisibility(toPage == 0 ? View.INVISIBLE : View.VISIBLE);//第0页隐藏向前翻页按钮
        // The next button's visibility is set only once some rect data exists; until then it keeps
        // its previous state.
        if(pageRects !=null)
            findViewById(R.id.next_btn).setVisibility((toPage == book.getPageCount()-1) ? View.INVISIBLE : View.VISIBLE);//最后1页隐藏向后翻页按钮

            // During loop selection the selectable regions of the current page are drawn; in every
            // other state the region overlay is cleared.
            if (loopState== 1 || loopState == 2) {
                if(pageRects!=null && viewPager.getCurrentItem()<pageRects.size() && pageRects.get(viewPager.getCurrentItem())!=null)
                    paragRectView.setRegions(true, pageRects.get(viewPager.getCurrentItem()), book.SCRX,book.SCRY);
            } else {
                paragRectView.setRegions(false, null,1,1);
            }

            updateLoopAnimation(toPage);
            // A page change during reading restarts continuous play on the new page. Inside the
            // loop range it keeps the loop bounds and starts at the loop's start sentence on the
            // loop's first page, or at sentence 0 on later pages. Outside the range it reads from
            // sentence 0 without a loop.
            if (playing) {
                if (loopState == 3 && toPage >= loopStartPage && toPage <= loopEndPage) {
                    musicService.playContinuous(0, loopStartPage, loopStartRectIndex, 0, loopEndPage, loopEndRectIndex, true, toPage, toPage == loopStartPage ? loopStartRectIndex : 0);
                } else {
                    LogUtil.d("PageActivity","playContinuous 00000000000000000000");
                    musicService.playContinuous(0, toPage, 0, 0, 10000, 10000, false, toPage, 0);
                }
            }
        }catch (NullPointerException e) {
            String result = "";
            if(musicService==null) result += "PageActivity RefreshPage:"+"musicPlayService==null ";
            if(book==null) result += "mBook== null ";
            if(pageRects ==null) result += "mPageRects== null ";
            if(paragRectView==null) result += "mParagRectView== null ";
        }
    }

    //更新段落循环开始和结束标识的动画
    private void updateLoopAnimation(int toPage)
    {
        if (loopState != 2) {
            loopStartView.clearAnimation();
            LogUtil.d("Animation", "000 " + loopStartView.getVisibility());
        }
        loopEndView.clearAnimation();
        if ((playing && loopState == 3 && toPage >= loopStartPage && toPage <= loopEndPage) || loopState == 1 || loopState == 2) {
            // When the end is picked on the start's own page, the start marker is already in
            // place, so it is not animated again.
            if (toPage == loopStartPage && !(loopState == 2 && loopStartPage == loopEndPage)) {
                // The start marker goes to the top-left of the start sentence: rect.left 300 with
                // book.SCRX 1000 on a 1080-wide pager gives 324, minus a quarter of the marker
                // width.
                TranslateAnimation translateX = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, pageRects.get(loopStartPage).get(loopStartRectIndex).rect.left / book.SCRX * viewPager.getWidth() - loopEndView.getWidth()/4, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, pageRects.get(loopStartPage).get(loopStartRectIndex).rect.top / book.SCRY * viewPager.getHeight() - loopEndView.getHeight()*4/5);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setDuration(300);
                animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animationSet.addAnimation(translateX);
                animationSet.setFillAfter(true);
                LogUtil.d("Animation", "111 " + loopStartView.getVisibility());
                loopStartView.startAnimation(animationSet);
                LogUtil.d("Animation", "222 " + loopStartView.getVisibility());
            }
            if (toPage == loopEndPage) {
                // The end marker slides in from the pager's right and bottom edges to the end
                // sentence's bottom-right corner, scaled the same way as the start marker.
                TranslateAnimation translateX = new TranslateAnimation(Animation.ABSOLUTE, viewPager.getRight(), Animation.ABSOLUTE, pageRects.get(loopEndPage).get(loopEndRectIndex).rect.right / book.SCRX * viewPager.getWidth() - loopEndView.getWidth()*3/4, Animation.ABSOLUTE, viewPager.getBottom(), Animation.ABSOLUTE, pageRects.get(loopEndPage).get(loopEndRectIndex).rect.bottom / book.SCRY * viewPager.getHeight() - loopEndView.getHeight()/5);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setDuration(300);
                animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animationSet.addAnimation(translateX);
                animationSet.setFillAfter(true);
                loopEndView.startAnimation(animationSet);
            }
        }
    }

    /**
     * Stops continuous reading in the service and resets the play button and flag. It needs a
     * connected service.
     */
    public void stopPlayback()
    {
        musicService.stopContinuous();
        playButton.setBackgroundResource(R.drawable.play);
        playing = false;
    }

    private void showUnlockDialog() {
        // Playback always stops first. If the book has become available, the lock simply lifts and
        // a download is offered if the page image is missing.
        stopPlayback();

        if (FileUtil.isBookAvailable(getApplicationContext(), book)) {
            lockView.setVisibility(View.GONE);
            checkDownload(viewPager.getCurrentItem());
        } else {
            // When a saved trade number exists, a login with the saved account is started before
            // the dialog, and the button re-checks availability in case that login unlocked the
            // book meanwhile.
            if (MyApplication.getInstance().hasOutTradeNo()) {
                MyApplication.getInstance().loginWithSavedAccount();
            }
            new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(PageActivity.this)
                    .setTitle(getString(R.string.unlock_tittle))
                    .setMessage(getString(R.string.unlock_content))
                    .setPositiveButton(getString(R.string.unlock_one), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (FileUtil.isBookAvailable(getApplicationContext(), book)) {
                                lockView.setVisibility(View.GONE);
                                checkDownload(viewPager.getCurrentItem());
                            } else {
								PayManager payManager = new PayManager(PageActivity.this);
								if (!payManager.verifyPurchase(book))
									return;

                                Intent intent;
                                // Builds that are neither release nor debug go through
                                // PayConfirmActivity with a one-book list under request code 3;
                                // release and debug builds open PayActivity with the single book
                                // id under code 2.
                                if (!AppConfig.isReleaseBuild() && !AppConfig.isDebugBuild()) {
                                    intent = new Intent(PageActivity.this, PayConfirmActivity.class);
                                    ArrayList<Integer> bookIds = new ArrayList<Integer>();
                                    bookIds.add(book.getId());
                                    intent.putIntegerArrayListExtra("bookIds", bookIds);
                                    startActivityForResult(intent, 3);
                                } else {
                                    intent = new Intent(PageActivity.this, PayActivity.class);
                                    intent.putExtra("bookId", book.getId());
                                    startActivityForResult(intent, 2);
                                }
                            }
                        }
                    }).create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 2:
            case 3:
                // Both pay screens signal success with result code 100; only then is the page
                // refreshed with lock checks on, which hides the lock.
                if (resultCode != 100)
                    break;
                refreshPage(viewPager.getCurrentItem(), true);
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    // The word screen returns its last kind, which is passed back to it on the
                    // next launch, and may return a page. Only pages from 1 up to the last page
                    // are jumped to, so a returned 0 or -1 leaves the current page.
                    bookKind = intent.getIntExtra("iKind",0);

                    int iLastPageIndex = intent.getIntExtra("curPage", -1);
                    if (iLastPageIndex > 0 && iLastPageIndex < book.getPageCount()) {//用户切换了页
                        resetRoundRect();
                        viewPager.setCurrentItem(iLastPageIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void loadRectsAsync(){
        new Thread(new LoadRectsTask(this)).start();
    }

    private void loadUnitsAsync(){
        // Cleared before the thread refills it, so a catalog opened while parsing shows only the
        // units added so far.
        units.clear();
        new Thread(new LoadUnitsTask(this)).start();
    }

    /**
     * Parses the book's unit and lesson plist on a worker thread into units. It holds the activity
     * weakly and gives up if the activity is gone or finishing.
     */
    private class LoadUnitsTask implements Runnable
    {
        WeakReference<PageActivity> activityRef;
        public LoadUnitsTask(PageActivity self) {
            this.activityRef = new WeakReference<PageActivity>(self);
        }

        @Override
        public void run() {
            PageActivity self = activityRef == null ? null : activityRef.get();
            if (self == null || self.isFinishing())
                return;

            PListParser parser = new PListParser();
            parser.setHandler(new PListXMLHandler());
            InputStream stream = null;
            {
                final String localPathFlag = self.book.getLocalPathFlag();
                final String path = localPathFlag + File.separator + "";
                try {
                    // The encrypted file is opened by its folder path and by the last path segment
                    // used as its name.
                    stream = FileUtil.openEncryptedStream(self, path, path.substring(path.lastIndexOf(File.separator)+1, path.length()));
                    parser.parse(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                    Looper.prepare();
                    ToastUtil.showShortToastText(self.getApplicationContext(), "");
                    PageActivity.this.finish();
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    return;
                } finally {
                    IoUtil.closeQuietly(stream);
                }
            }
            PListXMLHandler handler = parser.getHandler();
            Dict dict = (Dict)handler.getPlist().getRootElement();

            Map configMap = dict.getConfigMap();

            // Unit titles come from the "unitname" dictionary under keys "unitname - 1" to
            // "unitname - N", one-based: three keys give units 0 to 2.
            Dict unitsDict = (Dict) (configMap.get("unitname"));
            Map unitsMap = unitsDict.getConfigMap();
            for (int i=0; i<unitsMap.keySet().size(); ++i) {
                PListString item = (PListString)unitsMap.get("unitname - " + (i+1));
                UnitGroup unit = new UnitGroup(i,item.getValue());
                self.units.add(i,unit);
            }
            // Every root key except one is assumed to be a "unit - k" dictionary, one-based, whose
            // lessons sit under "lesson - 0" upward, zero-based. A missing key yields null, and
            // the cast or getValue then throws on this thread.
            for (int i=0; i<configMap.keySet().size()-1; ++i) {
                Dict item = (Dict)(configMap.get("unit - "+(i+1)));
                Map lessonsMap = item.getConfigMap();
                for (int j=0;j<lessonsMap.keySet().size();++j){
                    PListString lesson = (PListString)lessonsMap.get("lesson - "+j);
                    self.units.get(i).addLesson(j,lesson.getValue());
                }
            }
        }
    }
    /**
     * Parses the book's rect plist on a worker thread into pageRects, one list per page, then
     * notifies the UI thread. Root keys are "Page0" to "PageN-1", each holding "rect0" upward.
     */
    private class LoadRectsTask implements Runnable
    {
        WeakReference<PageActivity> activityRef;
        public LoadRectsTask(PageActivity self) {
            this.activityRef = new WeakReference<PageActivity>(self);
        }

        @Override
        public void run() {
            PageActivity self = activityRef == null ? null : activityRef.get();
            if (self == null || self.isFinishing())
                return;

            PListParser parser = new PListParser();
            parser.setHandler(new PListXMLHandler());
            InputStream stream = null;

            {
                final String localPathFlag = self.book.getLocalPathFlag();
                final String path = localPathFlag + File.separator + "";
                try {
                    stream = FileUtil.openEncryptedStream(self.getApplicationContext(), path, path.substring(path.lastIndexOf(File.separator)+1, path.length()));
                    parser.parse(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                    Looper.prepare();
                    ToastUtil.showShortToastText(self.getApplicationContext(), "");
                    PageActivity.this.finish();
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    return;
                } finally {
                    IoUtil.closeQuietly(stream);
                }
            }

            PListXMLHandler handler = parser.getHandler();
            Dict dict = (Dict)handler.getPlist().getRootElement();

            Map configMap = dict.getConfigMap();

            // Assigned before it is filled, so the UI sees pages appear one by one; the key count
            // only presizes the list.
            self.pageRects = new ArrayList<List<PageRect>>(configMap.keySet().size());
            for (int i=0; i<configMap.keySet().size(); ++i) {
                Dict page = (Dict) configMap.get("Page" + String.valueOf(i));

                Map pageMap = page.getConfigMap();
                List<PageRect> pageRects = new ArrayList<PageRect>();

                for (int j=0; j<pageMap.keySet().size(); ++j) {
                    PListString rect = (PListString)(pageMap.get("rect" + String.valueOf(j)));
                    // Each value splits on "-": field 0 is the "x,y,w,h" frame, fields 1 to 3 are
                    // the start, split and end times, and an optional field 4 is the text.
                    // "10,20,100,30-1.5-3.0-4.2-Hello" gives rect (10,20,110,50), times
                    // 1.5/3.0/4.2 and text "Hello". Text containing "-" keeps only its first
                    // piece.
                    String[] strings = StringUtils.split(rect.getValue(), "-");
                    if (strings != null && strings.length > 0){
                        String rectString = StringUtils.replaceAll(strings[0],new String[]{},new String[]{});
                        LogUtil.d("String",rectString);
                        String[] frameString = StringUtils.split(rectString.trim(), ",");
                        // Fewer than four fields in the value or the frame stops the whole parse
                        // with a toast naming the page and rect and finishes the screen; message 1
                        // is then never sent.
                        if (frameString != null && strings.length >= 4 && frameString.length >= 4) {
                            String text = "";
                            if(strings.length>=5 && !StringUtils.isEmpty(strings[4]) && !StringUtils.isEqual(strings[4],"(null)"))
                                text = strings[4];
                            PageRect pageRect = new PageRect(StringUtils.toFloat(frameString[0].trim()), StringUtils.toFloat(frameString[1].trim()), StringUtils.toFloat(frameString[2].trim()), StringUtils.toFloat(frameString[3].trim()), StringUtils.toFloat(strings[1]), StringUtils.toFloat(strings[2]), StringUtils.toFloat(strings[3]), text);
                            LogUtil.d("String",pageRect.rect.toString()+pageRect.startTime+"-"+pageRect.splitTime+"-"+pageRect.endTime);
                            // Because empty rects are skipped, list positions stop matching the
                            // "rectN" numbering after the first skipped rect; rectIndex and the
                            // loop indices always refer to list positions.
                            if (!pageRect.rect.isEmpty())//空区域不添加
                                pageRects.add(pageRect);
                        } else {
                            Looper.prepare();
                            ToastUtil.showShortToastText(self.getApplicationContext(), "解析Rect配置文件错误,Page:" + i + "Rect:" + j);
                            PageActivity.this.finish();
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                            return;
                        }
                    }
                }
                // A page with no usable rects still gets an empty list, so page numbers stay
                // aligned with list positions and refreshPage shows the notice for it. After the
                // last page, message 1 is sent.
                self.pageRects.add(pageRects);
            }
            //在UI线程刷新
            uiHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Runs on the main looper. Message 1 means the rect data is complete; refreshPage runs without
     * download checks so the notice, buttons and playback state catch up with the parsed data.
     */
    private class PageHandler extends Handler
    {
        private WeakReference<PageActivity> activityRef;

        public PageHandler(PageActivity activity)
        {
            activityRef = new WeakReference<PageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            PageActivity activity = activityRef == null ? null : activityRef.get();

            if (activity == null || activity.isFinishing())
                return;

            switch (msg.what) {
                case 1: {
                    if(activity.viewPager==null) break;
                    activity.refreshPage(activity.viewPager.getCurrentItem(),false);
                    break;
                }
            }
        }
    }

    /**
     * Returns the first region in list order that contains the point, so where regions overlap the
     * earlier one wins. RectF.contains treats the right and bottom edges as outside and never
     * matches an empty rect. Returns -1 when there is no data for the page.
     */
    private int findRectIndex(int pageIndex, float x, float y)
    {
        if (pageRects != null && pageIndex < pageRects.size() && pageIndex >= 0 && pageRects.get(pageIndex)!=null ) {
            for (int i=0; i<pageRects.get(pageIndex).size(); ++i) {
                if (pageRects.get(pageIndex).get(i) != null && pageRects.get(pageIndex).get(i).rect.contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void updateDoodleMenu() {
        // Erase mode selects menu entry 1 and deselects entry 0; any other mode does the reverse.
        if (doodleView.getMode() == DoodleView.MODE_ERASE) {
            drawMenu.setButtonSelected(1, true);
            drawMenu.setButtonSelected(0, false);
        }
        else {
            drawMenu.setButtonSelected(1, false);
            drawMenu.setButtonSelected(0, true);
        }
    }

    //字幕气泡：句子上方空间足够时放在句子上方，否则放在句子下方
    private void showSubtitle(int parentWidth, int parentHeight, int left, int top, int width, int height, String text) {
        // The bubble is laid out even when hidden, so turning subtitles on later shows it in the
        // right place.
        if (!StringUtils.isEmpty(text) && subtitleVisible) {
            subtitleLayout.setVisibility(View.VISIBLE);
        } else {
            subtitleLayout.setVisibility(View.INVISIBLE);
        }
        int arrowHeight = com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(20);
        int padding = com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(20);
        int margin = com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(20);
        String subtitle = StringUtils.replace(text, "", "-");
        subtitleView.setText(subtitle);
        subtitleView.scrollTo(0, 0);
        float arrowX = left + width / 2;
        float textWidth = TextMeasureUtil.getTextWidth(subtitleView);
        int doublePadding = padding * 2;
        float paddingSize = doublePadding;
        float layoutWidth = textWidth + paddingSize;
        int doubleMargin = margin * 2;
        // The text height is measured at the narrower of its natural width and the screen width
        // minus margins and padding, so long text wraps within the screen.
        float layoutHeight = TextMeasureUtil.getTextViewHeight(subtitleView, Math.min((int) (layoutWidth - paddingSize), parentWidth - doubleMargin - doublePadding)) + paddingSize;
        float arrowSize = arrowHeight;
        float totalHeight = layoutHeight + arrowSize;
        LogUtil.d("Arrow", "getTextViewHeight:" + TextMeasureUtil.getTextViewHeight(subtitleView, Math.min((int) layoutWidth, parentWidth)));
        float parentWidthF = parentWidth;
        float layoutLeft;
        // The bubble is centred on the sentence's middle, shifted left when that would cross the
        // right margin, then clamped to the left margin. With parentWidth 1080, arrowX 1000,
        // layoutWidth 400 and margin 20: 80 < (40 + 400) / 2 = 220, so layoutLeft = 1080 − 420 =
        // 660.
        if (parentWidthF - arrowX < (doubleMargin + layoutWidth) / 2.0F) {
            layoutLeft = parentWidthF - (layoutWidth + margin);
        } else {
            layoutLeft = arrowX - layoutWidth / 2.0F;
        }
        float marginF = margin;
        if (layoutLeft < marginF) {
            layoutLeft = marginF;
        }
        subtitleLayout.setArrowHeight(arrowSize);
        subtitleLayout.setRadius(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(20));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) subtitleLayout.getLayoutParams();
        float topF = top;
        // When the sentence top leaves room for the bubble and its arrow plus an extra scaled gap,
        // the bubble goes above it (in SHOW_BELOW mode) with the arrow touching the sentence top;
        // otherwise it goes below the sentence bottom in SHOW_TOP mode. The padding adds the arrow
        // height on the arrow's side.
        if (topF > com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(100) + totalHeight) {
            subtitleLayout.setShowMode(ArrowLayout.ShowDirection.SHOW_BELOW);
            float layoutTop = topF - totalHeight;
            layoutParams.setMargins((int) layoutLeft, layoutTop < marginF ? margin : (int) layoutTop, margin, margin);
            subtitleLayout.setPadding(padding, padding, padding, arrowHeight + padding);
            subtitleLayout.setArrowPoint((int) arrowX, top);
        } else {
            subtitleLayout.setShowMode(ArrowLayout.ShowDirection.SHOW_TOP);
            int bottom = top + height;
            float layoutTop = bottom;
            layoutParams.setMargins((int) layoutLeft, layoutTop < marginF ? margin : (int) layoutTop, margin, margin);
            subtitleLayout.setPadding(padding, arrowHeight + padding, padding, padding);
            subtitleLayout.setArrowPoint((int) arrowX, bottom);
        }
        subtitleLayout.setLayoutParams(layoutParams);
    }

    /**
     * Entering drawing mode stops page swiping and enables the doodle layer. The main button
     * slides out in 100 ms, then the button list slides in over 300 ms and becomes visible and
     * clickable only when that animation ends.
     */
    public void showMenu() {
        viewPager.setPagingEnabled(false);
        doodleView.setDoodleOpen(true);
        doodleView.setVisibility(View.VISIBLE);

        popMenuButton.setVisibility(View.INVISIBLE);
        popMenuButton.setClickable(false);
        updateDoodleMenu();

        TranslateAnimation translateX = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateX.setDuration(100);
        translateX.setFillAfter(false);
        popMenuButton.startAnimation(translateX);

        translateX.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                //按钮移出后，移入菜单列表
                TranslateAnimation animationTrans = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                animationTrans.setDuration(300);
                popMenuList.startAnimation(animationTrans);
                animationTrans.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        popMenuList.setVisibility(View.VISIBLE);
                        popMenuList.setClickable(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ToastUtil.showShortToastText(getApplicationContext(), "");
    }

    /**
     * Reverses showMenu: swiping comes back, the list slides out, then the main button slides in
     * over 100 ms. Drawing is switched off and the page's drawing is saved to its PNG right away,
     * without waiting for the animations.
     */
    public void hideMenu() {
        viewPager.setPagingEnabled(true);

        popMenuList.setVisibility(View.INVISIBLE);
        popMenuList.setClickable(false);
        TranslateAnimation animationTrans = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animationTrans.setDuration(300);
        animationTrans.setFillAfter(false);
        popMenuList.startAnimation(animationTrans);
        animationTrans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation animationTrans = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                animationTrans.setDuration(100);
                popMenuButton.startAnimation(animationTrans);

                animationTrans.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        popMenuButton.setVisibility(View.VISIBLE);
                        popMenuButton.setClickable(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        doodleView.setDoodleOpen(false);
        ToastUtil.showShortToastText(getApplicationContext(), "");
        doodleView.saveBitmap(FileUtil.getFileDir(getApplicationContext()) + book.getLocalPathFlag() + File.separator + "" + File.separator + viewPager.getCurrentItem() + ".png");
    }

    /**
     * True hides the drawing layer and the menu button, which onMatrixChanged uses while the page
     * is zoomed. False shows the layer again, and shows the button unless the drawing menu is
     * open.
     */
    public void setOverlayVisible(boolean up){
        if (up) {
            doodleView.setVisibility(View.INVISIBLE);
            popMenuButton.setVisibility(View.INVISIBLE);
        }
        else{
            doodleView.setVisibility(View.VISIBLE);
            if (!doodleView.isDoodleEnabled()) {
                popMenuButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up every view and wires every control. It uses book for button visibility and URLs, so
     * it must run after the book has been loaded.
     */
    private void bindViews() {
        roundRectView = (ImageView) findViewById(R.id.round_rect_btn);
        noticeView = (TextView) findViewById(R.id.notice_text);
        paragRectView = (ParagRectView) findViewById(R.id.parag_rect_view);
        doodleView = (DoodleView) findViewById(R.id.doodle_surfaceview);

        loopStartView = (ImageView) findViewById(R.id.loop_play_start);
        loopEndView = (ImageView) findViewById(R.id.loop_play_end);
        subtitleLayout = (ArrowLayout) findViewById(R.id.subtitle_layout);
        subtitleView = (TextView) findViewById(R.id.subtitle_tv);
        com.zhy.autolayout.utils.AutoUtils.autoTextSize(subtitleView, com.zhy.autolayout.utils.AutoUtils.BASE_WIDTH);
        subtitleView.setMovementMethod(ScrollingMovementMethod.getInstance());
        subtitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        lockView = (FrameLayout) findViewById(R.id.lock_view);
        findViewById(R.id.lock_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showUnlockDialog();
            }
        });

        // popup menu
        popMenuButton = (LinearLayout) findViewById(R.id.pop_menu_button_main);
        popMenuList = (LinearLayout) findViewById(R.id.pop_menu_buttons);
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.pop_menu_button_main) {
                    showMenu();
                    return;
                }
                // The switch relies on each menu button carrying the id given to addButton below
                // as an Integer tag.
                int item = (Integer) v.getTag();
                switch (item) {
                    case 2://擦除
                        doodleView.setMode(DoodleView.MODE_ERASE);
                        updateDoodleMenu();
                        break;
                    case 1://光笔
                        doodleView.setMode(DoodleView.MODE_DRAW);
                        updateDoodleMenu();
                        // The brush popup opens with the current colour and size, and its listener
                        // applies changes to the doodle layer as they are made.
                        BrushSettingsPopup settings = new BrushSettingsPopup(PageActivity.this, doodleView.getColor(), doodleView.getSize());
                        settings.show(v);
                        settings.setListener(new BrushSettingsPopup.BrushListener() {
                            @Override
                            public void onColorChanged(int color) {
                                doodleView.setColor(color);
                            }

                            @Override
                            public void onSizeChanged(int size) {
                                doodleView.setSize(size);
                            }
                        });
                        break;
                    case 3:
                        doodleView.discard();
                        break;
                    case 4://撤销
                        doodleView.undo();
                        break;
                    case 5:
                        hideMenu();
                        break;
                }
            }
        };
        popMenuButton.setOnClickListener(listener);
        drawMenu = new PopupMenu(this, popMenuList);
        drawMenu.addButton(1, getResources().getDrawable(R.drawable.draw_pen), listener, "");
        drawMenu.addButton(2, getResources().getDrawable(R.drawable.draw_erase), listener, "");
        drawMenu.addButton(3, getResources().getDrawable(R.drawable.draw_clear), listener, "");
        drawMenu.addButton(4, getResources().getDrawable(R.drawable.draw_undo), listener, "");
        drawMenu.addButton(5, getResources().getDrawable(R.drawable.draw_back), listener, "");

        findViewById(R.id.prev_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page buttons close drawing mode first, which saves the page's drawing, then
                // clear the highlight before scrolling one page.
                if (doodleView.isDoodleEnabled()) {
                    hideMenu();
                }
                resetRoundRect();
                viewPager.arrowScroll(View.FOCUS_BACKWARD);

            }
        });
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (doodleView.isDoodleEnabled()) {
                    hideMenu();
                }
                resetRoundRect();
                viewPager.arrowScroll(View.FOCUS_FORWARD);
            }
        });

        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the drawing, returns RESULT_OK with the book id (defaulting to 0 here) to
                // MainActivity's result, and closes the screen.
                doodleView.saveBitmap(FileUtil.getFileDir(getApplicationContext()) + book.getLocalPathFlag() + File.separator + "" + File.separator + viewPager.getCurrentItem() + ".png");
                Intent intent = new Intent(PageActivity.this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("BookID", PageActivity.this.getIntent().getIntExtra("BookID", 0));
                intent.putExtras(bundle);
                PageActivity.this.setResult(Activity.RESULT_OK, intent);
                PageActivity.this.finish();
            }
        });


        ImageButton testBtn = (ImageButton) findViewById(R.id.test_btn);
        if(book==null){
            ToastUtil.showLongToastText(getApplicationContext(), "找不到该书,请尝试重启软件");
            finish();
        }
        // The word test button appears only when local data exists. It opens WordActivity for
        // English-coded books or CNWordActivity for Chinese-coded ones, under request code 4,
        // passing the current page, book, unit and last kind. Other books only get playback
        // stopped.
        testBtn.setVisibility(AppConfig.hasLocalData(book.getLocalPathFlag(), book.getId()) ? View.VISIBLE : View.GONE);
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
                if(AppConfig.isEnglishCode(book.getLocalPathFlag()))
                {
                    Intent intentVocabulary =
                            new Intent(PageActivity.this, WordActivity.class);
                    intentVocabulary.putExtra("iPage", viewPager.getCurrentItem());//当前页码传入生字模块
                    intentVocabulary.putExtra("bookId",book.getId());
                    intentVocabulary.putExtra("bookLocalPathFlag",book.getLocalPathFlag());
                    intentVocabulary.putExtra("UnitCurIndex", book.getUnitIndexByPage(getApplicationContext(), viewPager.getCurrentItem()));
                    intentVocabulary.putExtra("iKind",bookKind);
                    startActivityForResult(intentVocabulary, 4);
                }else if(AppConfig.isChineseCode(book.getLocalPathFlag()))
                {
                    Intent intentVocabulary =
                            new Intent(PageActivity.this, CNWordActivity.class);
                    intentVocabulary.putExtra("iPage", viewPager.getCurrentItem());//当前页码传入生字模块
                    intentVocabulary.putExtra("bookId",book.getId());
                    intentVocabulary.putExtra("bookLocalPathFlag",book.getLocalPathFlag());
                    intentVocabulary.putExtra("UnitCurIndex", book.getUnitIndexByPage(getApplicationContext(), viewPager.getCurrentItem()));
                    intentVocabulary.putExtra("iKind",bookKind);
                    startActivityForResult(intentVocabulary, 4);
                }
            }
        });

        ImageButton pointBtn = (ImageButton) findViewById(R.id.point_btn);
        pointBtn.setVisibility(!StringUtils.isEmpty(book.getPointURL1()) ? View.VISIBLE : View.GONE);
        // Without a test button, the point button takes over the test button's layout parameters.
        if(!AppConfig.hasLocalData(book.getLocalPathFlag(), book.getId()) && !StringUtils.isEmpty(book.getPointURL1()))
            pointBtn.setLayoutParams(testBtn.getLayoutParams());
        if(StringUtils.startsWith(book.getPointURL1(), "http"))
            pointUrl = book.getPointURL1();
        // The value "1" means the URL comes from a CmobQuery call; its reply's "zipDownURL" field
        // becomes pointUrl whenever it arrives, and a failure is only logged.
        if(StringUtils.isEqual(book.getPointURL1(), "1"))//从服务器查询地址
        {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("", book.getId());
                jsonObj.put("localPathFlag", book.getLocalPathFlag());
                jsonObj.put("name", AppConfig.getUserName(getApplicationContext()));
            }catch (JSONException exc){
                exc.printStackTrace();
            }
            CmobQuery.queryNormal(getApplicationContext(), jsonObj, "get_book_pointurl", new XListener() {
                @Override
                public void onSuccess(JsonElement response) {
                    pointUrl = response.getAsJsonObject().get("zipDownURL").getAsString();
                }

                @Override
                public void onFailure(int code, String error) {
                    LogUtil.d("bmob", code + error);
                }
            });

        }
        pointBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Until a URL is known, the button only shows a toast; otherwise playback stops
                // and the URL opens in WebViewActivity.
                if (StringUtils.isEmpty(pointUrl))
                {
                    ToastUtil.showLongToastText(getApplicationContext(),"");
                }
                else
                {
                    stopPlayback();
                    Intent jumpToGameIntent = new Intent(PageActivity.this, WebViewActivity.class);
                    jumpToGameIntent.putExtra("tittle", "");
                    jumpToGameIntent.putExtra("url", pointUrl);
                    PageActivity.this.startActivity(jumpToGameIntent);
                }
            }
        });

        findViewById(R.id.catalog_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.popupwindow_item_catalog, null);
                // Each click builds a new popup and a new adapter, so the catalog always reflects
                // the units parsed so far.
                PointerPopupWindow catalogPop = new PointerPopupWindow(PageActivity.this, layout, com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(800), PointerPopupWindow.ShowMode.SHOW_BELOW);
                catalogPop.setBackgroundDrawable(new ColorDrawable(0xDD111213));
                catalogPop.setAlignMode(PointerPopupWindow.AlignMode.AUTO_OFFSET);
                catalogPop.setArrowOffset(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(40));
                catalogPop.showAsPointer(view);
                PinnedSectionListView lv = (PinnedSectionListView)layout.findViewById(R.id.catalog_list);
                final CatalogAdapter adapter = new CatalogAdapter(PageActivity.this);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The view type is passed here, so unit rows (type 1) count as headers and
                        // ignore clicks, while lesson rows go on. Release builds open the unlock
                        // dialog for a locked lesson page; other builds jump straight there, and
                        // refreshPage then shows the lock.
                        if(!adapter.isSectionHeader(adapter.getItemViewType(position))) {
                            if (AppConfig.isReleaseBuild() && isPayRequired(adapter.getItemAt(position).page,book))
                                showUnlockDialog();
                            else {
                                resetRoundRect();
                                viewPager.setCurrentItem(adapter.getItemAt(position).page);
                            }
                        }
                    }
                });
            }
        });

        findViewById(R.id.set_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.popupwindow_item_set, null);
                final PointerPopupWindow setPopup = new PointerPopupWindow(PageActivity.this, layout, com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(1000), PointerPopupWindow.ShowMode.SHOW_BELOW);
                setPopup.setBackgroundDrawable(new ColorDrawable(0xDD111213));
                setPopup.setAlignMode(PointerPopupWindow.AlignMode.AUTO_OFFSET);
                setPopup.setArrowOffset(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(40));
                setPopup.showAsPointer(view);

                // Auto-play and subtitle options are shown only for English-coded books.
                layout.findViewById(R.id.autoplay_linear).setVisibility(AppConfig.isEnglishCode(book.getLocalPathFlag()) ? View.VISIBLE : View.GONE);
                layout.findViewById(R.id.showSubtitle_linear).setVisibility(AppConfig.isEnglishCode(book.getLocalPathFlag()) ? View.VISIBLE : View.GONE);

                // Re-read on every open so the speed row matches the saved player choice.
                useOldPlayer = PrefsUtil.getBoolean(getApplicationContext(),"IS_USE_MEDIAPLAYER_OLD", true);
                layout.findViewById(R.id.autoPlaySpeed_linear).setVisibility(!useOldPlayer ? View.VISIBLE : View.GONE);

                SegmentedGroup language = (SegmentedGroup) layout.findViewById(R.id.autoplay_language);
                language.setTextSizeAutoSizeByPx(true);
                // Each group preselects the child at the stored index and writes the newly chosen
                // index back under the same key loadSettings reads, updating the live field with
                // the same mapping. A stored index beyond the group's children would make
                // getChildAt return null.
                RadioButton lanBtn = (RadioButton) language.getChildAt(PrefsUtil.getInt(getApplicationContext(), "AutoPlay_Language",1));
                lanBtn.setChecked(true);
                language.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId){
                        int index = group.indexOfChild(group.findViewById(checkedId));
                        PrefsUtil.putInt2(getApplicationContext(), "AutoPlay_Language", index);
                        if(index==1) autoPlayChinese=true;
                        else autoPlayChinese=false;
                    }
                });
                SegmentedGroup timeSpan = (SegmentedGroup) layout.findViewById(R.id.autoplay_time_span);
                timeSpan.setTextSizeAutoSizeByPx(true);
                RadioButton timeSpanBtn = (RadioButton) timeSpan.getChildAt(PrefsUtil.getInt(getApplicationContext(), "AutoPlay_TimeSpan",1));
                timeSpanBtn.setChecked(true);
                timeSpan.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId){
                        int index = group.indexOfChild(group.findViewById(checkedId));
                        PrefsUtil.putInt2(getApplicationContext(), "AutoPlay_TimeSpan", index);
                        switch (index)
                        {
                            case 0: autoPlayIntervalMs = 500; break;
                            case 1: autoPlayIntervalMs = 1000; break;
                            case 2: autoPlayIntervalMs = 3000; break;
                            default: autoPlayIntervalMs = 1000; break;
                        }
                    }
                });
                SegmentedGroup speed = (SegmentedGroup) layout.findViewById(R.id.autoplay_speed);
                speed.setTextSizeAutoSizeByPx(true);
                RadioButton speedBtn = (RadioButton) speed.getChildAt(PrefsUtil.getInt(getApplicationContext(), "AutoPlay_Speed",2));
                speedBtn.setChecked(true);
                speed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId){
                        int index = group.indexOfChild(group.findViewById(checkedId));
                        PrefsUtil.putInt2(getApplicationContext(), "AutoPlay_Speed", index);
                        switch (index)
                        {
                            case 0: playbackSpeed = 0.5f; break;
                            case 1: playbackSpeed = 0.7f; break;
                            case 2: playbackSpeed = 1.0f; break;
                            case 3: playbackSpeed = 1.5f; break;
                            default: playbackSpeed = 1.0f; break;
                        }
                    }
                });
                // The button toggles loop selection. From state 0 it starts picking a start; from
                // any other state it cancels the loop entirely.
                final Button loopSetButton = (Button) layout.findViewById(R.id.loop_play_set_btn);
                if (loopState == 0) {//段落范围没选择
                    loopSetButton.setBackgroundResource(R.drawable.button_blue_light_corner);
                    loopSetButton.setText(R.string.loop_play_paragraph_set_start);
                } else {
                    loopSetButton.setBackgroundResource(R.drawable.button_blue_dark_corner);
                    loopSetButton.setText(R.string.loop_play_paragraph_set_close);
                }
                loopSetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loopState == 0) {
                            loopSetButton.setBackgroundResource(R.drawable.button_blue_dark_corner);
                            loopSetButton.setText(R.string.loop_play_paragraph_set_close);

                            if(doodleView.isDoodleEnabled()) hideMenu();
                            playing = false;
                            playButton.setBackgroundResource(R.drawable.play);
                            if(musicService!=null) musicService.stopContinuous();
                            loopStartView.clearAnimation();
                            loopEndView.clearAnimation();

                            ToastUtil.showLongToastText(getApplicationContext(), "");

                            loopState = 1;
                            // -1 never equals a page index, so updateLoopAnimation draws no marker
                            // until real bounds are picked.
                            loopStartPage = loopStartRectIndex =  loopEndPage = loopEndRectIndex = -1;
                            setPopup.dismiss();
                            if(pageRects!=null && viewPager.getCurrentItem()<pageRects.size())
                                paragRectView.setRegions(true, pageRects.get(viewPager.getCurrentItem()), book.SCRX,book.SCRY);
                        } else {
                            loopSetButton.setBackgroundResource(R.drawable.button_blue_light_corner);
                            loopSetButton.setText(R.string.loop_play_paragraph_set_start);
                            loopStartPage = loopStartRectIndex = loopEndPage = loopEndRectIndex = -1;//段落循环被取消
                            loopState = 0;
                            loopStartView.clearAnimation();
                            loopEndView.clearAnimation();
                            viewPager.invalidate();
                            ToastUtil.showShortToastText(getApplicationContext(), "");
                            playing = false;
                            playButton.setBackgroundResource(R.drawable.play);
                            paragRectView.setRegions(false, null,1,1);

                            if(musicService!=null) musicService.stopContinuous();
                        }
                    }
                });

                // Night mode is kept only in the field for this session; the overlay view simply
                // covers the page while on.
                SwitchButton sb_nightMode = (SwitchButton) layout.findViewById(R.id.sb_nightMode);
                sb_nightMode.setChecked(nightMode);
                sb_nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        nightMode = b;
                        if(b)
                            findViewById(R.id.night_view).setVisibility(View.VISIBLE);
                        else
                            findViewById(R.id.night_view).setVisibility(View.GONE);
                    }
                });
                // Applies for this session only; the initial value comes from the book's language
                // in loadSettings.
                SwitchButton sb_showSubtitle = (SwitchButton) layout.findViewById(R.id.sb_showSubtitle);
                sb_showSubtitle.setChecked(subtitleVisible);
                sb_showSubtitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        subtitleVisible = b;
                        if(subtitleVisible)
                            subtitleLayout.setVisibility(View.VISIBLE);
                        else
                            subtitleLayout.setVisibility(View.INVISIBLE);
                    }
                });
                // The switch shows "new player on", which is the inverse of useOldPlayer. Changing
                // it stops playback, resets loop selection to state 0 (the old bounds are then
                // ignored), shows or hides the speed row, and saves the choice.
                SwitchButton sb_useMediaPlayerOld = (SwitchButton) layout.findViewById(R.id.sb_useMediaPlayerOld);
                sb_useMediaPlayerOld.setChecked(!useOldPlayer);
                sb_useMediaPlayerOld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        useOldPlayer = !b;
                        loopState = 0;
                        layout.findViewById(R.id.autoPlaySpeed_linear).setVisibility(!useOldPlayer ? View.VISIBLE : View.GONE);

                        stopPlayback();
                        loopSetButton.setBackgroundResource(R.drawable.button_blue_light_corner);
                        loopSetButton.setText(R.string.loop_play_paragraph_set_start);

                        PrefsUtil.putBoolean2(getApplicationContext(),"IS_USE_MEDIAPLAYER_OLD", useOldPlayer);
                    }
                });

            }
        });

        playButton = (ImageButton) findViewById(R.id.play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
    }

    /**
     * Checks run in this order: a locked page opens the unlock dialog, a page beyond the parsed
     * data or not yet parsed shows a toast, and only then do the icon and flag flip. A null
     * pageRects throws at the size check, before anything has changed.
     */
    public void togglePlay() {
        try {
            if(isPayRequired(viewPager.getCurrentItem(),book))
            {
                showUnlockDialog();
                return ;
            }
            if(viewPager.getCurrentItem() >= pageRects.size())
            {
                ToastUtil.showShortToastText(getApplicationContext(), "该页之后已无点读内容");
                return ;
            }
            if(pageRects.get(viewPager.getCurrentItem())==null)
            {
                ToastUtil.showShortToastText(getApplicationContext(), "数据仍在解析中，请稍等…");
                return ;
            }

            playButton.setBackgroundResource(playing ? R.drawable.play : R.drawable.stop);
            playing = !playing;
            if (playing) {
                // A stale rectIndex from another page restarts reading at the page's first
                // sentence.
                if (rectIndex<0 || rectIndex >= pageRects.get(viewPager.getCurrentItem()).size())
                    rectIndex = 0;
                // Inside the loop range, reading keeps the loop bounds with advance on, starting
                // from the current sentence; otherwise it reads onward from the current sentence
                // without a loop.
                if (loopState == 3 && viewPager.getCurrentItem() >= loopStartPage && viewPager.getCurrentItem() <= loopEndPage) {
                    updateLoopAnimation(viewPager.getCurrentItem());
                    musicService.playContinuous(0, loopStartPage, loopStartRectIndex, playDelay, loopEndPage, loopEndRectIndex, true, viewPager.getCurrentItem(), rectIndex);
                } else {
                    musicService.playContinuous(0, viewPager.getCurrentItem(), rectIndex, playDelay, 10000, 10000, false, viewPager.getCurrentItem(), rectIndex);
                }
            } else {
                stopPlayback();
            }
        }catch (java.lang.NullPointerException e){//pageRects或播放服务未初始化
        }
    }

    /**
     * musicService stays null until onServiceConnected arrives on the main thread. attachActivity
     * gives the service this activity for its callbacks, and serviceBound guards unbinding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicPlayService.LocalBinder b = (MusicPlayService.LocalBinder) service;
            musicService = b.getService();
            musicService.attachActivity(PageActivity.this);

            serviceBound = true;
        }
    };

    private void bindMusicService() {
        Intent intent = new Intent(this, MusicPlayService.class);
        // BIND_AUTO_CREATE starts the service if needed; binding is asynchronous, so taps made
        // before the connection hit the null checks or the caught exceptions.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    private void unbindMusicService() {
        if (serviceBound) {
            LogUtil.w("PageActivity", "BindService-->unBind()");
            if (serviceConnection != null)
                unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Builds fresh layout params each time with top-left gravity, so the margins act as an
     * absolute position inside the FrameLayout. Hiding also hides the subtitle.
     */
    private void setRoundRectBounds(int w, int h, int l, int t, boolean show) {
        if (!show) {
            subtitleLayout.setVisibility(View.INVISIBLE);
        }
        roundRectView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        FrameLayout.LayoutParams roundRectParams = new FrameLayout.LayoutParams(roundRectView.getLayoutParams());
        roundRectParams.width = w;
        roundRectParams.height = h;
        roundRectParams.gravity = Gravity.TOP | Gravity.LEFT;
        roundRectParams.leftMargin = l;
        roundRectParams.topMargin = t;
        roundRectView.setLayoutParams(roundRectParams);
    }

    //读取书本配置plist，校验并更新书本信息
    private boolean loadPlistConfig()
    {
        // Returns false on any read or validation failure, and loadSettings then retries once.
        // Fields such as book.SCRX and book.SCRY are written before the book id and path checks,
        // so a rejected file can still have changed them.
        PListParser parser = new PListParser();
        parser.setHandler(new PListXMLHandler());

        InputStream stream = null;
        {
            final String localPathFlag = book.getLocalPathFlag();
            final String path = localPathFlag + File.separator + "";
            try {
                stream = FileUtil.openEncryptedStream(getApplicationContext(), path, path.substring(path.lastIndexOf(File.separator)+1, path.length()));
                parser.parse(stream);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return false;
            }
            finally {
                IoUtil.closeQuietly(stream);
            }
        }

        try {
            PListXMLHandler handler = parser.getHandler();
            Dict dict = (Dict) handler.getPlist().getRootElement();

            int pageCount = Integer.parseInt(dict.getConfiguration("PageCount").getValue());
            // A page count of zero or less in the file keeps the count already stored on the book.
            if (pageCount >0) {
                book.setPageCount(pageCount);
            }

            book.SCRX = Integer.parseInt(dict.getConfiguration("").getValue());
            book.SCRY = Integer.parseInt(dict.getConfiguration("SCRY").getValue());


            // The file must belong to this book: its local path flag must match ignoring case, and
            // its BookId must equal the row's id.
            if(!StringUtils.equalsIgnoreCase(book.getLocalPathFlag(), dict.getConfiguration("LocalPathFlag").getValue()))
                return false;

            if(book.getId()!=StringUtils.toInt(dict.getConfiguration("BookId").getValue()))
                return false;

            book.setVoiceSplit(getApplicationContext(),dict.getConfiguration("Voice").getValue());

            // Optional keys fall back to defaults: a missing unit split becomes empty, and a
            // missing page number offset becomes 0.
            String unitSplit = dict.getConfiguration("UnitSplit")==null?"":dict.getConfiguration("UnitSplit").getValue();
            book.setUnitSplit(getApplicationContext(),unitSplit);

            int zipVerCode = dict.getConfiguration("")==null?0:
                    StringUtils.toInt(dict.getConfiguration("").getValue());

            book.setPageNumOffset((dict.getConfiguration("PageNumOffset")==null)?0:
                    StringUtils.toInt(dict.getConfiguration("PageNumOffset").getValue()));
            // The database is written here only when the file's version is positive and differs
            // from the stored one, for example a stored 3 with 4 in the file. The assignment after
            // it applies even a 0 in memory, and onPause later saves the whole book, so that value
            // reaches the database then.
            if(!book.getZipVerCodeLocal().equals(zipVerCode)&&zipVerCode>0) {
                book.setZipVerCodeLocal(zipVerCode);
                try {
                    MyApplication.getInstance().getDb().saveOrUpdate(book);
                } catch (DbException exc) {
                    exc.printStackTrace();
                }
            }
            book.setZipVerCodeLocal(zipVerCode);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
