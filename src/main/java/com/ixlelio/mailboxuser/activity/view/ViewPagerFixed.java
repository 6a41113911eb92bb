/*
 * Wraps ViewPager's two touch handlers so that an IllegalArgumentException from either ends the
 * handling of that one event with false, and the pager keeps working for the next event.
 */
package com.ixlelio.mailboxuser.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that survives a multi-touch zoom on its pages: ViewPager can throw
 * IllegalArgumentException (pointer index out of range) there, which is swallowed.
 */
public class ViewPagerFixed extends ViewPager {

	public ViewPagerFixed(Context context) {
		super(context);
	}

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false drops just this event instead of letting the exception escape
			// through the view hierarchy.
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Not intercepting leaves this event with the child view it was headed for.
			return false;
		}
	}
}
