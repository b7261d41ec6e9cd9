package com.pelvivia.xy.main.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.LeaveMsgManager;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.domain.TicketEntity;
import com.hyphenate.helpdesk.model.VisitorInfo;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.core.common.AppConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 环信客服: the support tenant and service number, the visitor shown to the support staff, the
 * visitor's tickets and the unread count (unread chat messages plus tickets with a reply not yet
 * opened). Events of the support service are handed on through EventDispatcher.
 */
public class HuanXinHelper {

    public static String currentTenantId = "hbmdd";
    public static String currentUsername = "kefuchannelimid_hbmdd";

    private static final HuanXinHelper instance = new HuanXinHelper();

    /** Ids of the tickets that got a reply or a status change the visitor has not opened yet. */
    public final Set<Long> handledTicketIds = Collections.synchronizedSet(new HashSet<Long>());

    public static HuanXinHelper getInstance() {
        return instance;
    }

    public void init2(Context context) {
        ChatClient.getInstance().chatManager().addMessageListener(new ChatManager.MessageListener() {
            @Override
            public void onMessage(List<Message> messages) {
                EventDispatcher.getInstance().dispatch("MessageReceivedEvent", messages);
            }
        });
        ChatClient.getInstance().leaveMsgManager().addTicketListener(new LeaveMsgManager.TicketListener() {
            @Override
            public void onTicketEvent(String event, TicketEntity ticket) {
                handledTicketIds.add(ticket.getId());
                EventDispatcher.getInstance().dispatch(event, ticket);
            }
        });
    }

    public int getUnreadCount() {
        return ChatClient.getInstance().chatManager().getConversation(currentUsername).unreadMessagesCount()
                + handledTicketIds.size();
    }

    /**
     * Shows the unread count on badge: a BadgeView is attached to target with the given gravity
     * and shows the number when showCount is set, else a plain dot; any other view is shown as it
     * is. Hidden when nothing is unread.
     */
    public void updateBadge(Activity activity, View badge, View target, int gravity, boolean showCount) {
        if (badge == null) {
            return;
        }
        int count = getUnreadCount();
        if (badge instanceof BadgeView) {
            BadgeView badgeView = (BadgeView) badge;
            if (badgeView.getParent() == null) {
                badgeView.setTargetView(target);
            }
            badgeView.setBadgeGravity(gravity);
            badgeView.setText(showCount ? String.valueOf(count) : "");
        }
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void fetchTickets(String tenantId, String username, int page, int size, ValueCallBack callBack) {
        ChatClient.getInstance().leaveMsgManager().getLeaveMsgs(tenantId, username, page, size, callBack);
    }

    public VisitorInfo createVisitorInfo(Context context) {
        String name = StringUtils.isEmpty(AppConfig.getUserName(context)) ? DeviceInfo.getDeviceId() : AppConfig.getUserName(context);
        return new VisitorInfo().name(name).nickName(name).phone(AppConfig.getPhoneNumber(context));
    }

    public String getTicketSummary(Context context) {
        return "【手机号】" + AppConfig.getPhoneNumber(context) + "【设备号】" + DeviceInfo.getDeviceId();
    }
}
