/*
 * Shows the signed-in user's referral-agent page. loadData starts three cloud queries: the agent
 * check, the ten latest orders and the level table. The agent check starts a fourth query,
 * loadAgentStats, once an agent record exists. Until then it shows a dialog that can create that
 * record. Each callback writes its own shared field (agent, orderList or vipLevels), and the level
 * name is resolved from whichever of agent and vipLevels arrives second. onClick opens detail
 * screens, cashout or sharing only after agent is set. A pull to refresh, or any RESULT_OK
 * returned to this screen, reruns loadData.
 */
package com.pelvivia.xy.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.CmobUser;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.SaveListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.QrCodeUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.util.AesUtil;
import com.pelvivia.xy.main.bean.ShareAgent;
import com.pelvivia.xy.main.bean.ShareLevel;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.bean.ViewShareAgent;
import com.pelvivia.xy.main.bean.ViewShareAgentOrder;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the click listener for the ten tiles and buttons registered in initViews, and dispatches
 * on the view id in onClick.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Starts empty so the first adapter has a list. loadOrders then replaces the reference with
     * the list its query returns, and that list can be null.
     */
    private List<ViewShareAgentOrder> orderList = Collections.synchronizedList(new ArrayList<ViewShareAgentOrder>());
    private OrderAdapter adapter;
    private ListView listView;
    private RefreshLayout refreshLayout;
    private TextView usernameTv;
    private TextView vipLevelTv, vipNameTv;
    private TextView balanceTv;
    private TextView usernumTotalTv;
    private TextView usernumTodayTv;
    private TextView usernumYesterdayTv;
    private TextView usernumThisMonthTv;
    private TextView realfeeTotalTv;
    private TextView realfeeTodayTv;
    private TextView realfeeYesterdayTv;
    private TextView realfeeThisMonthTv;
    /**
     * Default level name used until resolveVipName finds a match. onClick passes it to the level
     * screen as-is.
     */
    private String vipName = "推广新人";
    /**
     * Replaced by loadVipLevels with the query's list, ascending by vipLevel. It is passed as an
     * extra to the rules screen and the level screen.
     */
    private List<ShareLevel> vipLevels = Collections.synchronizedList(new ArrayList<ShareLevel>());
    /**
     * Stays null until loadAgentStats receives a record. A later load overwrites it but never
     * clears it.
     */
    private ViewShareAgent agent;
    /**
     * Kept in a field so the dialog's save button writes out the same bitmap the dialog shows.
     * Each showQrDialog call replaces it.
     */
    private Bitmap qrCodeBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_share);
        // Must run first, because loadData writes to usernameTv and the query callbacks write to
        // the other views found here.
        initViews();
        loadData();
    }

    private void initViews() {
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // Reports RESULT_OK with an empty intent to whatever started this screen.
                setResult(RESULT_OK, data);
                finish();
            }
        });
        TextView rightText = (TextView) findViewById(R.id.tv_right);
        rightText.setText("奖励规则");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ShareActivity.this, ShareRemarkActivity.class);
                // Sends the level list as it stands when tapped, which is the default empty list
                // if loadVipLevels has not succeeded yet.
                intent.putExtra("VipLevels", (Serializable) vipLevels);
                startActivity(intent);
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("推荐有奖");

        listView = (ListView) findView(R.id.listView);
        // The list swaps to emptyView whenever the adapter's count is 0, which includes the case
        // where the orders query returned null.
        listView.setEmptyView(findViewById(R.id.emptyView));

        // All ten views route to onClick below, which ignores them until a user and an agent
        // record are present.
        findViewById(R.id.vip_level_ll).setOnClickListener(this);
        findViewById(R.id.cashout_ll).setOnClickListener(this);
        findViewById(R.id.usernum_today_ll).setOnClickListener(this);
        findViewById(R.id.usernum_yesterday_ll).setOnClickListener(this);
        findViewById(R.id.usernum_thismonth_ll).setOnClickListener(this);
        findViewById(R.id.realfee_today_ll).setOnClickListener(this);
        findViewById(R.id.realfee_yesterday_ll).setOnClickListener(this);
        findViewById(R.id.realfee_thismonth_ll).setOnClickListener(this);
        findViewById(R.id.share_url_btn).setOnClickListener(this);
        findViewById(R.id.share_zxing_btn).setOnClickListener(this);

        usernameTv = (TextView) findView(R.id.username_tv);
        vipLevelTv = (TextView) findView(R.id.vip_level_tv);
        vipNameTv = (TextView) findView(R.id.vip_name_tv);
        balanceTv = (TextView) findView(R.id.balance_tv);
        usernumTotalTv = (TextView) findView(R.id.usernum_total_tv);
        usernumTodayTv = (TextView) findView(R.id.usernum_today_tv);
        usernumYesterdayTv = (TextView) findView(R.id.usernum_yesterday_tv);
        usernumThisMonthTv = (TextView) findView(R.id.usernum_thismonth_tv);
        realfeeTotalTv = (TextView) findView(R.id.realfee_total_tv);
        realfeeTodayTv = (TextView) findView(R.id.realfee_today_tv);
        realfeeYesterdayTv = (TextView) findView(R.id.realfee_yesterday_tv);
        realfeeThisMonthTv = (TextView) findView(R.id.realfee_thismonth_tv);

        refreshLayout = (RefreshLayout) findView(R.id.refreshLayout);
        refreshLayout.setRefreshHeader((RefreshHeader) new ClassicsHeader(this));
        refreshLayout.setRefreshFooter((RefreshFooter) new ClassicsFooter(this));
        refreshLayout.setEnableRefresh(true);
        // Only pull to refresh is enabled. No paging exists, so the list never shows more than the
        // ten orders loadOrders asks for.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableAutoLoadMore(false);
        // A pull to refresh reruns the whole loadData, including the agent check, so the
        // opening dialog can appear again.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                loadData();
            }
        });
    }

    private void loadData() {
        // Assumes a signed-in user, because userC is used without the null check that onClick
        // makes.
        UserC userC = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
        usernameTv.setText(userC.getUsername());
        checkAgentAccount(userC.getUsername());
        // Of the queries started here, only loadOrders ends the refresh animation, with success or
        // failure. The other queries only toast on error.
        loadOrders(userC.getUsername());
        loadVipLevels();

        // A fresh adapter is bound on every load. loadOrders' callback calls adapter.updateOrders,
        // so it relies on the query reporting back after this assignment.
        listView.setAdapter(adapter = new OrderAdapter(orderList));
    }

    /**
     * Both loadAgentStats and loadVipLevels call this, because either query may finish first; only
     * the call made once both agent and vipLevels are present can find a match. The match is
     * kept in vipName; with no match it is "推广新人", never the name of an earlier level.
     */
    private String resolveVipName() {
        // Reset before the search, so a reload with a changed level cannot keep an outdated name.
        vipName = "推广新人";
        if (agent != null && agent.getVipLevel() != null && vipLevels != null && vipLevels.size() > 0) {
            // Returns on the first level with a matching number. For example, an agent at VIP 2
            // with levels 1, 2 and 3 gets the name of level 2, and the loop stops there.
            for (ShareLevel level : vipLevels) {
                if (agent.getVipLevel() == level.getVipLevel()) {
                    vipName = level.getVipName();
                    return vipName;
                }
            }
        }
        return vipName;
    }

    /**
     * Looks up a ShareAgent record by the user's name. Any non-empty result counts as an existing
     * agent and moves on to the stats view.
     */
    private void checkAgentAccount(final String agentName) {
        CmobQuery<ShareAgent> query = new CmobQuery<ShareAgent>();
        query.addWhereEqualTo("agentName", agentName);
        query.findObjects(getApplicationContext(), new FindListener<ShareAgent>() {
            @Override
            public void onSuccess(List<ShareAgent> list) {
                if (list != null && list.size() > 0) {//已经有推广权限
                    loadAgentStats(agentName);
                } else {//还没开通推广权限
                    // The dialog cannot be dismissed with back (setCancelable(false)). The
                    // negative button closes the whole screen, so the user must either open an
                    // account or leave.
                    new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(ShareActivity.this).setTitle("成为推广大使").setMessage("邀请用户每消费一笔，佣金提成最高30%，超过10元即可提现至微信零钱")
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).setPositiveButton("开通", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            UserC userC = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
                            // Opening an account requires a non-empty getNwoolfflagNew on the
                            // current user. Otherwise only a toast is shown and no record is
                            // saved.
                            if (StringUtils.isEmpty(userC.getNwoolfflagNew())) {
                                ToastUtil.showShortToastText(getApplicationContext(), "只有购买过课本的账号才能开通推广代理");
                            } else {
                                // After the record saves, loadAgentStats fills in the stats, so the
                                // page stays usable without reloading.
                                ShareAgent agent = new ShareAgent(agentName);
                                agent.save(getApplicationContext(), new SaveListener() {
                                    @Override
                                    public void onSuccess() {
                                        loadAgentStats(agentName);
                                        ToastUtil.showShortToastText(getApplicationContext(), "开通成功");
                                    }

                                    @Override
                                    public void onFailure(int code, String msg) {
                                        // On a failed save, agent stays null, so every tile keeps
                                        // showing the account-failure toast until a later load
                                        // succeeds.
                                        ToastUtil.showShortToastText(getApplicationContext(), "开通失败：" + code + msg);
                                    }
                                });
                            }
                        }
                    }).setCancelable(false).create().show();
                }
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.showShortToastText(getApplicationContext(), "获取信息失败：" + code + msg);
            }
        });
    }

    /**
     * Reads the stats record for this agent name and takes only the first result. An empty result
     * leaves every stat view and agent unchanged.
     */
    private void loadAgentStats(String agentName) {
        CmobQuery<ViewShareAgent> query = new CmobQuery<ViewShareAgent>();
        query.addWhereEqualTo("agentName", agentName);
        query.findObjects(getApplicationContext(), new FindListener<ViewShareAgent>() {
            @Override
            public void onSuccess(List<ViewShareAgent> list) {
                if (list != null && list.size() > 0) {
                    // Setting agent here is what unlocks onClick's tiles and share buttons.
                    agent = list.get(0);
                    vipLevelTv.setText("VIP" + agent.getVipLevel());
                    // Covers the order in which the level table arrived before this record. In the
                    // other order, loadVipLevels' own call fills the name.
                    vipNameTv.setText(resolveVipName());
                    balanceTv.setText("余额 ¥" + agent.getBalance());
                    if (!agent.getValid()) {
                        // Only appends the frozen mark. The next loadData rewrites usernameTv from
                        // the user object, and this runs again if the record is still invalid.
                        usernameTv.setText(agent.getAgentName() + "（已冻结）");
                    }
                    // Each number is turned into text by concatenating with an empty string, so a
                    // null value shows as the word null.
                    usernumTotalTv.setText("" + agent.getUserNumTotal());
                    usernumTodayTv.setText("" + agent.getUserNumToday());
                    usernumYesterdayTv.setText("" + agent.getUserNumYesterday());
                    usernumThisMonthTv.setText("" + agent.getUserNumThisMonth());
                    realfeeTotalTv.setText("" + agent.getRealFeeTotal());
                    realfeeTodayTv.setText("" + agent.getRealFeeToday());
                    realfeeYesterdayTv.setText("" + agent.getRealFeeYesterday());
                    realfeeThisMonthTv.setText("" + agent.getRealFeeThisMonth());
                }
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.showShortToastText(getApplicationContext(), "获取信息失败：" + code + msg);
            }
        });
    }

    private void loadOrders(final String agentName) {
        CmobQuery<ViewShareAgentOrder> query = new CmobQuery<ViewShareAgentOrder>();
        query.addWhereEqualTo("agentName", agentName);
        // Asks for the ten newest records, by createdAt descending, which are the rows the list
        // shows.
        query.setLimit(10);
        query.order("-createdAt");
        query.findObjects(getApplicationContext(), new FindListener<ViewShareAgentOrder>() {
            @Override
            public void onSuccess(List<ViewShareAgentOrder> list) {
                // Takes the returned list directly. The adapter tolerates null through getCount.
                orderList = list;
                adapter.updateOrders(orderList);
                if(refreshLayout != null) {
                    // finishRefresh is reached only after a refresh has been started, but the null
                    // check keeps it harmless either way.
                    refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.showShortToastText(getApplicationContext(), "获取信息失败：" + code + msg);
                if(refreshLayout != null) {
                    refreshLayout.finishRefresh(false);
                }
            }
        });
    }

    private void loadVipLevels() {
        CmobQuery<ShareLevel> query = new CmobQuery<ShareLevel>();
        // Sorts ascending by vipLevel, so resolveVipName and the screens that receive the list see
        // levels in rising order.
        query.order("vipLevel");
        query.findObjects(getApplicationContext(), new FindListener<ShareLevel>() {
            @Override
            public void onSuccess(List<ShareLevel> list) {
                vipLevels = list;
                // Refreshes the name in case the agent record arrived first.
                vipNameTv.setText(resolveVipName());
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.showShortToastText(getApplicationContext(), "获取信息失败：" + code + msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked. The cashout screen (request 1) is the only one started for a
        // result here, and any RESULT_OK reloads everything, so an updated balance shows after a
        // withdrawal.
        if (resultCode == RESULT_OK) {
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        UserC userC = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
        // Without a user name there is nothing to query or share, so the click is dropped with no
        // message.
        if (userC == null || StringUtils.isEmpty(userC.getUsername())) {
            return;
        }
        // agent is only set when loadAgentStats finds a record, so every button here, including both
        // share buttons, does nothing but toast until that query has succeeded.
        if(agent == null) {
            ToastUtil.showShortToastText(getApplicationContext(), "账户信息获取失败");
            return;
        }
        switch (v.getId()) {
            case R.id.vip_level_ll:
                Intent intent = new Intent(ShareActivity.this, ShareVipLevelActivity.class);
                intent.putExtra("VipLevels", (Serializable) vipLevels);
                // Hands over the agent record from the latest load, together with the level list
                // and the resolved name.
                intent.putExtra("AgentUser", agent);
                intent.putExtra("VipName", vipName);
                startActivity(intent);
                break;
            case R.id.cashout_ll:
                // Cashout is offered only to valid agents. The balance passed on is the one from
                // the last loadAgentStats load.
                if(agent.getValid()) {
                    Intent cashoutIntent = new Intent(ShareActivity.this, ShareCashoutActivity.class);
                    cashoutIntent.putExtra("Balance", agent.getBalance());
                    cashoutIntent.putExtra("AgentName", userC.getUsername());
                    startActivityForResult(cashoutIntent, 1);
                } else {
                    ToastUtil.showShortToastText(getApplicationContext(), "您的账号涉嫌违规，已被冻结，不支持提现，若有疑问请联系客服");
                }
                break;
            case R.id.usernum_today_ll:
                // The invite tiles open ShareAgentChildActivity with QueryMode 0, 1 or 2 for
                // today, yesterday or this month. The fee tiles below use the same codes for
                // ShareOrderDetailActivity.
                Intent todayInvitesIntent = new Intent(ShareActivity.this, ShareAgentChildActivity.class);
                todayInvitesIntent.putExtra("QueryMode", 0);//今天
                todayInvitesIntent.putExtra("AgentName", userC.getUsername());
                startActivity(todayInvitesIntent);
                break;
            case R.id.usernum_yesterday_ll:
                Intent yesterdayInvitesIntent = new Intent(ShareActivity.this, ShareAgentChildActivity.class);
                yesterdayInvitesIntent.putExtra("QueryMode", 1);//昨天
                yesterdayInvitesIntent.putExtra("AgentName", userC.getUsername());
                startActivity(yesterdayInvitesIntent);
                break;
            case R.id.usernum_thismonth_ll:
                Intent monthInvitesIntent = new Intent(ShareActivity.this, ShareAgentChildActivity.class);
                monthInvitesIntent.putExtra("QueryMode", 2);//这个月
                monthInvitesIntent.putExtra("AgentName", userC.getUsername());
                startActivity(monthInvitesIntent);
                break;
            case R.id.realfee_today_ll:
                Intent todayOrdersIntent = new Intent(ShareActivity.this, ShareOrderDetailActivity.class);
                todayOrdersIntent.putExtra("QueryMode", 0);//今天
                todayOrdersIntent.putExtra("AgentName", userC.getUsername());
                startActivity(todayOrdersIntent);
                break;
            case R.id.realfee_yesterday_ll:
                Intent yesterdayOrdersIntent = new Intent(ShareActivity.this, ShareOrderDetailActivity.class);
                yesterdayOrdersIntent.putExtra("QueryMode", 1);//昨天
                yesterdayOrdersIntent.putExtra("AgentName", userC.getUsername());
                startActivity(yesterdayOrdersIntent);
                break;
            case R.id.realfee_thismonth_ll:
                Intent monthOrdersIntent = new Intent(ShareActivity.this, ShareOrderDetailActivity.class);
                monthOrdersIntent.putExtra("QueryMode", 2);//这个月
                monthOrdersIntent.putExtra("AgentName", userC.getUsername());
                startActivity(monthOrdersIntent);
                break;
            case R.id.share_url_btn:
                // The invite link is the configured share URL plus a pname parameter holding
                // AesUtil.encrypt of the user name. The QR button below encodes this same link.
                share(AppConfig.getShareUrl(getApplicationContext()) + "?pname=" + AesUtil.encrypt(userC.getUsername()));
                break;
            case R.id.share_zxing_btn:
                showQrDialog(AppConfig.getShareUrl(getApplicationContext()) + "?pname=" + AesUtil.encrypt(userC.getUsername()));
                break;
        }
    }

    /**
     * Binds the order rows. It reads whichever list it last received, through the constructor or
     * updateOrders.
     */
    class OrderAdapter extends BaseAdapter {
        private List<ViewShareAgentOrder> orders;

        public OrderAdapter(List<ViewShareAgentOrder> orders) {
            this.orders = orders;
        }

        @Override
        public int getCount() {
            return orders == null ? 0 : orders.size();
        }

        public ViewShareAgentOrder getOrder(int position) {
            // Returns null for a null list. Otherwise position must be below getCount, because the
            // list's get is called directly.
            return orders == null ? null : orders.get(position);
        }

        @Override
        public Object getItem(int i) {
            return getOrder(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows cannot be told apart by id.
            return 0;
        }

        class ViewHolder {
            TextView nameTv;
            TextView timeTv;
            TextView numTv;
            TextView contentTv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                // Inflated without a parent, and the ViewHolder is stored in the tag, so recycled
                // rows skip the findViewById calls.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.list_item_share, null);
                viewHolder = new ViewHolder();
                viewHolder.numTv = (TextView) convertView.findViewById(R.id.num);
                viewHolder.nameTv = (TextView) convertView.findViewById(R.id.name);
                viewHolder.timeTv = (TextView) convertView.findViewById(R.id.timestamp);
                viewHolder.contentTv = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Any exception while filling a row is printed and the row is returned as it stands,
            // so one bad record does not stop the list from drawing.
            try {
                ViewShareAgentOrder shareAgentOrder = getOrder(position);
                viewHolder.timeTv.setText(shareAgentOrder.getCreatedAt());
                // The order kinds shown are 1 commission, 0 withdrawal, -1 invited user and 2
                // platform reward; a recycled row is reset first so no earlier row's content or colour stays.
                viewHolder.contentTv.setText("");
                viewHolder.numTv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.pay_text_dark));
                switch (shareAgentOrder.getOrderKind()) {
                    case 1:
                        viewHolder.nameTv.setText("佣金收入");
                        // Commission rows show a plus sign, the fee in red and the buyer with the
                        // order total, for example "+3.0元" and the buyer's name followed by
                        // "下单10.0元".
                        viewHolder.numTv.setText("+" + shareAgentOrder.getRealFee() + "元");
                        viewHolder.contentTv.setText(shareAgentOrder.getUsername() + "下单" + shareAgentOrder.getTotalAmount() + "元");
                        viewHolder.numTv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                        break;
                    case 0:
                        viewHolder.nameTv.setText("提现");
                        // Withdrawal rows show the fee without a sign, in the default dark colour,
                        // and leave the content line empty.
                        viewHolder.numTv.setText("" + shareAgentOrder.getRealFee() + "元");
                        break;
                    case -1:
                        viewHolder.nameTv.setText("成功邀请");
                        // Invite rows always show a count of one, with the invited user's name as
                        // the content.
                        viewHolder.numTv.setText("1人");
                        viewHolder.contentTv.setText(shareAgentOrder.getUsername());
                        break;
                    case 2:
                        viewHolder.nameTv.setText("平台奖励");
                        // Reward rows show the fee in red like commission rows, but have no
                        // content line.
                        viewHolder.numTv.setText("+" + shareAgentOrder.getRealFee() + "元");
                        viewHolder.numTv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public void updateOrders(List<ViewShareAgentOrder> orders) {
            // Replaces the list reference rather than copying it, then notifies so the ListView
            // rereads getCount and redraws.
            this.orders = orders;
            notifyDataSetChanged();
        }
    }

    private void showQrDialog(String url) {
        // Builds the QR image for the invite link, passing the launcher icon bitmap to QrCodeUtil
        // together with the URL.
        qrCodeBitmap = QrCodeUtil.createQrCodeForActivity(this, url,
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setImageBitmap(qrCodeBitmap);
        new MaterialDialog.Builder(this)
                .title("邀请二维码")
                .customView(imageView, false)
                .positiveText("保存到手机")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Saves the bitmap held in the field, which is the one this dialog
                        // displays, unless another showQrDialog call has replaced it since.
                        QrCodeUtil.saveBitmap(getApplicationContext(), qrCodeBitmap);
                    }
                }).show();
    }
}
