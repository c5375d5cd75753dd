/*
 * A horizontal pager on AdapterView that keeps only the children within the side buffer (at least
 * 1) of the current position, lays them side by side one view width apart, and moves between them
 * by scrolling itself. Drags scroll directly. On release, snapTo starts a Scroller animation that
 * mScrollStep steps on the main-thread Handler, and finishSnap commits the target and calls fill
 * to rebuild the window of children. mAutoFlow reuses snapTo to move forward once every mTimeSpan.
 * The attached FlowIndicator gets absolute scroll offsets from onScrollChanged and the settled
 * position from fill.
 */
package com.selmeria.bannerview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向翻页的轮播视图：只保留当前位置左右各 sidebuffer 个子视图，拖动翻页，
 * 或每隔 timeSpan 毫秒自动翻到下一页。sidebuffer 也是指示器画出的圆点数。
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * Fling speed in pixels per second above which a release turns the page, however short the
	 * drag.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Adapter mAdapter;
	private int mSideBuffer;
	private int mCurrent; // 当前显示的位置
	private int mFirst; // 第一个子视图的位置
	/**
	 * -1 means no snap is running; mAutoFlow and onLayout both check it before touching the
	 * scroll.
	 */
	private int mNext = -1; // 正在滑向的位置
	/**
	 * Children keyed by adapter position; fill replaces the whole map on every rebuild.
	 */
	private SparseArray<View> mLoaded = new SparseArray<View>();
	private FlowIndicator mIndicator;
	private long mTimeSpan = 3000;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private float mLastX;
	private boolean mDragging;
	private final Handler mHandler = new Handler();

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			// Each step scrolls to the Scroller's current x and posts itself again about 16 ms
			// later until the animation ends, then commits the target.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				mHandler.postDelayed(this, 16);
			} else {
				finishSnap();
			}
		}
	};

	private final Runnable mAutoFlow = new Runnable() {
		@Override
		public void run() {
			// A tick is skipped while a drag or snap is running, but the runnable always reposts,
			// so the timer runs until stopAutoFlowTimer; at the last item snapTo clamps the
			// target, so the page stays put.
			if (!mDragging && mNext < 0) {
				snapTo(mCurrent + 1);
			}
			mHandler.postDelayed(this, mTimeSpan);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// A fresh map drops every old child, so the new adapter builds all views without reusing
		// the previous adapter's rows.
		mLoaded = new SparseArray<View>();
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		return mLoaded.get(mCurrent);
	}

	@Override
	public void setSelection(int position) {
		// Any running snap is abandoned so its pending commit cannot override the new position.
		mScroller.forceFinished(true);
		mNext = -1;
		mCurrent = position;
		fill();
	}

	public void setSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public int getViewsCount() {
		return mSideBuffer;
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		indicator.setViewFlow(this);
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		// Removing first means repeated calls never leave two timers posted.
		mHandler.removeCallbacks(mAutoFlow);
		mHandler.postDelayed(mAutoFlow, mTimeSpan);
	}

	public void stopAutoFlowTimer() {
		mHandler.removeCallbacks(mAutoFlow);
	}

	/** 载入当前位置左右的视图，移出范围的视图留作复用 */
	private void fill() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// At least one neighbour on each side is loaded even when the side buffer is zero or never
		// set.
		int buffer = Math.max(1, mSideBuffer);
		int first = Math.max(0, mCurrent - buffer);
		// The sum is done in long so mCurrent + buffer cannot overflow; an empty adapter gives
		// last = -1 and no children. Example: count 5, current 4, buffer 1 gives first 3 and last
		// 4.
		int last = (int) Math.min(count - 1L, (long) mCurrent + buffer);
		List<View> spare = new ArrayList<View>();
		for (int i = 0; i < mLoaded.size(); i++) {
			// Children that fall outside the new window become spares, passed to the adapter as
			// convertView.
			if (mLoaded.keyAt(i) < first || mLoaded.keyAt(i) > last) {
				spare.add(mLoaded.valueAt(i));
			}
		}
		SparseArray<View> loaded = new SparseArray<View>();
		removeAllViewsInLayout();
		for (int position = first; position <= last; position++) {
			View child = mLoaded.get(position);
			if (child == null) {
				// Positions not already loaded get a view from the adapter, reusing a spare when
				// one is left.
				child = mAdapter.getView(position, spare.isEmpty() ? null : spare.remove(0), this);
			}
			loaded.put(position, child);
			LayoutParams params = child.getLayoutParams();
			addViewInLayout(child, -1, params == null ? generateDefaultLayoutParams() : params, true);
		}
		mLoaded = loaded;
		mFirst = first;
		requestLayout();
		// Child i sits at i * width, so this brings the current child on screen; before the first
		// layout the width is 0, and onLayout repeats the alignment.
		scrollTo((mCurrent - mFirst) * getWidth(), 0);
		if (mIndicator != null) {
			// The indicator hears the settled position after every rebuild, including setSelection
			// and setAdapter.
			mIndicator.onSwitched(getSelectedView(), mCurrent);
		}
	}

	private void snapTo(int position) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0 || getWidth() == 0) {
			return;
		}
		// The target is clamped to the adapter range, and the 400 ms animation runs from the
		// current scroll to the target child's left edge. Example: width 400, mFirst 2, mNext 4
		// and scrollX 400 give dx = 800 - 400 = 400.
		mNext = Math.max(0, Math.min(count - 1, position));
		mScroller.startScroll(getScrollX(), 0, (mNext - mFirst) * getWidth() - getScrollX(), 0, 400);
		// Any pending step is removed before posting, so only one step chain ever runs.
		mHandler.removeCallbacks(mScrollStep);
		mHandler.post(mScrollStep);
	}

	private void finishSnap() {
		mHandler.removeCallbacks(mScrollStep);
		// The commit happens only when a snap was started, because ACTION_DOWN calls this even
		// when no snap is running.
		if (mNext >= 0) {
			mCurrent = mNext;
			mNext = -1;
			fill();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured to exactly the flow's own size.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
		}
		// The scroll is realigned to the current child only when neither a snap nor a drag owns
		// it.
		if (mNext < 0 && !mDragging) {
			scrollTo((mCurrent - mFirst) * width, 0);
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			// Adding mFirst * width gives the indicator an offset from position 0 rather than from
			// the first loaded child. Example: mFirst 3, width 400 and scrollX 400 become 1600,
			// which is page 4.
			int offset = mFirst * getWidth();
			mIndicator.onScrolled(h + offset, v, oldh + offset, oldv);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mLastX) > mTouchSlop) {
			mDragging = true;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touching down ends any animation and commits its target before a new drag starts.
			mScroller.abortAnimation();
			finishSnap();
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			mDragging = true;
			// The drag is clamped to the span of the loaded children.
			int max = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - ev.getX()))), 0);
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// shift is how far the drag has moved from the current child. A fast fling, or a shift
			// of more than half the width, picks a neighbour, and a positive velocity (finger
			// moving right) goes to the previous page.
			int shift = getScrollX() - (mCurrent - mFirst) * getWidth();
			if (velocity > SNAP_VELOCITY || shift < -getWidth() / 2) {
				snapTo(mCurrent - 1);
			} else if (velocity < -SNAP_VELOCITY || shift > getWidth() / 2) {
				snapTo(mCurrent + 1);
			} else {
				snapTo(mCurrent);
			}
			// The tracker is released at the end of each gesture and obtained again on the next
			// event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
