/*
 * Draws a five-row picker whose middle row, over a grey band, is the current item. Drags go to
 * doScroll, which adds them to scrollingOffset and turns each whole row height into a step of
 * currentItem. On release, the settle runnable drives a Scroller through the same doScroll to
 * bring the leftover offset to the nearest row. Touches are ignored until an adapter is set.
 */
package com.selmeria.shmarathon.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.selmeria.shmarathon.R;

/**
 * 竖直滚轮：中间一行是当前条目，手指上下拖动换条目，松手后用插值器滚到最近的一行。
 */
public class WheelView extends View {
	/** 可见的行数 */
	private static final int VISIBLE_ITEMS = 5;
	/** 松手后对齐的时长 */
	private static final int SETTLE_DURATION = 400;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean isCyclic;
	private Scroller scroller;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final int itemHeight;
	/** 内容相对当前条目的偏移，向下为正，绝对值小于一行 */
	private int scrollingOffset;
	private float lastTouchY;
	private int lastScrollerY;

	/**
	 * Passes the scroller's movement since the last frame to doScroll, as a finger would. It
	 * reposts every 10 ms until done, then zeroes the offset so the chosen row sits squarely in
	 * the band.
	 */
	private final Runnable settle = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			doScroll(y - lastScrollerY);
			lastScrollerY = y;
			if (more && !scroller.isFinished()) {
				postDelayed(this, 10);
			} else {
				scrollingOffset = 0;
				invalidate();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(getResources().getDimension(R.dimen.time_picker_size));
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		// Rows are twice the text size: a 20 px text gives 40 px rows and a 200 px preferred
		// height.
		itemHeight = (int) (textPaint.getTextSize() * 2);
		scroller = new Scroller(context);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setInterpolator(Interpolator interpolator) {
		scroller.forceFinished(true);
		scroller = new Scroller(getContext(), interpolator);
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		// A cyclic wheel wraps both ways: with 12 items, -1 becomes 11 and 13 becomes 1. Otherwise
		// the index is clamped to the ends.
		currentItem = isCyclic ? (index % count + count) % count : Math.max(0, Math.min(count - 1, index));
		invalidate();
	}

	public String getCurrentItemValue() {
		return adapter.getItem(currentItem);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int chars = adapter == null ? 2 : adapter.getMaximumLength();
		// The width of "0" is truncated before multiplying; at 10 px with items up to 4
		// characters, the width is 60 px.
		int width = (int) textPaint.measureText("0") * (chars + 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getHeight() / 2;
		canvas.drawRect(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2, bandPaint);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		// Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on the
		// band.
		float baseline = center + scrollingOffset - (textPaint.ascent() + textPaint.descent()) / 2;
		// One extra row is drawn past each visible edge so that a row sliding in during a drag
		// already shows.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(adapter.getItem(index), getWidth() / 2, baseline + i * itemHeight, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(settle);
			scroller.forceFinished(true);
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			doScroll((int) (event.getY() - lastTouchY));
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 滚到最近的一行：偏移过半行就滚进相邻的条目
			int distance = -scrollingOffset;
			// With 40 px rows, an offset of 25 gives a distance of 15: the settle pushes the
			// offset to 40 and doScroll steps back one item. An offset of 10 simply returns by 10.
			if (scrollingOffset > itemHeight / 2) {
				distance += itemHeight;
			} else if (scrollingOffset < -itemHeight / 2) {
				distance -= itemHeight;
			}
			// The scroll starts at 0, so the settle's first delta is measured from 0.
			lastScrollerY = 0;
			scroller.startScroll(0, 0, 0, distance, SETTLE_DURATION);
			post(settle);
			break;
		}
		return true;
	}

	/** 内容移动 delta 像素，每满一行换一个条目；不循环时停在两端 */
	private void doScroll(int delta) {
		scrollingOffset += delta;
		// Division truncates toward zero, and a positive offset brings earlier items in: with 40
		// px rows, 95 steps back 2 items and keeps 15.
		int steps = scrollingOffset / itemHeight;
		int target = currentItem - steps;
		int count = adapter.getItemsCount();
		// A non-cyclic wheel pins at either end and drops the offset there; a cyclic target is
		// wrapped by setCurrentItem.
		if (!isCyclic && (target < 0 || target >= count)) {
			target = Math.max(0, Math.min(count - 1, target));
			scrollingOffset = 0;
		} else {
			scrollingOffset -= steps * itemHeight;
		}
		setCurrentItem(target);
	}
}
