/*
 * Shows a grid of books from the local database, filtered by grade, subject and publisher chosen
 * in a collapsible menu. A pull-down refresh fetches the downloadable book list from the cloud
 * into that database. Each filter choice is kept as an index into one of three name lists, and
 * every change rewrites the summary text and re-runs queryBooks into the grid adapter.
 * loadFilterOptions rebuilds the grade and publisher lists from distinct database values, then
 * calls setupFilters so the list views get adapters over the refilled lists. The host must be
 * MainActivity, whose touch interceptor collapses the menu.
 */
package com.pelvivia.xy.main.heji;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.FindListener;

import com.liulishuo.filedownloader.FileDownloader;
import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.NetworkUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.download.BookGridAdapter;
import com.pelvivia.xy.main.download.DownloadManager;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.BookC;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.util.CrashHandler;
import com.pelvivia.xy.main.util.ExpandLayout;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.DbModel;
import org.xutils.ex.DbException;

public class StoreFragment extends Fragment {

    /**
     * Host activity, set on attach and cleared on detach; code that can run after detach, such as
     * refreshBooks and the cloud callbacks, checks it for null.
     */
    private Context context;

    private TextView selectedText;
    private RelativeLayout categoryLayout;
    private ExpandLayout menuLayout;

    RadioGroup subjectGroup;
    ListView gradeList;
    ListView sourceList;
    private PullLoadMoreRecyclerView bookRecycler;
    private BookGridAdapter bookAdapter;

    //年级
    private List<String> gradeNames = new ArrayList<>();
    //学科
    private List<String> subjectNames = new ArrayList<>();
    //出版社
    private List<String> sourceNames = new ArrayList<>();

    /**
     * Selected positions in gradeNames, subjectNames and sourceNames; position 0 of each list is
     * its "全部" entry, which queryBooks turns into no filter.
     */
    private int gradeIndex = 0;
    private int subjectIndex = 0;
    private int sourceIndex = 0;

    /**
     * Read from the "isLocal" argument; when true the grid lists only rows with downFlag=2 and the
     * adapter is built in that mode.
     */
    private boolean isLocal = false;

