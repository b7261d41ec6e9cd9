/*
 * Shows one support ticket, taken from the "ticket" intent extra. The subject and creation time go
 * at the top, using TicketAdapter.formatTime so the time reads the same as in the ticket list. All
 * replies are joined into a single text view.
 */
package com.pelvivia.xy.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.helpdesk.domain.TicketEntity;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.activity.adapter.TicketAdapter;

/**
 * 留言详情: the message the visitor left and the replies of the support staff.
 */
public class TicketDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_ticket_detail);

        findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the back arrow sets RESULT_OK; the system back key leaves the caller the
                // default result.
                setResult(RESULT_OK);
                finish();
            }
        });
        TicketEntity ticket = (TicketEntity) getIntent().getSerializableExtra("ticket");
        // Without a ticket there is nothing to show, so the screen closes before any view is
        // filled.
        if (ticket == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.ticket_subject_tv)).setText(ticket.getSubject());
        ((TextView) findViewById(R.id.ticket_time_tv)).setText(TicketAdapter.formatTime(ticket.getCreated_at()));
        // Each reply is prefixed and followed by a blank line, and trim drops the final one. With
        // no replies the builder stays empty, which selects the waiting message.
        StringBuilder replies = new StringBuilder();
        for (String comment : ticket.getComments()) {
            replies.append("客服回复：").append(comment).append("\n\n");
        }
        ((TextView) findViewById(R.id.ticket_reply_tv)).setText(replies.length() == 0 ? "客服尚未回复，请耐心等待" : replies.toString().trim());
    }
}
