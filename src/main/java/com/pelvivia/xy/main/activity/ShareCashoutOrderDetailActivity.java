/*
 * Shows one agent's cashout records as a total line and a paged list. On creation it reads the
 * agent name from the launching intent, builds the views, and runs a SQL summary that counts the
 * agent's valid orderKind 0 rows and sums their realFee. When that count is positive, the summary
 * callback starts the list query at page 0 and derives pageCount from the count. Each load-more
 * gesture then advances pageIndex and fetches the next 15 rows, which the inner adapter appends.
 * pageIndex, pageCount and lastQueryTime are shared by the summary callback, the load-more
 * listener and the list query, so the summary has to run first to set the page bounds.
 */
package com.pelvivia.xy.main.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.XListener;

import com.google.gson.JsonElement;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.NetworkUtil;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.common.DateUtils;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.bean.ShareAgentOrder;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import ezy.ui.layout.LoadingLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ShareCashoutOrderDetailActivity extends BaseActivity implements View.OnClickListener{

    private TextView countTv;
    private TextView totalTv;

    private RecyclerView recyclerView;
    private ShareCashoutOrderAdapter adapter;
    /**
     * Handed to the adapter once at setup. The adapter adds its contents to its own list, so later
     * pages never pass through this field.
     */
    private List<ShareAgentOrder> orders = Collections.synchronizedList(new ArrayList<ShareAgentOrder>());

    private RefreshLayout refreshLayout;
    private LoadingLayout loadingLayout;

    private String agentName;
    /**
     * Zero-based index of the page last requested. Each summary resets it to 0 and each successful
     * load-more check advances it by one.
     */
    private int pageIndex = 0;
    private int pageSize = 15;
    /**
     * Number of pages derived from the summary count. It starts at 1 so the load-more check
     * fetches nothing before a summary has arrived.
     */
    private int pageCount = 1;
    /**
     * Time page 0 was fetched. Later pages take only rows older than the seconds elapsed since
     * then, so rows created after page 0 do not shift the skip offsets.
     */
    private Date lastQueryTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_share_order_detail);

        // initData runs before initViews and loadSummary so agentName is set before any query
        // reads it.
        initData();
        initViews();

        loadSummary();
    }

    private void initViews() {
        //返回
        View backIv = findViewById(R.id.iv_left);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView rightTv = (TextView) findViewById(R.id.tv_right);
        rightTv.setVisibility(View.GONE);

        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText("提现记录");

        findViewById(R.id.query_rl).setVisibility(View.GONE);

        countTv = (TextView)findView(R.id.count_tv);
        totalTv = (TextView)findView(R.id.total_tv);

        refreshLayout = (RefreshLayout) findView(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        // Pull-to-refresh is off; in this screen data arrives from the summary started in onCreate
        // and from load-more at the bottom.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableAutoLoadMore(false);

        loadingLayout = (LoadingLayout)findView(R.id.loadingLayout);
        // Starts in the empty state; loadSummary switches it to loading once the network check
        // passes.
        loadingLayout.showEmpty();

        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseContext(),DividerItemDecoration.VERTICAL));

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout layout) {
                // A Handler built without a looper binds to the calling (main) thread. The page
                // check and query therefore run on a later pass of the main loop rather than
                // inside the footer callback.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fetches the next page while one remains. With pageCount 3, pageIndex
                        // goes 0 to 1 to 2, and at 2 the footer is told there is no more data. A
                        // pageCount of 0 or 1 never fetches.
                        if (pageCount > 1 && pageIndex < (pageCount - 1)) {
                            pageIndex++;
                            loadOrders(pageIndex);
                        }
                        else {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }
                    }
                }, 1);
            }
        });

        adapter = new ShareCashoutOrderAdapter(this);
        // Passing the empty list puts the loading layout into its empty state and adds no rows.
        adapter.setData(orders);
        recyclerView.setAdapter(adapter);
    }

    private void initData() {
        agentName = getIntent().getStringExtra("AgentName");
    }

    /**
     * The parameter shadows the field, so the callbacks below see the page this call asked for,
     * while the load-more listener keeps the field in step.
     */
    private void loadOrders(final int pageIndex) {
        CmobQuery<ShareAgentOrder> query = new CmobQuery<>();
        query.addWhereEqualTo("isValid", true);
        query.addWhereEqualTo("agentName", agentName);
        query.addWhereEqualTo("orderKind", 0);

        // Page 0, or a missing anchor, records the anchor time and asks for rows whose age in
        // seconds on the server is above 0.
        if (pageIndex == 0 || lastQueryTime == null) {
            lastQueryTime = DateUtils.getNow();
            query.addWhereGreaterThan("DateDiff(ss,createdAt,getdate())", 0);
        }
        else {
            // Example: page 1 requested 40 seconds after page 0 returns only rows more than 40
            // seconds old, leaving out rows inserted in between.
            long seconds = (DateUtils.getNow().getTime() - lastQueryTime.getTime()) / 1000;
            query.addWhereGreaterThan("DateDiff(ss,createdAt,getdate())", seconds);
        }

        // Newest first, 15 per page. The skip is pageSize times the page, so page 2 starts at row
        // 30.
        query.order("-createdAt");
        query.setLimit(pageSize);
        query.setSkip(pageSize * pageIndex);
        query.findObjects(getApplicationContext(), new FindListener<ShareAgentOrder>() {
            @Override
            public void onSuccess(List<ShareAgentOrder> list) {
                dismissDialog();

                // Page 0 replaces the list; any later page is appended to it.
                if (pageIndex == 0)
                    adapter.clear();

                adapter.setData(list);

                // Uses the same bound as the load-more check. The footer stays open while pages
                // after this one remain; otherwise it is closed with no more data.
                if (pageCount >= 2 && pageIndex < (pageCount - 1)) {
                    refreshLayout.finishLoadMore();
                } else {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
            }

            @Override
            public void onError(int code, String msg) {
                dismissDialog();
                ToastUtil.showShortToastText(getApplicationContext(), "更新失败：" + msg);
                // Passing false marks the load-more attempt as failed.
                refreshLayout.finishLoadMore(false);
            }
        });
    }

    private void loadSummary() {
        // Without a network, no query is sent, and the zero totals and the error view are shown.
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // quotes in the name are doubled so they cannot end the SQL literal
            String safeAgentName = String.valueOf(agentName).replace("'", "''");
            // Uses the same valid, orderKind 0 and agent filters as loadOrders, so the count
            // matches the rows the pages can return, apart from the age filter.
            String sql = "select count(*) AS countNum, sum(realFee) as sumValue from ShareAgentOrder where isValid=1 AND orderKind = 0 AND agentName='" + safeAgentName + "' ";

            loadingLayout.showLoading();

            CmobQuery query = new CmobQuery();
            query.doSQLQuery(getApplicationContext(), sql, new XListener() {
                @Override
                public void onSuccess(JsonElement jsonElement) {
                    try {
                        // The response is read as an object whose results array holds one row. A
                        // missing key or other shape throws into the catch, which shows the empty
                        // view.
                        int count = jsonElement.getAsJsonObject().get("results").getAsJsonArray().get(0).getAsJsonObject().get("countNum").getAsInt();

                        // Old rows are cleared and the footer is reopened before a fresh page 0 is
                        // loaded.
                        adapter.clear();
                        refreshLayout.setNoMoreData(false);

                        float sum = 0;
                        // sumValue is read only when rows exist; with count 0 the sum stays 0 and
                        // no page query is sent.
                        if (count > 0) {
                            JsonElement element = jsonElement.getAsJsonObject().get("results").getAsJsonArray().get(0).getAsJsonObject().get("sumValue");
                            if (element != null) {
                                sum = element.getAsFloat();
                            }

                            //加载订单
                            loadOrders(0);
                        } else {
                            loadingLayout.showEmpty();
                        }

                        countTv.setText("提现笔数 " + count);
                        // One decimal place: a sum of 12.34 shows as 12.3.
                        totalTv.setText("提现共计 ￥" + String.format("%.1f", sum));

                        // Ceiling division: count 31 gives 31/15 + 1 = 3 pages, count 30 gives 2,
                        // and count 0 gives 0.
                        pageCount = (count % pageSize == 0) ? count / pageSize : count / pageSize + 1;
                        pageIndex = 0;

                    } catch (Exception ex) {
                        loadingLayout.showEmpty();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    LogUtil.log("cmob", code + msg);
                    // A failed summary closes any pending load-more as failed and shows the error
                    // view.
                    refreshLayout.finishLoadMore(false);

                    loadingLayout.showError();
                }
            });
        }
        else {
            countTv.setText("提现笔数 0");
            totalTv.setText("提现共计 ￥0.0");

            loadingLayout.showError();
            refreshLayout.finishLoadMore(false);
        }
    }

    @Override
    public void onClick(View view) {
        // This switch has only a default branch. No view in this screen sets the activity as its
        // click listener.
        switch (view.getId()) {
            default:
                break;
        }
    }

    /**
     * Appending adapter over its own list: setData adds a batch and sets the shared loading layout
     * from that batch, while clear empties the list. Each row is a list_item_share view.
     */
    class ShareCashoutOrderAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<ShareAgentOrder> items = new ArrayList<>();

        public ShareCashoutOrderAdapter(Context context) {
            this.context = context;
        }

        /**
         * The content or empty state depends only on the batch passed in, not on rows already
         * held.
         */
        public void setData(List<ShareAgentOrder> items) {
            if (items != null && items.size() > 0)
                loadingLayout.showContent();
            else
                loadingLayout.showEmpty();

            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ShareCashoutOrderViewHolder holder = inflateViewHolder(parent, viewType);
            return holder;
        }

        public ShareCashoutOrderViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_share, parent, false);
            return new ShareCashoutOrderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ShareCashoutOrderViewHolder)holder, position);
        }

        public void bindItem(ShareCashoutOrderViewHolder holder, int position) {
            // Checks the position against the list size before reading the row.
            if (items != null && position < items.size() && items.size() > 0) {
                ShareAgentOrder entity = items.get(position);
                // Rows here are requested with orderKind 0 and show as withdrawals with the plain
                // amount. Kinds 1 and 2 add a plus sign and red text, and kind 1 also fills the
                // content line with the username and total amount.
                switch (entity.getOrderKind()) {
                    case 0:
                        holder.nameText.setText("提现");
                        holder.numText.setText(entity.getRealFee() + "元");
                        break;
                    case 1:
                        holder.nameText.setText("佣金收入");
                        holder.numText.setText("+" + entity.getRealFee() + "元");
                        holder.contentText.setText(entity.getUsername() + "下单" + entity.getTotalAmount() + "元");
                        holder.numText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                        break;
                    case 2:
                        holder.nameText.setText("平台奖励");
                        holder.numText.setText("+" + entity.getRealFee() + "元");
                        holder.numText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                        break;
                }

                // Shows the createdAt string as the server returned it.
                holder.timeText.setText(items.get(position).getCreatedAt());
            }
        }

        /**
         * Holds the four text views of list_item_share so binding needs no lookups.
         */
        class ShareCashoutOrderViewHolder extends RecyclerView.ViewHolder {

            TextView numText;
            TextView nameText;
            TextView timeText;
            TextView contentText;

            public ShareCashoutOrderViewHolder(View itemView) {
                super(itemView);

                numText = (TextView)itemView.findViewById(R.id.num);
                nameText = (TextView)itemView.findViewById(R.id.name);
                timeText = (TextView)itemView.findViewById(R.id.timestamp);
                contentText = (TextView)itemView.findViewById(R.id.content);
            }
        }
    }
}
