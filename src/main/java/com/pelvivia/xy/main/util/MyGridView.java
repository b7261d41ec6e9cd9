package com.pelvivia.xy.main.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView that reports touches landing outside every item to an optional listener.
 */
public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

	}

	private OnTouchInvalidPositionListener invalidPositionListener;

	public void setOnTouchInvalidPositionListener(
			OnTouchInvalidPositionListener listener) {
		this.invalidPositionListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no listener set, it behaves as a plain GridView.
		if (invalidPositionListener == null) {
			return super.onTouchEvent(event);
		}

		if (!isEnabled()) {
			// A disabled view that is clickable still consumes the touch
			// events, it just doesn't respond to them.
			return isClickable() || isLongClickable();
		}

		final int motionPosition = pointToPosition((int) event.getX(),
				(int) event.getY());

		if (motionPosition == INVALID_POSITION) {
			// Super still receives the event so its gesture state stays consistent, but the
			// listener's result decides consumption.
			super.onTouchEvent(event);
			return invalidPositionListener.onTouchInvalidPosition(event
					.getActionMasked());
		}

		return super.onTouchEvent(event);

	}

	public interface OnTouchInvalidPositionListener {
		/**
		 * Called when a touch event is dispatched to a pointer that is not over
		 * a child.
		 * 
		 * @param motionEvent
		 *            The masked action of the touch event, as returned by
		 *            {@link MotionEvent#getActionMasked()}.
		 * @return Return true if the event should be consumed; return false if
		 *         not.
		 */
		boolean onTouchInvalidPosition(int motionEvent);
	}

}
