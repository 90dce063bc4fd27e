/*
 * A ViewPager that, while paging is off, neither handles nor intercepts touches, so its child
 * views receive the whole gesture.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipes can be turned off, so that the map of a page can be panned.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * Starts true, so the pager swipes like a plain ViewPager until setPagingEnabled(false) is
	 * called.
	 */
	private boolean pagingEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false leaves the event to the child. The && short-circuits, so the superclass
		// never sees the event while paging is disabled.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
