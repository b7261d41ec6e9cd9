/*
 * Shows one page image of a locally stored book in a zoomable PhotoView. newInstance packs the
 * page index and book directory into the arguments, and onCreate reads them back. onCreateView
 * sets up the PhotoView with tap and matrix-change listeners. Then onActivityCreated, which runs
 * after the view exists, reads the page's encrypted file into bytes and has Glide load them into
 * the view. Taps and zoom or pan changes are forwarded to the hosting activity, which onAttach
 * requires to implement PageTouchListener.
 */
package com.pelvivia.xy.main;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;

import java.io.File;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PageDetailFragment extends Fragment
{

    PageTouchListener touchListener;
    private int imagePosition;
    private PhotoView photoView;
    private String bookDir;

    public static PageDetailFragment newInstance(int imagePosition, String bookLocalDir)
    {
        PageDetailFragment fragment=new PageDetailFragment();
        Bundle args=new Bundle();
        args.putInt("IMAGE_POS", imagePosition);
        args.putString("BOOK_LOCAL_FLAG", bookLocalDir);
        fragment.setArguments(args);
        return fragment;
    }

    public PageDetailFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, the fragment falls back to page 0 and an empty directory.
        imagePosition=(getArguments() != null) ? getArguments().getInt("IMAGE_POS") : 0;
        bookDir=(getArguments() != null) ? getArguments().getString("BOOK_LOCAL_FLAG") : "";
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host context must implement PageTouchListener. Otherwise attaching fails with a
            // ClassCastException.
            touchListener=(PageTouchListener) context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(" must implementMyViewPageTouchListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_page_detail, container, false);
        photoView=(PhotoView) view.findViewById(R.id.imageView);
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        photoView.setOnPhotoTapListener(new PhotoTapListener());
        photoView.setOnMatrixChangeListener(new PhotoMatrixListener());
        LogUtil.log("PageActivity", "onCreateView"+photoView.getScale());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Builds the page path from the book directory. For example, bookDir "/b" and position 3
        // give "/b/p/3.jpg" with a "/" separator.
        String path=bookDir+File.separator+"p"+File.separator+imagePosition+".jpg";
        try
        {
            // The third argument is the bare file name after the last separator, such as "3.jpg".
            InputStream is=FileUtil.openEncryptedStream(getActivity().getApplicationContext(), path, path.substring(path.lastIndexOf(File.separator)+1, path.length()));
            byte[] imageBytes=FileUtil.readBytes(is);
            // Glide decodes the bytes and fits them centred. If that load fails, it shows the
            // nopic drawable.
            GlideApp.with(this).load(imageBytes).dontAnimate().error(R.drawable.nopic).fitCenter().into(photoView);
        }
        catch(Exception e)
        {
            // If opening or reading the file fails, the error is only printed and Glide is never
            // called for this page.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener
    {

        @Override
        public void onPhotoTap(View view, float x, float y)
        {
            LogUtil.log("PageActivity", "onPhotoTap:X"+x+"Y"+y+"Width:"+view.getWidth()+"   RECT:"+photoView.getDisplayRect().toString()+"   SCALE:"+photoView.getScale());
            // Passes the tap position, the view size, the current display rectangle and the zoom
            // scale to the host.
            touchListener.onPhotoTapped(x, y, view.getWidth(), view.getHeight(), photoView.getDisplayRect(), photoView.getScale());
        }

        public void onOutsidePhotoTap()
        {
            LogUtil.log("PageActivity", "onOutsidePhotoTap:");
        }
    }

    private class PhotoMatrixListener implements PhotoViewAttacher.OnMatrixChangedListener
    {

        @Override
        public void onMatrixChanged(RectF rect)
        {
            // Called whenever the displayed rectangle changes, such as on zoom or pan. It gives
            // the host the new rectangle together with the view size.
            touchListener.onMatrixChanged(rect, photoView.getWidth(), photoView.getHeight());
            LogUtil.log("PageActivity", "onMatrixChanged:"+rect.toString()+photoView.getWidth()+" X "+photoView.getHeight());
        }
    }

    /**
     * Implemented by the hosting activity to receive tap and matrix events from each page.
     */
    public interface PageTouchListener
    {
        public void onPhotoTapped(float x, float y, float viewWidth, float viewHeight, RectF rect, float scale);

        public void onMatrixChanged(RectF rect, float viewWidth, float viewHeight);
    }
}
