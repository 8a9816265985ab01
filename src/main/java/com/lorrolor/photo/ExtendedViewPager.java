package com.lorrolor.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager whose pages may hold a TouchImageView: while a zoomed picture can still pan in
 * the direction of a drag, the drag pans it and the page stays.
 */
public class ExtendedViewPager extends ViewPager {
	
	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * dx is the finger's movement, so a drag to the right (dx > 0) asks whether the picture can
	 * show more of its left side.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof TouchImageView)
			return ((TouchImageView) v).canScrollHorizontally(-dx);
		return super.canScroll(v, checkV, dx, x, y);
	}
}
