/*
 * Shows a filterable grid of published books read from the local database, with a three-menu
 * filter for publisher, grade and subject. loadFilterOptions fills the three option lists from the
 * distinct values in the database, then rebuilds the menu. Picking a menu entry stores its index,
 * and refreshGrid then re-runs queryBooks, which turns the three indices back into LIKE filters.
 * Pulling to refresh fetches the downloadable book list from a remote query, saves it through
 * MyApplication, and reloads both the options and the grid. The isLocal argument limits the grid
 * to rows with downFlag=2 and turns on ribbon updates.
 */
package com.pelvivia.xy.main.heji;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.FindListener;

import com.liulishuo.filedownloader.FileDownloader;
import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.NetworkUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.BookC;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.download.BookGridAdapter;
import com.pelvivia.xy.main.dropdownmenu.DropDownMenu;
import com.pelvivia.xy.main.dropdownmenu.OnMenuSelectedListener;
import com.pelvivia.xy.main.util.CrashHandler;
import com.pelvivia.xy.main.util.ViewUtil;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;
import com.zhy.autolayout.AutoFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.DbModel;
import org.xutils.ex.DbException;

/**
 * 本地作品、发现等Fragment
 */

public class LocalFragment extends Fragment {
    /**
     * Each menu list starts with its 全部 entry, so index 0 means no filter for that field.
     */
    private DropDownMenu dropDownMenu;
    private BookGridAdapter bookAdapter;
    private Context mContext;
    private PullLoadMoreRecyclerView pullLoadMoreRecyclerView;
    private List<String> gradeList = new ArrayList<>();
    private List<String> subjectList = new ArrayList<>();
    private List<String> sourceList = new ArrayList<>();
    /**
     * The indices are positions in the lists and are kept when the lists are reloaded; queryBooks
     * checks them against the list size, so an index past the end drops that filter.
     */
    private int gradeIndex = 0;
    private int subjectIndex = 0;
    private int sourceIndex = 0;
    /**
     * Read from the arguments in onCreateView; when true, queryBooks adds the downFlag=2 condition
     * and updateRibbons does its work.
     */
    private boolean isLocal = true;

