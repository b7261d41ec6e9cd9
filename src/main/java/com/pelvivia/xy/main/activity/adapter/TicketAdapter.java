/*
 * Binds the ticket list for a RecyclerView. The adapter keeps its own copy of the tickets, filled
 * by setTickets. Each row shows the subject, update time and reply count. A click reports the
 * row's current position, and the caller gets the ticket from getTicket.
 */
package com.pelvivia.xy.main.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hyphenate.helpdesk.domain.TicketEntity;
import com.pelvivia.xy.main.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 留言列表: each row shows the message, its last update time and the number of replies.
 */
public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketHolder> {

    /**
     * The position is the adapter position at click time, so it can be passed straight to
     * getTicket.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final List<TicketEntity> tickets = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public TicketAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * The list is copied, so later changes to the caller's list do not show. No notify call is
     * made here, so the caller must trigger a redraw itself.
     */
    public void setTickets(List<TicketEntity> list) {
        tickets.clear();
        if (list != null) {
            tickets.addAll(list);
        }
    }

    public TicketEntity getTicket(int position) {
        return tickets.get(position);
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    @Override
    public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TicketHolder(inflater.inflate(R.layout.ticket_listitem, parent, false));
    }

    @Override
    public void onBindViewHolder(final TicketHolder holder, int position) {
        TicketEntity ticket = tickets.get(position);
        holder.subjectView.setText(ticket.getSubject());
        holder.timeView.setText(formatTime(ticket.getUpdated_at()));
        // Three comments, for example, give "已回复3条"; none gives "待回复".
        holder.replyView.setText(ticket.getComments().isEmpty() ? "待回复" : "已回复" + ticket.getComments().size() + "条");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than when the row is bound,
                // because rows can move; NO_POSITION means the row is being removed.
                if (onItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Shared with TicketDetailActivity. Replacing T with a space and keeping at most 16 characters
     * turns "YYYY-MM-DDTHH:MM:SS" into "YYYY-MM-DD HH:MM". Shorter strings are kept whole, and
     * null gives "".
     */
    public static String formatTime(String time) {
        return time == null ? "" : time.replace('T', ' ').substring(0, Math.min(16, time.length()));
    }

    /**
     * Looks up the three text views once per row view, so binding does not repeat findViewById.
     */
    static class TicketHolder extends RecyclerView.ViewHolder {
        TextView subjectView;
        TextView timeView;
        TextView replyView;

        TicketHolder(View itemView) {
            super(itemView);
            subjectView = (TextView) itemView.findViewById(R.id.ticket_subject_tv);
            timeView = (TextView) itemView.findViewById(R.id.ticket_time_tv);
            replyView = (TextView) itemView.findViewById(R.id.ticket_reply_tv);
        }
    }
}
