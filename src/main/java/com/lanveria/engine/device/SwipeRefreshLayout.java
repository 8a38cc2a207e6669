/*
 * Places a head view above one content child and turns a downward drag into mOffset, which pushes
 * both down. A drag counts only while the content sits at its top. onInterceptTouchEvent claims
 * the gesture once the finger passes the touch slop. onTouchEvent maps the drag to the offset and
 * tells the listener when the head's height is crossed. A release either holds the head open for
 * refreshing or returns it to 0. Each offset change requests a layout, which places the children
 * from mOffset.
 */
package com.lanveria.engine.device;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh container: the head view sits above the content and shows as the content is
 * pulled down from its top. The listener hears onPulling while the pull is short of the head's
 * height, onCanRefreshing once past it, and onRefreshing when let go past it; setRefreshing(false)
 * puts the head away. A thin progress bar shows while refreshing unless hidden.
 */
public class SwipeRefreshLayout extends ViewGroup {

	private View mHeadView;
	/**
	 * The last added child that is neither the head nor the progress bar. It fills the layout, and
	 * its scroll decides whether a pull may start.
	 */
	private View mTarget;
	private ProgressBar mProgressBar;
	private OnPullListener mListener;
	private boolean mRefreshing = false;
	private boolean mCanRefresh = false;
	private boolean mDragging = false;
	private float mDownY;
	private int mOffset = 0;
	private final int mTouchSlop;

	public SwipeRefreshLayout(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.GONE);
		addView(mProgressBar);
	}

	public void hideColorProgressBar() {
		removeView(mProgressBar);
		mProgressBar = null;
	}

	public void setHeadView(View view) {
		if (mHeadView != null) {
			removeView(mHeadView);
		}
		// Assigned before addView, so onViewAdded does not take the head for the content.
		mHeadView = view;
		addView(view);
	}

	public void setOnPullListener(OnPullListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		mCanRefresh = false;
		if (mProgressBar != null) {
			mProgressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		}
		setOffset(refreshing ? headHeight() : 0);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (child != mHeadView && child != mProgressBar) {
			mTarget = child;
		}
	}

	private int headHeight() {
		// At least 1, so a head that is not yet measured is not already pulled far enough at
		// offset 0.
		return mHeadView == null ? 0 : Math.max(mHeadView.getMeasuredHeight(), 1);
	}

	private void setOffset(int offset) {
		mOffset = offset;
		requestLayout();
	}

	/**
	 * canScrollVertically(-1) is true while the content can still scroll up, so a pull starts only
	 * when the content is at its top.
	 */
	private boolean canPull() {
		return isEnabled() && !mRefreshing && mHeadView != null
				&& (mTarget == null || !mTarget.canScrollVertically(-1));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (canPull() && ev.getY() - mDownY > mTouchSlop) {
				mDragging = true;
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			// Claiming the down event when a pull is possible keeps the following moves coming
			// here.
			return canPull();
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && !onInterceptTouchEvent(ev)) {
				return canPull();
			}
			// The head follows the finger at half its speed.
			int offset = (int) Math.max(0, (ev.getY() - mDownY) / 2);
			// With a 120px head, a finger 300px below its down point gives offset 150, which is
			// past the head, so canRefresh holds.
			boolean canRefresh = offset >= headHeight();
			// The listener hears only when the state flips, plus once at the start of a drag while
			// the offset is still 0.
			if (mListener != null && (canRefresh != mCanRefresh || mOffset == 0)) {
				if (canRefresh) {
					mListener.onCanRefreshing(mHeadView);
				} else {
					mListener.onPulling(mHeadView);
				}
			}
			mCanRefresh = canRefresh;
			setOffset(offset);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel, or a release short of the head's height, never refreshes;
			// setRefreshing(false) then returns the head to offset 0.
			boolean refresh = mDragging && mCanRefresh && ev.getActionMasked() == MotionEvent.ACTION_UP;
			mDragging = false;
			setRefreshing(refresh);
			if (refresh && mListener != null) {
				mListener.onRefreshing(mHeadView);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == mTarget) {
				child.measure(width, height);
			} else {
				// Every child other than the content takes the full width and its own natural
				// height.
				child.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The head's bottom sits at mOffset, the content starts at mOffset, and the progress
			// bar stays at the top.
			int top = child == mHeadView ? mOffset - child.getMeasuredHeight()
					: child == mTarget ? mOffset : 0;
			child.layout(0, top, width, top + child.getMeasuredHeight());
		}
	}
}