    /**
     * From API 23 the framework calls this overload and it calls onAttach(Activity) in turn; below
     * 23 only the Activity overload is called.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The guard stops the context from being set a second time on API 23 and above, where
        // onAttach(Context) has already set it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setContext(activity);
        }
    }

    protected void setContext(Context context) {
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that async callbacks and updateRibbons, which check mContext for null, skip
        // toasts and UI work after detach.
        mContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //设置Fragment页面
        View curView = inflater.inflate(R.layout.fragment_local, container, false);
        if (getArguments() != null) {
            isLocal = getArguments().getBoolean("isLocal");
        }
        curView.findViewById(R.id.main_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mContext).share(ConfigC.getMoreBookUrl(mContext));
            }
        });

        dropDownMenu = (DropDownMenu) curView.findViewById(R.id.menu);

        // Must run before queryBooks below, because the query reads the option lists and indices
        // it fills.
        loadFilterOptions();

        //init GRID
        pullLoadMoreRecyclerView = (PullLoadMoreRecyclerView) curView.findViewById(R.id.content_gridview);
        // The column count is stored as a dimension resource and truncated to an int.
        pullLoadMoreRecyclerView.setGridLayout((int) getActivity().getResources().getDimension(R.dimen.main_grid_column_count));
        bookAdapter = new BookGridAdapter(mContext, isLocal);
        bookAdapter.setItems(queryBooks());
        pullLoadMoreRecyclerView.setAdapter(bookAdapter);
        // Only pull-down refresh is used; push-to-load-more is off, which leaves onLoadMore empty.
        pullLoadMoreRecyclerView.setPushRefreshEnable(false);
        pullLoadMoreRecyclerView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                updateBooks();
            }

            @Override
            public void onLoadMore() {
            }
        });
        return curView;
    }

    /**
     * The flag goes into the arguments bundle rather than a field so that it is restored when the
     * system recreates the fragment.
     */
    public static LocalFragment newInstance(boolean isLocal) {
        LocalFragment fragment = new LocalFragment();
        Bundle args = new Bundle();
        args.putBoolean("isLocal", isLocal);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 销毁时释放资源
     */
    @Override
    public void onDestroy() {
        bookAdapter = null;
        // Pauses every FileDownloader task, not only those started from this grid.
        FileDownloader.getImpl().pauseAll();
        super.onDestroy();
    }

    private void setupMenu() {
        dropDownMenu.setMenuCount(3);
        dropDownMenu.setShowCount(7);
        dropDownMenu.setShowCheck(true);
        dropDownMenu.setCheckIcon(R.drawable.ico_make);

        List<String[]> items = new ArrayList<>();
        // Row order here must match the row numbers in onSelected: 0 is publisher, 1 is grade, 2
        // is subject.
        items.add(sourceList.toArray(new String[sourceList.size()]));
        items.add(gradeList.toArray(new String[gradeList.size()]));
        items.add(subjectList.toArray(new String[subjectList.size()]));

        dropDownMenu.setMenuItems(items);

        // set listener
        dropDownMenu.setMenuSelectedListener(new OnMenuSelectedListener() {
            @Override
            public void onSelected(View view, int position, int RowIndex) {
                if (RowIndex == 0) {
                    sourceIndex = position;
                } else if (RowIndex == 1) {
                    gradeIndex = position;
                } else if (RowIndex == 2) {
                    subjectIndex = position;
                }
                // Any change in any of the three menus re-queries the database with all three
                // current indices.
                refreshGrid();
            }
        });

        //set Color
        dropDownMenu.setMenuTitleTextColor(dropDownMenu.getResources().getColor(R.color.default_menu_text));
        dropDownMenu.setMenuListTextColor(dropDownMenu.getResources().getColor(R.color.default_menu_text));
        dropDownMenu.setMenuTextHotColor(dropDownMenu.getResources().getColor(R.color.orange_dark));
        dropDownMenu.setMenuItemHotBackColor(dropDownMenu.getResources().getColor(R.color.default_menu_list_hot_back));

        //set Tab default show
        dropDownMenu.selectItem(0, sourceIndex);
        dropDownMenu.selectItem(1, gradeIndex);
        dropDownMenu.selectItem(2, subjectIndex);
    }

    //按当前筛选条件刷新网格
    public void refreshGrid(){
        // Failures are reported through CrashHandler only while attached; otherwise they are
        // dropped.
        try{
            bookAdapter.setItems(queryBooks());
        } catch (Exception ex) {
            if(mContext != null) {
                CrashHandler.sendCrashReport("LocalFragment RefreshCurrentGrid()" + ex.getMessage(), mContext);
            }
        }
    }

    public void updateRibbons() {
        // Does nothing before the view exists, after onDestroy clears the adapter, or for the
        // non-local grid.
        if(pullLoadMoreRecyclerView == null || bookAdapter == null || !isLocal){
            return;
        }
        if(bookAdapter.getItemCount() < 5){ //图书数小于GRID行数，无需判断指定位置子对象
            bookAdapter.notifyDataSetChanged(); //列表少时强制更新全部，多时正常
        }else {
            // Tiles that are not laid out give null and are skipped; the add tile after the books
            // has no ribbon.
            for(int i = 0; i< bookAdapter.getItems().size(); i++) {
                // Only tiles currently laid out by the layout manager return a view; off-screen
                // positions give null.
                View viewItem = pullLoadMoreRecyclerView.getRecyclerView().getLayoutManager().findViewByPosition(i);
                if(viewItem == null) {
                    continue;
                }
                AutoFrameLayout ribbonLayout = ViewUtil.findView(viewItem, R.id.ribbon_unlocked);//得到当前缩略图父容器
                Book book = ((Book) bookAdapter.getItem(i));
                if(ribbonLayout != null && mContext != null) {
                    // The ribbon is shown when FileUtil reports the book as available, and hidden
                    // otherwise.
                    ribbonLayout.setVisibility(FileUtil.isBookAvailable(mContext.getApplicationContext(), book) ? View.VISIBLE:View.GONE);
                }
            }
        }
    }

    //更新图书
    private void updateBooks(){
        // In trial mode the grid is only reloaded from the local database, without a network call.
        if(AppConfig.isTrialMode(mContext.getApplicationContext())) { //试用模式
            refreshGrid();
            ToastUtil.showShortToastText(mContext.getApplicationContext(), "更新成功");
            // Each path that ends the refresh calls setPullLoadMoreCompleted so the pull indicator
            // stops.
            pullLoadMoreRecyclerView.setPullLoadMoreCompleted();
            return;
        }
        if(mContext == null) {
            return;
        }
        if(!NetworkUtil.isNetworkAvailable(mContext.getApplicationContext())) {
            ToastUtil.showShortToastText(mContext.getApplicationContext(), "网络无法连接");
            pullLoadMoreRecyclerView.setPullLoadMoreCompleted();
            return;
        }
        CmobQuery<BookC> query = new CmobQuery<>();
        // Fetches only books marked downloadable, in id order, up to 1000 rows per refresh.
        query.addWhereEqualTo("isAllowDown", true);
        query.order("id");
        query.setLimit(1000);
        query.findObjects(mContext.getApplicationContext(), new FindListener<BookC>() {

            @Override
            public void onSuccess(List<BookC> books) {
                // The fetched list is saved first so that the option reload and grid refresh that
                // follow read the new data.
                MyApplication.getInstance().saveBooks(books);
                loadFilterOptions();
                refreshGrid();
                if(mContext != null) {
                    ToastUtil.showShortToastText(mContext.getApplicationContext(), "更新成功");
                }
                pullLoadMoreRecyclerView.setPullLoadMoreCompleted();
            }

            @Override
            public void onError(int i, String s) {
                if(mContext != null) {
                    ToastUtil.showShortToastText(mContext.getApplicationContext(), "更新失败：" + s);
                }
                pullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                // An error code of 403 ends the whole process after the failure toast.
                if (i == 403) {
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    /**
     * 按首页筛选选项从数据库查询Book列表
     */
    public List<Book> queryBooks() {
        List<Book> books = null;
            try {
                // An empty name makes the pattern "%%", which in SQL LIKE matches any non-null
                // value, so that field is not filtered.
                String subjectName = "";
                // For example, with subjectList [全部学科, 数学, 语文] and subjectIndex 2, the condition
                // becomes subject like %语文%; with index 0 it stays empty.
                if(subjectIndex < subjectList.size() && !StringUtils.contains(subjectList.get(subjectIndex),"全部")){
                    subjectName = subjectList.get(subjectIndex);
                }
                String sourceName = "";
                if(sourceIndex < sourceList.size() && !StringUtils.contains(sourceList.get(sourceIndex),"全部")){
                    sourceName = sourceList.get(sourceIndex);
                }
                String gradeName = "";
                if(gradeIndex < gradeList.size() && !StringUtils.contains(gradeList.get(gradeIndex),"全部")){
                    gradeName = gradeList.get(gradeIndex);
                }
                //按id升序
                books = MyApplication.getInstance().getDb().selector(Book.class)
                        .where("subject", "like", "%"+subjectName+"%")
                        .and("source", "like", "%"+sourceName+"%")
                        .and("grade", "like", "%"+gradeName+"%")
                        .and("isPublish", "=", true)
                        .expr(isLocal?"and downFlag=2":"") //非本地时不加，另外先输入and再输入expr，不然会生成错误的where条件
                        .orderBy("id")
                        .findAll();
            } catch (Exception e) {
                // On error the method logs it and falls through to return an empty list, so
                // callers never get null.
                LogUtil.error(e.getMessage(), e);
            }
        if (books == null) {
            return new ArrayList<>();
        }
        return books;
    }

    /**
     * 从数据库中加载所有筛选选项。
     */
    public void loadFilterOptions() {
        // Fixed grade order used to sort the grade menu, since the database sorts these strings by
        // text, not by school year.
        String[] sortGradeList = new String[]{"一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级"};

        try {
            subjectList.clear();
            DbManager db = MyApplication.getInstance().getDb();
            // Groups published books by subject so each distinct subject appears once, in
            // ascending order.
            List<DbModel> items = db.selector(Book.class).
                    where("isPublish", "=", true).
                    groupBy("subject").
                    select("subject", "count(subject) as count1").
                    orderBy("subject", true).
                    findAll();
            // The 全部 entry is added before the database values, keeping it at index 0.
            subjectList.add("全部学科");
            if (items != null) {
                for(DbModel item : items) {
                    subjectList.add(item.getString("subject"));
                }
            }

            gradeList.clear();
            items = db.selector(Book.class).
                    where("isPublish", "=", true).
                    groupBy("grade").
                    select("grade", "count(grade) as count1").
                    orderBy("grade", true).
                    findAll();
            gradeList.add("全部年级");
            if (items != null) {
                // For each grade name in the fixed order, the matching row is moved into the menu;
                // e.g. rows [三年级, 一年级, 高一] give 全部年级, 一年级, 三年级, 高一.
                for(String s : sortGradeList){//按照年级顺序排序
                    for(DbModel item : items) {//从数据库里根据查询个对应年级取值
                        if (StringUtils.isEqual(s, item.getString("grade"))) {
                            gradeList.add(item.getString("grade"));
                            // The break right after the remove is needed: going on with the
                            // for-each after changing the list would throw
                            // ConcurrentModificationException.
                            items.remove(item); //从列表中清除该项，减少循环
                            break;
                        }
                    }
                }
                // Grades not in the fixed list are appended after it, in database order.
                for(DbModel item : items) {
                    gradeList.add(item.getString("grade"));
                }
            }

            sourceList.clear();
            items = db.selector(Book.class).
                    where("isPublish", "=", true).
                    groupBy("source").
                    select("source", "count(source) as count1").
                    orderBy("source", false).
                    findAll();
            sourceList.add("全部出版社");
            if (items != null) {
                for(DbModel item : items) {
                    sourceList.add(item.getString("source"));
                }
            }
        }
        catch(DbException e){
            LogUtil.error(e.getMessage(), e);
        }

        //重新生成下拉菜单
        dropDownMenu.selectItem(0, sourceIndex);
        dropDownMenu.selectItem(1, gradeIndex);
        dropDownMenu.selectItem(2, subjectIndex);
        // setupMenu reads the three lists, so it must run after they have been refilled.
        setupMenu(); //生成顶部下拉选项,前提依赖选项已刷新
    }
}