    /**
     * The platform Fragment delivers this overload only on API 23 and later.
     */
    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        registerMainListener(context);
    }

    /**
     * On API 23 and later the platform's onAttach(Context) also calls this method, so registering
     * only below M keeps the interceptor from being set twice; older platforms call only this
     * overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            registerMainListener(activity);
        }
    }

    /**
     * The cast requires the host to be MainActivity, otherwise a ClassCastException is thrown. The
     * interceptor acts only while the menu is open (non-zero height) and the touch falls outside
     * it; it then collapses the menu and returns true to mark the event consumed.
     */
    protected void registerMainListener(Context context) {
        this.context = context;
        MainActivity.TouchInterceptor listener = new MainActivity.TouchInterceptor() {
            @Override
            public boolean intercept(MotionEvent ev) {
                // 菜单展开时，点击菜单外部则收起菜单并拦截事件
                if (menuLayout != null && menuLayout.getHeight() != 0) {
                    if (!isTouchInside(menuLayout, ev)) {
                        setCategoryExpanded(false);
                        return true;
                    }
                }
                return false;
            }
        };
        ((MainActivity)context).setTouchInterceptor(listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * Compares raw screen coordinates with the view's on-screen visible rectangle, so both are in
     * the same coordinate space however deeply the view is nested.
     */
    private boolean isTouchInside(View view, MotionEvent event) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store, container, false);

        // Arguments are absent when the fragment is built without newInstance; isLocal then stays
        // false.
        if (getArguments() != null)
            isLocal = getArguments().getBoolean("isLocal");

        rootView.findViewById(R.id.main_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)context).share(ConfigC.getMoreBookUrl(context));
            }
        });

        selectedText = (TextView) rootView.findViewById(R.id.tv_book_select);
        categoryLayout = (RelativeLayout) rootView.findViewById(R.id.category_layout);
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCategoryExpanded(true);
            }
        });

        subjectGroup = (RadioGroup) rootView.findViewById(R.id.subject_rg);
        gradeList = (ListView) rootView.findViewById(R.id.grade_lv);
        sourceList = (ListView) rootView.findViewById(R.id.source_lv);
        // This first pass binds adapters to the still-empty name lists; loadFilterOptions fills
        // the lists and binds fresh adapters.
        setupFilters();
        menuLayout = (ExpandLayout) rootView.findViewById(R.id.el_menu);
        loadFilterOptions();

        bookRecycler = (PullLoadMoreRecyclerView) rootView.findViewById(R.id.content_gridview);
        // The column count comes from a dimension resource, cast to int.
        bookRecycler.setGridLayout((int)getActivity().getResources().getDimension(R.dimen.main_grid_column_count));
        bookAdapter = new BookGridAdapter(context, isLocal);
        // Runs after loadFilterOptions has filled the lists; queryBooks also treats an index past
        // a list's end as no filter.
        bookAdapter.setItems(queryBooks());
        bookRecycler.setAdapter(bookAdapter);
        // The manager gets only a weak reference, so holding it does not keep the fragment
        // reachable on its own.
        DownloadManager.getInstance().startDownload(new WeakReference<StoreFragment>(this));


        //下拉刷新
        bookRecycler.setPushRefreshEnable(false);
        // Only pull-down refresh is wired, and it refetches from the cloud; onLoadMore does
        // nothing.
        bookRecycler.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                loadRemoteBooks();
            }

            @Override
            public void onLoadMore() {

            }
        });

        return rootView;
    }

    /**
     * May be called off the main thread. It posts notifyDataSetChanged to the UI thread and checks
     * bookAdapter again inside the Runnable, because onDestroy can null it before the post runs.
     */
    public void refreshBooks() {
        if (bookAdapter != null && context != null) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(bookAdapter != null) {
                        bookAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * The flag goes into the arguments bundle under "isLocal", the key that onCreateView reads.
     */
    public static StoreFragment newInstance(boolean isLocal) {
        StoreFragment fragment = new StoreFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLocal", isLocal);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Teardown resets the download manager, drops the adapter so refreshBooks does nothing
        // afterwards, and pauses every FileDownloader task.
        DownloadManager.getInstance().reset();
        bookAdapter = null;
        FileDownloader.getImpl().pauseAll();
        super.onDestroy();
    }

    public void setCategoryExpanded(boolean expanded) {
        // Ignored until onCreateView has found the menu view.
        if (menuLayout == null) return;

        if (expanded) {
            menuLayout.expand();
        } else {
            menuLayout.collapse();
        }
    }

    private void setupFilters() {
        subjectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Indexes 0 to 3 follow the fixed order of subjectNames set in loadFilterOptions;
                // an id not listed here leaves subjectIndex unchanged.
                switch (checkedId) {
                    case R.id.subject_all_btn:
                        subjectIndex = 0;
                        break;
                    case R.id.subject_chinese_btn:
                        subjectIndex = 1;
                        break;
                    case R.id.subject_math_btn:
                        subjectIndex = 2;
                        break;
                    case R.id.subject_english_btn:
                        subjectIndex = 3;
                        break;
                }
                updateSelectionText(1);
            }
        });


        final CommonAdapter gradeAdapter = new CommonAdapter<String>(context, R.layout.list_item_simple, gradeNames) {
            @Override
            protected void convert(ViewHolder holder, String o, int position) {
                holder.setText(R.id.list_item_tittle, o);
                // The selected grade gets primary-colored text on white; the other rows get gray
                // text on a darker gray background.
                if (gradeIndex == position) {
                    ((TextView)holder.getView(R.id.list_item_tittle)).setTextColor(ContextCompat.getColor(CrashHandler.getApplicationContext(), R.color.colorPrimary));
                    holder.getConvertView().setBackgroundColor(ContextCompat.getColor(CrashHandler.getApplicationContext(), R.color.white));
                } else {
                    ((TextView)holder.getView(R.id.list_item_tittle)).setTextColor(ContextCompat.getColor(CrashHandler.getApplicationContext(), R.color.gray_text));
                    holder.getConvertView().setBackgroundColor(ContextCompat.getColor(CrashHandler.getApplicationContext(), R.color.list_bg_gray_dark));
                }
            }
        };
        gradeList.setAdapter(gradeAdapter);
        gradeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used directly as gradeIndex, so it points at the right
                // name only while gradeNames keeps the order it was shown in.
                gradeIndex = position;
                gradeAdapter.notifyDataSetChanged();
                updateSelectionText(0);
            }
        });


        final CommonAdapter sourceAdapter = new CommonAdapter<String>(context, R.layout.list_item_simple, sourceNames) {
            @Override
            protected void convert(ViewHolder holder, String o, int position) {
                holder.setText(R.id.list_item_tittle, o);
                // Unlike the grade list, every row here has a white background; only the text
                // color marks the selection.
                if (sourceIndex == position) {
                    ((TextView)holder.getView(R.id.list_item_tittle)).setTextColor(ContextCompat.getColor(CrashHandler.getApplicationContext(), R.color.colorPrimary));
                    holder.getConvertView().setBackgroundColor(ContextCompat.getColor(CrashHandler.getApplicationContext(), R.color.white));
                } else {
                    ((TextView)holder.getView(R.id.list_item_tittle)).setTextColor(ContextCompat.getColor(CrashHandler.getApplicationContext(), R.color.gray_text));
                    holder.getConvertView().setBackgroundColor(ContextCompat.getColor(CrashHandler.getApplicationContext(), R.color.white));
                }
            }
        };
        sourceList.setAdapter(sourceAdapter);
        sourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sourceIndex = position;
                sourceAdapter.notifyDataSetChanged();
                updateSelectionText(2);
            }
        });
    }

    private void updateSelectionText(int classify) {
        // Example: gradeIndex 0, subjectIndex 2 and sourceIndex 0 give "全部年级，数学，全部出版社", joined
        // with full-width commas.
        selectedText.setText(gradeNames.get(gradeIndex) + "，" + subjectNames.get(subjectIndex) + "，" + sourceNames.get(sourceIndex));
        refreshCurrentGrid();
    }


    public void refreshCurrentGrid() {
        try {
            // Any exception from the query or the adapter, including a null bookAdapter after
            // onDestroy, is sent as a crash report instead of propagating; with no context it is
            // dropped.
            bookAdapter.setItems(queryBooks());
        } catch (Exception e) {
            if (context != null) CrashHandler.sendCrashReport("LocalFragment RefreshCurrentGrid()" + e.getMessage(), context);
        }
    }

    private void loadRemoteBooks() {
        // Each path after this check ends with setPullLoadMoreCompleted so that the pull-down
        // indicator stops.
        if (context == null) return;

        // In trial mode nothing is fetched: the grid is re-read from the local database and the
        // update is still reported as successful.
        if (AppConfig.isTrialMode(context.getApplicationContext())) {
            refreshCurrentGrid();
            ToastUtil.showShortToastText(context.getApplicationContext(), "更新成功");
            bookRecycler.setPullLoadMoreCompleted();
            return;
        }

        if (NetworkUtil.isConnected(context.getApplicationContext())) {
            CmobQuery<BookC> query = new CmobQuery<>();
            // Only books with isAllowDown set are fetched, ordered by id and capped at 1000 rows
            // in one request.
            query.addWhereEqualTo("isAllowDown", true);
            // 按升序查询
            query.order("id");
            query.setLimit(1000);
            query.findObjects(context.getApplicationContext(),new FindListener<BookC>(){
                // Order matters here: the books are saved first so that loadFilterOptions and
                // refreshCurrentGrid read the new rows. This callback can arrive after detach, so
                // the toast checks context.
                @Override
                public void onSuccess(List<BookC> list) {
                    //保存云端课本到本地数据库
                    MyApplication.getInstance().saveBooks(list);
                    loadFilterOptions();
                    refreshCurrentGrid();
                    if (context != null) ToastUtil.showShortToastText(context.getApplicationContext(), "更新成功");
                    bookRecycler.setPullLoadMoreCompleted();
                }

                @Override
                public void onError(int code, String message) {
                    if (context != null) ToastUtil.showShortToastText(context.getApplicationContext(), "更新失败：" + message);
                    bookRecycler.setPullLoadMoreCompleted();
                }
            });
        } else {
            ToastUtil.showShortToastText(context.getApplicationContext(), "网络无法连接");
            bookRecycler.setPullLoadMoreCompleted();
        }
    }

    /**
     * 从数据库查询符合条件的课本
     */
    public List<Book> queryBooks() {
        // Never returns null: a query error is logged and an empty list is returned.
        List<Book> bookList = null;
        try {
            // An index past the end of its list, or an entry containing "全部", gives an empty filter.
            // An empty filter becomes "%%", which matches any non-null value.
            String strSubject = subjectIndex < subjectNames.size() && !StringUtils.contains(subjectNames.get(subjectIndex), "全部") ? subjectNames.get(subjectIndex) : "";
            String strSource = sourceIndex < sourceNames.size() && !StringUtils.contains(sourceNames.get(sourceIndex), "全部") ? sourceNames.get(sourceIndex) : "";
            String strGrade = gradeIndex < gradeNames.size() && !StringUtils.contains(gradeNames.get(gradeIndex), "全部") ? gradeNames.get(gradeIndex) : "";

            DbManager db = MyApplication.getInstance().getDb();
            // Example: with subjectIndex 2 ("数学") and the other two at 0, this becomes subject
            // like '%数学%' with source and grade like '%%'. Unpublished books are always excluded,
            // and isLocal appends the raw expression "and downFlag=2".
            bookList = db.selector(Book.class)
                    .where("subject", "like", "%" + strSubject + "%").and("source", "like", "%" + strSource + "%")
                    .and("grade", "like", "%" + strGrade + "%").and("isPublish", "=", true)
                    .expr((isLocal ? "and downFlag=2" : ""))
                    .orderBy("id")
                    .findAll();
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }

        if (bookList == null) {
            bookList = new ArrayList<>();
        }
        return bookList;
    }

    public void loadFilterOptions() {
        try {
            subjectNames.clear();
            DbManager db = MyApplication.getInstance().getDb();
            List<DbModel> models = db.selector(Book.class)
                    .where("isPublish", "=", true)
                    .groupBy("subject")
                    .select("subject", "count(subject) as count1")
                    .orderBy("subject", true)
                    .findAll();
            // The subject list is fixed and does not depend on the query rows: the radio buttons in
            // setupFilters are always there, and its order must match them.
            subjectNames.add("全部学科");
            subjectNames.add("语文");
            subjectNames.add("数学");
            subjectNames.add("英语");


            // The grade list always starts with "全部年级", then gets database grades matched against
            // the nine fixed names in that fixed order, then any grades that matched none.
            gradeNames.clear();
            models = db.selector(Book.class)
                    .where("isPublish", "=", true)
                    .groupBy("grade")
                    .select("grade", "count(grade) as count1")
                    .orderBy("grade", true)
                    .findAll();
            gradeNames.add("全部年级");
            String[] tempGradeName = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级"};
            if (models != null) {
                for (String s : tempGradeName) {
                    for (DbModel m : models) {
                        if (StringUtils.contains(s, m.getString("grade"))) {
                            gradeNames.add(m.getString("grade"));
                            // Removing the matched row keeps a later fixed name from adding it
                            // again and keeps it out of the leftover loop. The break ends the
                            // inner loop right after the removal, so iteration never continues
                            // over the changed list.
                            models.remove(m);
                            break;
                        }
                    }
                }

                // Leftover grades are appended in the order the query returned them.
                for (DbModel m : models) {
                    gradeNames.add(m.getString("grade"));
                }
            }

            sourceNames.clear();
            models = db.selector(Book.class)
                    .where("isPublish", "=", true)
                    .groupBy("source")
                    .select("source", "count(source) as count1")
                    .orderBy("source", false)
                    .findAll();
            // The publisher list is "全部出版社" followed by each distinct source among published
            // books.
            sourceNames.add("全部出版社");
            if (models != null) {
                for (DbModel m : models) {
                    sourceNames.add(m.getString("source"));
                }
            }
        } catch (DbException e) {
            // On a database error the lists keep whatever was added before the failure, and
            // setupFilters below still rebinds them.
            LogUtil.e(e.getMessage(), e);
        }
        // Builds new adapters over the refilled lists; the selected indexes are not reset, so they
        // keep pointing at the same positions.
        setupFilters();
    }

}
