/*
 * Lists one agent's invitation records for a time window chosen on a segmented tab: today,
 * yesterday, this month, or a picked year and month. onCreate reads the mode and agent name from
 * the intent, builds the views, then calls loadCount. loadCount sends a SQL count query for the
 * window and stores the page count, and if any rows match it calls loadRelations(0) to fetch the
 * first page. Each pull-up load-more moves pageIndex forward and fetches the next page of 15.
 * Changing the tab or picking a month reruns loadCount, which clears the adapter and resets
 * paging.
 */
package com.pelvivia.xy.main.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.XListener;

import com.google.gson.JsonElement;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.DatePickerUtil;
import com.pelvivia.xy.main.common.DateUtils;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.NetworkUtil;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.bean.ShareAgentRelation;
import com.pelvivia.xy.main.util.SegmentedGroup;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import ezy.ui.layout.LoadingLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ShareAgentChildActivity extends BaseActivity implements View.OnClickListener {

    private LoadingLayout loadingLayout;
    private RefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    private RelationAdapter adapter;
    /**
     * Only handed to the adapter during setup, where its elements are copied into the adapter's
     * own list; what the screen shows is the adapter's list, not this one.
     */
    private List<ShareAgentRelation> relations = Collections.synchronizedList(new ArrayList<>());
    /**
     * Zero-based page that was last requested; it moves forward on load-more and back by one when
     * a page request fails.
     */
    private int pageIndex = 0;
    private int pageSize = 15;
    /**
     * Total number of pages, set by loadCount from the row count; it starts at 1 so load-more
     * reports no more data before any count arrives.
     */
    private int pageCount = 1;
    /**
     * The moment page 0 was requested; later pages filter against it so that rows added afterwards
     * do not shift the skip offsets.
     */
    private Date queryStart;
    private int queryMode = 0; //0-今天 1-昨天 2-本月 3-指定月

    private TextView dateTv;
    private TextView countTv;
    private TextView totalTv;
    /**
     * year and month start at the current date and are only used in mode 3.
     */
    private int year;
    private int month;

    private String agentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_share_order_detail);
        loadParams();
        initViews();
        loadCount();
    }

    private void initViews(){
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.tv_right)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tv_title)).setText("邀请记录");

        dateTv = findView(R.id.date_tv);
        dateTv.setVisibility(View.GONE);
        dateTv.setText(year + "年" + month +"月");
        dateTv.setOnClickListener(this);

        countTv = findView(R.id.count_tv);
        totalTv = findView(R.id.total_tv);

        SegmentedGroup tabSg = findViewById(R.id.query_time_sg);
        tabSg.setTextSizeAutoSizeByPx(true);
        // queryMode comes from the intent and is used directly as a child index, so it must name
        // an existing button in the group.
        final RadioButton radioButton = (RadioButton) tabSg.getChildAt(queryMode);
        radioButton.setChecked(true);

        tabSg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The position of the checked button becomes the mode; that position must match
                // the mode numbers used in the query switches.
                int index = group.indexOfChild(group.findViewById(checkedId));
                queryMode = index;
                dateTv.setVisibility(queryMode == 3 ? View.VISIBLE : View.GONE);
                ShareAgentChildActivity.this.loadCount();
            }
        });

        refreshLayout = findView(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        // Pull-to-refresh and auto load-more are off, so a new page is fetched only when the user
        // pulls up at the end of the list.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableAutoLoadMore(false);
        loadingLayout = findView(R.id.loadingLayout);
        loadingLayout.showEmpty();
        recyclerView = findView(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL));
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The page check and fetch are posted to the main thread with a 1 ms delay instead
                // of running inside the listener call.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // With pageCount 3, pageIndex goes 0→1→2; once it reaches 2 (pageCount -
                        // 1) the footer shows no more data. A single page (pageCount ≤ 1) never
                        // fetches beyond page 0.
                        if (pageCount <= 1 || pageIndex >= pageCount - 1) {
                            ShareAgentChildActivity.this.refreshLayout.finishLoadMoreWithNoMoreData();
                        } else {
                            pageIndex++;
                            ShareAgentChildActivity.this.loadRelations(pageIndex);
                        }
                    }
                }, 1);
            }
        });

        // Passing the still-empty list puts the loading layout into its empty state until the
        // count query returns.
        adapter = new RelationAdapter(this);
        adapter.setItems(relations);
        recyclerView.setAdapter(adapter);
    }

    private void loadParams() {
        year = DateUtils.getYear();
        month = DateUtils.getMonth();
        queryMode = getIntent().getIntExtra("QueryMode",0);
        agentName = getIntent().getStringExtra("AgentName");
    }

    private void loadRelations(final int page){
        CmobQuery<ShareAgentRelation> query = new CmobQuery<>();
        query.addWhereEqualTo("isValid", true); //表示执行查询有效的记录
        query.addWhereEqualTo("agentName",agentName);
        // For page 0, the anchor is reset to now and any row at least one second old qualifies.
        // For a later page requested 40 s after page 0, only rows older than 40 s qualify, which
        // is roughly the same cut-off as the first page.
        if(page == 0 || queryStart == null){
            queryStart = DateUtils.getNow();
            query.addWhereGreaterThan("DateDiff(ss,createdAt,getdate())",0);
        } else {
            query.addWhereGreaterThan("DateDiff(ss,createdAt,getdate())", (DateUtils.getNow().getTime()-queryStart.getTime())/1000);
        }
        switch (queryMode) {
            case 0: //今日
                query.addWhereEqualTo("DateDiff(dd,createdAt,getdate())",0);
                break;
            case 1: //昨日
                query.addWhereEqualTo("DateDiff(dd,createdAt,getdate())",1);
                break;
            case 2: //本月
                query.addWhereEqualTo("DateDiff(mm,createdAt,getdate())",0);
                break;
            case 3: //年月
                query.addWhereEqualTo("YEAR(createdAt)", year);
                query.addWhereEqualTo("MONTH(createdAt)", month);
                break;
        }
        // Newest first; the skip is pageSize × page, so page 2 skips 30 rows and returns rows
        // 31–45.
        query.order("-createdAt");
        query.setLimit(pageSize);
        query.setSkip(pageSize * page);
        query.findObjects(getApplicationContext(), new FindListener<ShareAgentRelation>() {
            @Override public void onSuccess(List<ShareAgentRelation> datas) {
                dismissDialog();
                // Only a first page replaces the list; later pages are appended by setItems.
                if(page == 0){
                    adapter.clear();
                }
                adapter.setItems(datas);
                // Mirrors the load-more check: the footer shows no more data when this page is the
                // last one, otherwise it just stops spinning.
                if (pageCount < 2 || page >= pageCount-1) {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                } else {
                    refreshLayout.finishLoadMore();
                }
            }
            @Override public void onError(int status, String msg) {
                dismissDialog();
                ToastUtil.showShortToastText(getApplicationContext(), "更新失败："+msg);
                // the failed page is asked for again by the next load-more
                if (page > 0) {
                    pageIndex = page - 1;
                }
                // Ends the load-more animation as failed, so the footer does not switch to the
                // no-more-data state.
                refreshLayout.finishLoadMore(false);
            }
        });
    }

    private void loadCount() {
        if(NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // single quotes are doubled so the name stays inside the SQL string literal
            String sql = "select count(*) AS countNum from ShareAgentRelation where isValid=1 AND agentName='" + String.valueOf(agentName).replace("'", "''") +"' ";
            switch (queryMode) {
                case 0: //今日
                    sql += " AND DateDiff(dd,createdAt,getdate())=0 ";
                    break;
                case 1: //昨日
                    sql += " AND DateDiff(dd,createdAt,getdate())=1";
                    break;
                case 2: //本月
                    sql += " AND DateDiff(mm,createdAt,getdate())=0";
                    break;
                case 3: //年月
                    sql += " AND YEAR(createdAt)= " + year+ " "
                            + "AND   MONTH(createdAt)=" + month;
                    break;
            }
            // The count is read from results[0].countNum of the SQL response; if that structure is
            // missing, the catch below shows the empty state.
            loadingLayout.showLoading();
            CmobQuery<ShareAgentRelation> query = new CmobQuery<>();
            query.doSQLQuery(getApplicationContext(), sql, new XListener() {
                @Override
                public void onSuccess(JsonElement jsonElement) {
                    try {
                        int count = jsonElement.getAsJsonObject().get("results").getAsJsonArray().get(0).getAsJsonObject().get("countNum").getAsInt();
                        adapter.clear();
                        // Clears any no-more-data state left from a previous window before the
                        // first page of the new window loads.
                        refreshLayout.setNoMoreData(false);
                        if (count > 0) {
                            loadRelations(0);
                        } else {
                            loadingLayout.showEmpty();
                        }
                        countTv.setText("");
                        totalTv.setText("累计邀请注册人数 " + count);
                        // The page count is count divided by pageSize, rounded up: 31 rows give 3
                        // pages and 30 rows give 2.
                        pageCount = count%pageSize == 0 ? count/pageSize : count/pageSize+1;
                        pageIndex = 0;
                    }catch (Exception e){
                        loadingLayout.showEmpty();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    LogUtil.log("cmob", code + msg);
                    refreshLayout.finishLoadMore(false);
                    loadingLayout.showError();
                }
            });
        } else {
            // Without a network, no query is sent; the total shows 0 and the layout shows the
            // error state.
            countTv.setText("");
            totalTv.setText("累计邀请注册人数 " + 0);
            loadingLayout.showError();
            refreshLayout.finishLoadMore(false);
        }
    }

    class RelationAdapter extends RecyclerView.Adapter {
        private List<ShareAgentRelation> items = new ArrayList<>();
        private Context context;

        public RelationAdapter(Context context) {
            super();
            this.context = context;
        }

        /**
         * Appends the batch and switches the loading layout by this batch alone, so an empty later
         * page also shows the empty state.
         */
        public void setItems(List<ShareAgentRelation> items) {
            if(items != null && items.size() > 0) {
                loadingLayout.showContent();
            } else {
                loadingLayout.showEmpty();
            }
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        public void clear() {
            this.items.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public RelationViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.list_item_share, parent, false);
            RelationViewHolder holder = new RelationViewHolder(view);
            return holder;
        }

        public void bindHolder(RelationViewHolder holder, int pos) {
            // Checks the position against the list bounds before reading; the name view always
            // shows the same label, and the number view shows the invited user's name.
            if (items != null && pos < items.size() && items.size() > 0) {
                ShareAgentRelation bean = items.get(pos);
                holder.nameView.setText("成功邀请");
                holder.numView.setText(bean.getUsername());
                holder.timeView.setText(items.get(pos).getCreatedAt());
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RelationViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        class RelationViewHolder extends RecyclerView.ViewHolder {

            TextView numView;
            TextView nameView;
            TextView timeView;
            TextView contentView;

            public RelationViewHolder(View itemView) {
                super(itemView);
                numView = (TextView) itemView.findViewById(R.id.num);
                nameView = (TextView) itemView.findViewById(R.id.name);
                timeView = (TextView) itemView.findViewById(R.id.timestamp);
                contentView = (TextView) itemView.findViewById(R.id.content);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.date_tv:
                // Opens a year/month picker seeded with the current year and month, with day fixed
                // at 1; a chosen date updates the label and fields, then reruns the count query.
                DatePickerUtil.show(ShareAgentChildActivity.this, true, "", year, month, 1, new DatePickerUtil.OnDateSelectListener() {
                    @Override
                    public void onDateSet(int selectedYear, int selectedMonth, int selectedDay) {
                        dateTv.setText(selectedYear + "年" + selectedMonth +"月");
                        year = selectedYear;
                        month = selectedMonth;
                        ShareAgentChildActivity.this.loadCount();
                    }
                    @Override
                    public void onCancel() {
                    }
                }).show();
                break;
        }
    }
}
