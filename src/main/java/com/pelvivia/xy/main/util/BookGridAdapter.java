/*
 * Feeds a grid from a List<Book> held by reference: count, items and ids come straight from that
 * list. setBooks swaps the list and asks the view to redraw. getView binds the title and cover to
 * a recycled or new cell. Glide shows a loading image until the cover arrives and a default cover
 * if the load fails.
 */
package com.pelvivia.xy.main.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the home screen's book grid (ContentGridView of the debug-build layout): a cover and
 * a title per book. Tapping a book hands it to the OnBookSelectedListener.
 */
public class BookGridAdapter extends BaseAdapter {

    public interface OnBookSelectedListener {
        void onBookClick(Book book);
    }

    private final Context context;
    private final OnBookSelectedListener listener;
    private List<Book> books;

    public BookGridAdapter(Context context, List<Book> books, OnBookSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        // Null becomes an empty list, so getCount never meets null.
        this.books = books != null ? books : new ArrayList<Book>();
    }

    public void setBooks(List<Book> books) {
        this.books = books != null ? books : new ArrayList<Book>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Book getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow a book across setBooks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when it is given. Inflating with the parent but without attaching
        // uses the parent's layout params and leaves adding the view to the grid.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.main_griditem, parent, false);
        final Book book = getItem(position);
        ((TextView) view.findViewById(R.id.bookTittle)).setText(book.getName());
        ImageView cover = (ImageView) view.findViewById(R.id.bookCover);
        cover.setScaleType(ImageView.ScaleType.FIT_XY);
        // Glide ties each load to its ImageView, so a recycled cell's earlier load is replaced by
        // this one.
        Glide.with(context).load(book.getCover1(context))
                .apply(new RequestOptions().placeholder(R.drawable.loading).error(R.drawable.deafult_cover))
                .into(cover);
        // A new listener is set on each bind and captures this position's book, so a recycled cell
        // reports the book it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps do nothing.
                if (listener != null) listener.onBookClick(book);
            }
        });
        return view;
    }
}
