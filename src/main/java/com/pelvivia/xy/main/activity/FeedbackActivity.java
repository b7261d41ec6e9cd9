/*
 * Shows a feedback screen with two parts: a FAQ menu parsed from a configured string, and the
 * user's support tickets fetched through HuanXinHelper and ChatClient. Ticket loads finish in SDK
 * callbacks, which post the result to FeedbackHandler; its showTickets call sorts the list newest
 * first and keeps at most ten. Every contact path goes through sendFeedback, which first registers
 * and logs in a visitor when ChatClient has no earlier login, then opens either the chat screen or
 * a leave-message dialog that creates a ticket. The activity registers with EventDispatcher in
 * onCreate and removes itself in onDestroy, and it reloads tickets on ticket events and whenever a
 * started activity returns.
 */
package com.pelvivia.xy.main.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.domain.NewTicketBody;
import com.hyphenate.helpdesk.domain.TicketEntity;
import com.hyphenate.helpdesk.domain.TicketListResponse;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;
import com.pelvivia.xy.main.PackageUtils;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.activity.adapter.TicketAdapter;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.AppInfoUtils;
import com.pelvivia.xy.main.common.AppUtils;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.util.BadgeView;
import com.pelvivia.xy.main.util.ChatNavigator;
import com.pelvivia.xy.main.util.EventDispatcher;
import com.pelvivia.xy.main.util.EventListener;
import com.pelvivia.xy.main.util.HuanXinHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements EventListener so that EventDispatcher can deliver ticket events while the screen
 * exists.
 */
public class FeedbackActivity extends BaseActivity implements EventListener {

    /**
     * Used as the request code for both the ticket detail screen and the chat screen;
     * onActivityResult never checks it.
     */
    private static final int REQUEST_TICKET_DETAIL = 1;
    /**
     * The what codes that FeedbackHandler switches on.
     */
    private static final int MSG_UPDATE_LIST = 2;
    private static final int MSG_LOAD_FAILED = 3;

    private ListView menuListView;
    private RecyclerView ticketRecyclerView;

    private MenuAdapter menuAdapter;
    private TicketAdapter ticketAdapter;

    /**
     * showTickets replaces the contents of this list and hands the same list object to
     * ticketAdapter.
     */
    private List<TicketEntity> tickets = Collections.synchronizedList(new ArrayList<>());
    private FeedbackHandler handler;
    /**
     * Only ever set to 0, here and after each successful load.
     */
    private int pageIndex;
    /**
     * Upper bound on how many tickets showTickets keeps after sorting.
     */
    private static final int MAX_TICKETS = 10;
    private BadgeView badgeView;

