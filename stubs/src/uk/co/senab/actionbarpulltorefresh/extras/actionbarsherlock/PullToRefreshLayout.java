// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout):
// a FrameLayout that starts a refresh when the user drags its content down from the top, and
// shows the header transformer's text over the content while refreshing.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
	// How far (in dp) a drag must go down before it starts a refresh.
	private static final int PULL_DISTANCE_DP = 64;

	private final DefaultHeaderTransformer headerTransformer;
	private final float pullDistance;
	private final int touchSlop;
	private OnRefreshListener listener;
	private boolean refreshing;
	// True while a drag that began with the content at its top may still start a refresh.
	private boolean pulling;
	private float startY;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerTransformer = new DefaultHeaderTransformer(context);
		pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added after the inflated content so it is drawn over it.
		addView(headerTransformer.getHeaderView(),
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	// Shows or hides the header; the listener is only called by a pull.
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		headerTransformer.getHeaderView().setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	public DefaultHeaderTransformer getHeaderTransformer() {
		return headerTransformer;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return trackPull(ev);
	}

	// Gets the rest of a drag once it is taken from the content, and touches no child took.
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return trackPull(ev) || pulling || super.onTouchEvent(ev);
	}

	// Follows a drag that began with the content at its top: answers true once it clearly goes
	// down (so the content stops scrolling it), and starts the refresh when it has gone
	// pullDistance down.
	private boolean trackPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pulling = listener != null && !refreshing && !canScrollUp(this);
			startY = ev.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			float distance = ev.getY() - startY;
			if (pulling && distance > pullDistance) {
				pulling = false;
				setRefreshing(true);
				listener.onRefreshStarted(this);
				return true;
			}
			return pulling && distance > touchSlop;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			return false;
		}
		return false;
	}

	// True when some view inside (the header aside) is scrolled down from its top.
	private boolean canScrollUp(View view) {
		if (view == headerTransformer.getHeaderView() || view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view.canScrollVertically(-1)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (canScrollUp(group.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
