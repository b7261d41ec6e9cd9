/*
 * Shows a swipeable help tour of four full-screen images, with a row of indicator views that mark
 * the current page and jump to a page when tapped. The pager's adapter loads each image with Glide
 * and registers it with the pager by position so it can be found and cleared again when the page
 * is destroyed. Page changes from swiping and from indicator taps both go through selectIndicator,
 * which keeps the one disabled indicator in step with currentIndex. The screen closes from the
 * close button or from dragging past the last page.
 */
package com.pelvivia.xy.main.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvivia.xy.main.GlideApp;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.curl.MyJazzyViewPager;
import com.pelvivia.xy.main.curl.OutlineContainer;

/**
 * 
 * 采用 JazzyViewPage 方式
 *
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Must match the length of images and the number of indicator children in the layout, since
	 * both are indexed up to pageCount - 1.
	 */
	private final int pageCount = 4;
	private ImageView[] indicators;
	private int currentIndex;
	private MyJazzyViewPager viewPager;


	Integer[] images = new Integer[] { R.drawable.help1,
			R.drawable.help2, R.drawable.help3, R.drawable.help4 };
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		initViewPager();
		initViews();
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	/**
	 * False only between a drag starting and the next settle or idle state, which lets the idle
	 * handler tell an overscroll drag from a completed page change.
	 */
	private boolean isIdle;
	private void initViewPager() {
		
		viewPager = (MyJazzyViewPager) findViewById(R.id.view_pager);
		viewPager.setTransitionEffect(MyJazzyViewPager.TransitionEffect.Standard);
		viewPager.setAdapter(new ViewPagerAdapter(getApplicationContext()));
		
		viewPager.setPageMargin(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectIndicator(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int scrollState) {
				// On the last page, a drag that moves no page goes DRAGGING then IDLE with isIdle
				// still false, so the screen closes. A drag that changes page passes through
				// SETTLING first, which sets isIdle true, so arriving on the last page does not
				// close it.
				switch (scrollState) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					isIdle = false;
					break;
				case ViewPager.SCROLL_STATE_IDLE:
					// swiping past the last page closes the help screen
					if (viewPager.getCurrentItem() == (viewPager.getAdapter()
							.getCount() - 1) && !isIdle) {
						close();
					}
					isIdle = true;
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					isIdle = true;
					break;
				}
			}
		});

		Button closeButton = (Button) findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
	}

	private void initViews() {
		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		initIndicators();
	}

	/**
	 * Requires the layout to already hold at least pageCount ImageView children; each gets its
	 * index as a tag for onClick, and the first starts disabled as the current page.
	 */
	private void initIndicators() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll);
		indicators = new ImageView[pageCount];
		for (int i = 0; i < pageCount; i++) {
			indicators[i] = (ImageView) linearLayout.getChildAt(i);
			indicators[i].setEnabled(true);
			indicators[i].setOnClickListener(this);
			indicators[i].setTag(i);
		}
		currentIndex = 0;
		indicators[currentIndex].setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		// The tag set in initIndicators is the page index.
		int i = (Integer) v.getTag();
		goToPage(i);
		// setCurrentItem also fires onPageSelected, so whichever selectIndicator call comes second
		// sees currentIndex == i and returns early.
		selectIndicator(i);
	}
	
	public void close() {
		finish();
	}

	private void goToPage(int i) {
		if (i >= 0 && i < pageCount) {
			viewPager.setCurrentItem(i);
		}
	}

	/**
	 * Example: currentIndex 0, i 2 disables indicator 2, re-enables indicator 0 and stores 2;
	 * out-of-range or unchanged indices leave everything as is.
	 */
	private void selectIndicator(int i) {
		if (i < 0 || i > pageCount - 1 || currentIndex == i) {
			return;
		}
		indicators[i].setEnabled(false);
		indicators[currentIndex].setEnabled(true);

		currentIndex = i;
	}

	public class ViewPagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		private Context context;

		public ViewPagerAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			GlideApp.with(context).load(images[position]).withDefaults()
					.placeholder(R.drawable.loading).error(R.drawable.nopic).into(imageView);
			container.addView(imageView);
			// Stored so destroyItem can find this same view by position alone.
			viewPager.setObjectForPosition(imageView, position);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view, drops its bitmap and cancels any Glide load for it.
			container.removeView(viewPager.getObjectForPosition(position));
			((ImageView)viewPager.getObjectForPosition(position)).setImageBitmap(null);
			GlideApp.with(context).clear(viewPager.getObjectForPosition(position));
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Handles a page view wrapped in an OutlineContainer by comparing its first child with
			// the object returned from instantiateItem.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == object;
			}
			return view == object;
		}
	}
}