    private String logTag = "Feedback";
    private Button sendFeedbackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_feedback);

        // The badge must be created before initViews, because initViews passes it to updateBadge.
        badgeView = new BadgeView(FeedbackActivity.this);
        // Order matters: initViews assigns ticketRecyclerView, which setupTicketList configures,
        // and setupTicketList creates the handler before its first loadTickets.
        initViews();
        setupMenu();
        setupTicketList();
        EventDispatcher.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps the dispatcher from calling into a destroyed activity.
        EventDispatcher.getInstance().removeListener(this);
        dismissDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity, with any result code, refreshes the unread badge and reloads the
        // ticket list.
        HuanXinHelper.getInstance().updateBadge(this, badgeView, findViewById(R.id.send_kf_btn), Gravity.RIGHT | Gravity.TOP, true);
        loadTickets();
    }

    @Override
    public void onEvent(String event, Object data) {
        // Ticket status and comment events trigger a reload; the badge below is refreshed for
        // every event.
        if (!TextUtils.isEmpty(event) && event.equals("TicketStatusChangedEvent") || event.equals("CommentCreatedEvent")) {
            loadTickets();
        }
        HuanXinHelper.getInstance().updateBadge(this, badgeView, findViewById(R.id.send_kf_btn), Gravity.RIGHT | Gravity.TOP, true);
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * in memory.
     */
    private static class FeedbackHandler extends Handler {
        WeakReference<FeedbackActivity> activityRef;

        public FeedbackHandler(FeedbackActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FeedbackActivity activity = activityRef.get();
            // The activity has been collected, so the message is dropped.
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    // msg.obj is the entity list parsed in loadTickets.
                    activity.showTickets((List<TicketEntity>) msg.obj);
                    break;
                case MSG_LOAD_FAILED:
                    ToastUtil.showShortToastText(activity.getApplicationContext(), "");
                    break;
            }
        }
    }

    private void setupTicketList() {

        // Must exist before loadTickets below, because the load callbacks post to it.
        handler = new FeedbackHandler(FeedbackActivity.this);

        pageIndex = 0;
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        ticketRecyclerView.setLayoutManager(layoutManager);

        // The unit is COMPLEX_UNIT_PX, so applyDimension returns 2 unchanged and the divider is 2
        // pixels on every screen density.
        com.jude.easyrecyclerview.decoration.DividerDecoration itemDecoration = new com.jude.easyrecyclerview.decoration.DividerDecoration(ContextCompat.getColor(getApplicationContext(), R.color.divider), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 2, getResources().getDisplayMetrics()));
        itemDecoration.setDrawLastItem(false);
        ticketRecyclerView.addItemDecoration(itemDecoration);

        ticketAdapter = new TicketAdapter(FeedbackActivity.this);
        ticketRecyclerView.setAdapter(ticketAdapter);
        ticketAdapter.setOnItemClickListener(new TicketAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                TicketEntity ticket = ticketAdapter.getTicket(position);
                // Removes the opened ticket's id from HuanXinHelper's shared handledTicketIds set
                // before showing its details.
                HuanXinHelper.getInstance().handledTicketIds.remove(ticket.getId());

                Intent intent = new Intent().setClass(FeedbackActivity.this, TicketDetailActivity.class);
                intent.putExtra("ticket", ticket);
                // Started for a result so that returning triggers onActivityResult and a reload.
                startActivityForResult(intent, REQUEST_TICKET_DETAIL);
            }
        });
        loadTickets();
    }

    public void showTickets(List<TicketEntity> ticketEntities) {
        // A null list leaves the tickets already shown in place.
        if (ticketEntities == null) {
            return;
        }
        // Sorts the caller's list in place; comparing o2 against o1 reverses the natural order, so
        // the greatest updated_at comes first.
        Collections.sort(ticketEntities, new Comparator<TicketEntity>() {
            @Override
            public int compare(TicketEntity o1, TicketEntity o2) {
                return compareByUpdatedAt(o1, o2);
            }

            public int compareByUpdatedAt(TicketEntity o1, TicketEntity o2) {
                return o2.getUpdated_at().compareTo(o1.getUpdated_at());
            }
        });
        tickets.clear();
        // Example: 15 sorted entries keep the first 10, and 7 entries are kept whole; addAll
        // copies the elements, so tickets does not depend on the subList view.
        tickets.addAll(ticketEntities.size() > MAX_TICKETS? ticketEntities.subList(0, MAX_TICKETS): ticketEntities);
        // The adapter receives the same list object that this method clears and refills.
        ticketAdapter.setTickets(tickets);
        ticketAdapter.notifyDataSetChanged();
    }

    private void loadTickets() {

        // Without an earlier login no request is made and the current list stays.
        if (!ChatClient.getInstance().isLoggedInBefore()) {
            return;
        }
        // The callbacks do not touch views; they go through handler so that showTickets and the
        // toast run on the handler's thread.
        HuanXinHelper.getInstance().fetchTickets(HuanXinHelper.currentTenantId, HuanXinHelper.currentUsername, 0, 10, new ValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                String response = (String) o;
                handleTicketsResponse(response);
            }

            public void handleTicketsResponse(String response) {
                LogUtil.info(logTag, "onSuccess" + response);
                Gson gson = new Gson();
                TicketListResponse ticketResponse = gson.fromJson(response, TicketListResponse.class);
                Message msg = handler.obtainMessage();
                msg.what = MSG_UPDATE_LIST;
                // The entity list travels as msg.obj and becomes the argument of showTickets.
                msg.obj = ticketResponse.getEntities();
                pageIndex = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(int code, String errorMsg) {
                LogUtil.info(logTag, code + " error " + errorMsg);
                // A failed load shows a toast and leaves the current list unchanged.
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        });
    }

    private void setupMenu() {
        // The configured string holds entries separated by "#", each made of a title and an answer
        // separated by "$".
        String questions = ConfigC.getFeedbackQuestion(getApplicationContext());

        String[] entries =  StringUtils.split(questions, "#");

        final ArrayList<MenuItem> menuItems = new ArrayList<>();
        for (String entry : entries) {
            if (StringUtils.isEmpty(entry)) {
                continue;
            }
            String[] parts = StringUtils.split(entry, "$");
            // Entries without both parts are skipped; for example "A$B#C$#D" yields one item, (A,
            // B), and any part after the second is ignored.
            if (parts == null || parts.length <= 1 || StringUtils.isEmpty(parts[0]) || StringUtils.isEmpty(parts[1])) {
                continue;
            }
            menuItems.add(new MenuItem(parts[0], parts[1]));
        }

        menuListView = (ListView) findViewById(R.id.listview_menu_list);
        // The adapter and the click listener share menuItems, so a clicked position indexes the
        // same item that is shown.
        menuAdapter = new MenuAdapter(FeedbackActivity.this, menuItems);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FeedbackActivity.this, FeedbackDetailActivity.class);
                // Items with an empty answer open nothing; parsing already drops these, so this
                // only guards the list.
                if (!StringUtils.isEmpty(menuItems.get(position).answer)) {
                    intent.putExtra("Answer", menuItems.get(position).answer);
                    // The key "Tittle", spelled this way, must match what FeedbackDetailActivity
                    // reads.
                    intent.putExtra("Tittle", menuItems.get(position).title);
                    startActivity(intent);
                }
            }
        });
    }

    private void initViews() {
        // Assigned first because the visibility rules at the end of this method and
        // setupTicketList both use it.
        ticketRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);


        ((ImageView) findViewById(R.id.back_iv)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent();
                // Returns RESULT_OK with an empty intent to the caller before finishing.
                setResult(RESULT_OK, intent);
                FeedbackActivity.this.finish();
            }
        });

        sendFeedbackButton = (Button)findViewById(R.id.send_feedback_btn);
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback(false);
            }
        });

        // The badge is anchored to the top right of send_kf_btn.
        HuanXinHelper.getInstance().updateBadge(this, badgeView, findViewById(R.id.send_kf_btn), Gravity.RIGHT | Gravity.TOP, true);
        findViewById(R.id.send_kf_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click calls both ChatNavigator.openChat and sendFeedback(true); the second
                // registers or logs in first when needed, then opens the chat through
                // openChatService.
                ChatNavigator.openChat(0, FeedbackActivity.this);
                sendFeedback(true);
            }
        });

        findViewById(R.id.send_qq_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the package check passes, the URI from ConfigC.getKfQQ is opened with
                // ACTION_VIEW; otherwise the qq_no_install message is shown.
                if (PackageUtils.isQqInstalled(getApplicationContext())) {   //qq
                    String url = "";
                    url += ConfigC.getKfQQ(getApplicationContext());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    ToastUtil.showShortToastText(getApplicationContext(), getString(R.string.qq_no_install));
                }
            }
        });

        if (ConfigC.isShowQQ(getApplicationContext())) {
            findViewById(R.id.send_qq_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.send_qq_btn).setVisibility(View.GONE);
        }

        // This block runs after the one above, so when isShowHuanXin is true the send_qq_btn
        // button is hidden even if isShowQQ is true. When it is false, the chat and feedback
        // buttons, the leave-message label and the ticket list are all hidden.
        if (ConfigC.isShowHuanXin(getApplicationContext())) {
            findViewById(R.id.send_kf_btn).setVisibility(View.VISIBLE);
            sendFeedbackButton.setVisibility(View.VISIBLE);
            findViewById(R.id.send_qq_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.send_kf_btn).setVisibility(View.GONE);
            sendFeedbackButton.setVisibility(View.GONE);
            findViewById(R.id.tv_leaveMessage).setVisibility(View.GONE);
            ticketRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * isKefu true leads to the chat screen and false to the leave-message dialog; without an
     * earlier login, registerVisitor continues to the same target after login.
     */
    private void sendFeedback(boolean isKefu) {

        if (ChatClient.getInstance().isLoggedInBefore()) {
            if (isKefu) {
                openChatService();
            } else {
                showLeaveMessageDialog();
            }
        } else {
            registerVisitor(isKefu);
        }
    }

    private void registerVisitor(final boolean isKefu) {

        // When the config requires a login and no app user name is stored, the user is sent to
        // LoginActivity and must tap again afterwards.
        if (ConfigC.isHuanXinNeedLogin(getApplicationContext()) && StringUtils.isEmpty(AppConfig.getUserName(getApplicationContext()))) {
            startActivity(new Intent(FeedbackActivity.this, LoginActivity.class));
            return;
        }

        // This progress dialog stays up until a register or login callback dismisses it.
        showDialog("", false);

        // The stored app user name is used when present, and the device id otherwise.
        final String username = StringUtils.isEmpty(AppConfig.getUserName(getApplicationContext())) ? DeviceInfo.getDeviceId() : AppConfig.getUserName(getApplicationContext());
        final String pwd = "";
        // Both callbacks switch to the UI thread before they show toasts or continue the flow.
        ChatClient.getInstance().register(username, pwd, new Callback() {
            @Override public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginVisitor(username, pwd, isKefu);
                    }
                });
            }

            @Override public void onProgress(int progress, String status) {

            }

            @Override public void onError(final int code, final String error) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (code == 2) {
                            dismissDialog();
                            ToastUtil.showShortToastText(getApplicationContext(), "");
                        } else if (code == ChatClient.USER_ALREADY_EXIST) {
                            loginVisitor(username, pwd, isKefu);
                        } else if (code == ChatClient.USER_AUTHENTICATION_FAILED) {
                            dismissDialog();
                            ToastUtil.showShortToastText(getApplicationContext(), "没有注册权限");
                        } else if (code == ChatClient.INVALID_USER_NAME) {
                            dismissDialog();
                            ToastUtil.showShortToastText(getApplicationContext(), "");
                        } else {
                            dismissDialog();
                            ToastUtil.showShortToastText(getApplicationContext(), "");
                        }
                    }
                });
            }
        });
    }

    private void loginVisitor(final String userId, String pwd, final boolean isKefu) {

        // On success the dialog is dismissed and the UI thread opens the chat or the leave-message
        // dialog, depending on isKefu.
        ChatClient.getInstance().login(userId, pwd, new Callback() {
            @Override public void onSuccess() {
                dismissDialog();
                LogUtil.info(logTag, " login success!");
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isKefu) {
                            openChatService();
                        } else {
                            showLeaveMessageDialog();
                        }
                    }
                });
            }

            @Override public void onProgress(int progress, String status) {

            }

            @Override public void onError(int code, String error) {
                dismissDialog();
                LogUtil.error(logTag, "login fail,code:" + code + ",error:" + error);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ToastUtil.showShortToastText(FeedbackActivity.this, "");
                    }
                });
            }
        });
    }

    /**
     * 进入会话
     */
    private void openChatService() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Bundle bundle = new Bundle();
                // The notice text from ConfigC travels to the chat screen in the bundle under the
                // key "NOTICE".
                bundle.putString("NOTICE", ConfigC.getNotice(getApplicationContext()));
                // The visitor info comes from HuanXinHelper, and currentUsername is the service IM
                // number.
                Intent intent = new IntentBuilder(FeedbackActivity.this).setVisitorInfo(HuanXinHelper.getInstance().createVisitorInfo(getApplicationContext())).setServiceIMNumber(HuanXinHelper.currentUsername).setTitleName("").setShowUserNick(true).setBundle(bundle).build();
                // Shares REQUEST_TICKET_DETAIL, so closing the chat also refreshes the badge and
                // the tickets.
                startActivityForResult(intent, REQUEST_TICKET_DETAIL);
            }
        });
    }


    private void showLeaveMessageDialog() {
        // The dialog is shown only once a login exists, because submitting creates a ticket under
        // the current user.
        if (!ChatClient.getInstance().isLoggedInBefore()) {
            return;
        }

        new MaterialDialog.Builder(this)
                .title("")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(final MaterialDialog dialog, CharSequence input) {

                        // The checks run in order: empty input, then bad words, then length. Each
                        // rejection returns without creating a ticket.
                        if (StringUtils.isEmpty(input.toString())) {
                            ToastUtil.showShortToastText(getApplicationContext(), "亲，您还没有填写联系方式");
                            return;
                        }

                        String[] badwords = new String[]{"", "", "", "", "", ""};
                        if (StringUtils.containsBadWord(input.toString(), badwords)) {
                            ToastUtil.showShortToastText(getApplicationContext(), "亲，不许说脏话喔~");
                            return;
                        }

                        // The length is measured by StringUtils.getCharCount; a result of 4, for
                        // example, is rejected.
                        if (StringUtils.getCharCount(input.toString()) < 5) {
                            ToastUtil.showShortToastText(getApplicationContext(), "亲，您的留言字数太少了~");
                            return;
                        }

                        createLeaveMessage(input.toString());
                    }
                })
                .negativeText("")
                .positiveText("")
                .cancelable(false)
                .show();
    }

    private void createLeaveMessage(String content) {
        if (!ChatClient.getInstance().isLoggedInBefore()) {
            return;
        }

        NewTicketBody newTicketBody = new NewTicketBody();
        NewTicketBody.CreatorBean creatorBean = new NewTicketBody.CreatorBean();
        // The ticket creator is the logged-in ChatClient user; phone and email are left empty.
        creatorBean.setName(ChatClient.getInstance().currentUserName());
        creatorBean.setPhone("");
        creatorBean.setEmail("");

        newTicketBody.setCreator(creatorBean);
        // The user's text is the subject, and the content gathers the user name or device id, the
        // ticket summary, the manufacturer, the model, the OS release and the version names.
        newTicketBody.setSubject(content);
        newTicketBody.setContent((StringUtils.isEmpty(AppConfig.getUserName(getApplicationContext()))?DeviceInfo.getDeviceId() :AppConfig.getUserName(getApplicationContext()))+"" + HuanXinHelper.getInstance().getTicketSummary(getApplicationContext())+"【手机厂商】"+ Build.MANUFACTURER + "【手机型号】" + Build.MODEL + "【系统版本】" + Build.VERSION.RELEASE + "" + AppInfoUtils.getVersionName(getApplicationContext()) + " "+getString(R.string.app_name)+""+ AppUtils.getVersionName(getApplicationContext()));

        showDialog("", false);
        Gson gson = new Gson();
        LogUtil.info(logTag, gson.toJson(newTicketBody));
        // The same JSON that is logged is sent with the current tenant id and username.
        ChatClient.getInstance().leaveMsgManager().createLeaveMsg(gson.toJson(newTicketBody), HuanXinHelper.currentTenantId, HuanXinHelper.currentUsername, new ValueCallBack() {
            @Override public void onSuccess(Object o) {
                String value = (String) o;
                handleLeaveMsgResponse(value);
            }

            public void handleLeaveMsgResponse(String response) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        dismissDialog();
                        ToastUtil.showLongToastText(getApplicationContext(), "您的留言已收到，我们会尽快回复");
                        // Reloads the list so that the new ticket appears.
                        loadTickets();
                    }
                });
            }

            @Override public void onError(int code, String errorMsg) {
                LogUtil.info(logTag, code + errorMsg);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        dismissDialog();
                        ToastUtil.showShortToastText(getApplicationContext(), "发送留言失败");
                    }
                });
            }
        });
    }

    /**
     * Adapter for the FAQ menu; it shows only each item's title.
     */
    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<MenuItem> items;

        public MenuAdapter(Context context, ArrayList<MenuItem> menuItems) {
            inflater = LayoutInflater.from(context);
            items = menuItems;
        }


        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the Integer 0 instead of an item when no list was given.
            return items == null ? 0 : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when none is recycled, and caches its ViewHolder in the view's
            // tag so later calls skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.feedback_listitem, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                ViewHolder vh = (ViewHolder) convertView.getTag();
                vh.titleView.setText(items.get(position).title);
            }


            return convertView;
        }

        /**
         * Holds the row's title TextView so it is looked up once per inflated row.
         */
        private class ViewHolder {
            public View itemView;
            public TextView titleView;

            public ViewHolder(View convertView) {
                this.itemView = convertView;
                titleView = (TextView) convertView.findViewById(R.id.listview_menu_item_txt);
            }
        }
    }


    /**
     * A title and answer pair whose fields the outer class reads directly.
     */
    class MenuItem {
        private String title;
        private String answer;

        public MenuItem(String title, String answer) {
            this.title = title;
            this.answer = answer;
        }
    }

}
