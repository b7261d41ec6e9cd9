package com.hyphenate.helpdesk.easeui.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.Conversation;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.model.VisitorInfo;

/**
 * Stand-in for the Easemob customer-support SDK (com.hyphenate): the support chat screen. Shows the
 * title and the notice it is handed, the messages with the service number and sends what the
 * visitor types.
 */
public class ChatActivity extends Activity {

    public static final String EXTRA_VISITOR = "visitorInfo";
    public static final String EXTRA_SERVICE_NUMBER = "serviceIMNumber";
    public static final String EXTRA_TITLE = "titleName";
    public static final String EXTRA_SHOW_NICK = "showUserNick";
    public static final String EXTRA_BUNDLE = "bundle";

    private ArrayAdapter<String> adapter;
    private Conversation conversation;
    private String serviceNumber;
    private String nick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceNumber = getIntent().getStringExtra(EXTRA_SERVICE_NUMBER);
        VisitorInfo visitor = (VisitorInfo) getIntent().getSerializableExtra(EXTRA_VISITOR);
        nick = getIntent().getBooleanExtra(EXTRA_SHOW_NICK, false) && visitor != null && visitor.getNickName() != null
                ? visitor.getNickName() : ChatClient.getInstance().currentUserName();
        Bundle bundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
        // Adds no message listener, so staff replies show only when the screen is rebuilt or after
        // the visitor sends; the SDK's chat screen shows them as they arrive.
        conversation = ChatClient.getInstance().chatManager().getConversation(serviceNumber);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        root.addView(title);
        TextView notice = new TextView(this);
        notice.setText(bundle == null ? null : bundle.getString("NOTICE"));
        root.addView(notice);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        final EditText input = new EditText(this);
        root.addView(input);
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.length() > 0) {
                    ChatClient.getInstance().chatManager()
                            .sendMessage(new Message(ChatClient.getInstance().currentUserName(), serviceNumber, text));
                    input.setText("");
                    showMessages();
                }
            }
        });
        root.addView(send);
        setContentView(root);
        showMessages();
    }

    private void showMessages() {
        adapter.clear();
        for (Message message : conversation.getAllMessages()) {
            adapter.add((serviceNumber.equals(message.getFrom()) ? "客服" : nick) + ": " + message.getText());
        }
    }
}
