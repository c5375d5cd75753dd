/*
 * Draws a row of dots for a ViewFlow, one for each count the flow reports, and a single active dot
 * on top whose place follows the flow's scroll. The flow pushes state in. setViewFlow stores the
 * source, onScrolled turns an absolute scroll offset into a fractional page, and onSwitched snaps
 * to a whole page; each of them asks for a redraw. onDraw reads the count again on every draw and
 * draws nothing until a flow with a non-zero count is attached.
 */
package com.selmeria.bannerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selmeria.shmarathon.R;

/**
 * ViewFlow 的圆点指示器：每页一个空心（或实心）圆点，当前页的圆点随翻页移动。
 */
public class CircleFlowIndicator extends View implements FlowIndicator {
	/**
	 * The style attribute value that gives an outlined circle; any other value gives a filled one.
	 */
	private static final int STYLE_STROKE = 0;

	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius, mSeparation;
	private final boolean mCentered;
	private ViewFlow mViewFlow;
	private float mPosition; // 当前页，带翻动中的小数部分

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		mActivePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF));
		// The active dot defaults to 1, so it is filled unless the attribute is STYLE_STROKE,
		// while inactive dots default to outlined.
		mActivePaint.setStyle(a.getInt(R.styleable.CircleFlowIndicator_activeType, 1) == STYLE_STROKE
				? Paint.Style.STROKE : Paint.Style.FILL);
		mInactivePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x88FFFFFF));
		mInactivePaint.setStyle(a.getInt(R.styleable.CircleFlowIndicator_inactiveType, STYLE_STROKE) == STYLE_STROKE
				? Paint.Style.STROKE : Paint.Style.FILL);
		mInactivePaint.setStrokeWidth(density);
		mActivePaint.setStrokeWidth(density);
		// Example: with the default radius at density 2, the radius is 8 px and the separation
		// between dot centres is 16 + 12 = 28 px.
		mRadius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
		mSeparation = 2 * mRadius + 6 * density;
		mCentered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
		a.recycle();
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		// mViewFlow is read without a null check, so setViewFlow must have run before the flow
		// scrolls.
		int count = mViewFlow.getViewsCount();
		if (count > 0 && mViewFlow.getWidth() > 0) {
			// Example: with a flow width of 400 and h = 600, the position is 1.5, so the active
			// dot sits halfway between the second and third dots; the modulo wraps offsets past
			// count pages back to the start.
			mPosition = ((float) h / mViewFlow.getWidth()) % count;
			invalidate();
		}
	}

	@Override
	public void onSwitched(View view, int position) {
		int count = mViewFlow.getViewsCount();
		// A zero count parks the dot at the first place instead of dividing by zero.
		mPosition = count > 0 ? position % count : 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is the dot diameter plus vertical padding and one spare pixel; the width
		// takes whatever the parent offers.
		int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom() + 1;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = mViewFlow == null ? 0 : mViewFlow.getViewsCount();
		if (count == 0) {
			return;
		}
		float left = getPaddingLeft() + mRadius;
		if (mCentered) {
			// When centred, the left padding is ignored and the row of count - 1 gaps is centred;
			// for example, width 300, count 3 and separation 28 give a first centre at (300 - 56)
			// / 2 = 122.
			left = (getWidth() - (count - 1) * mSeparation) / 2;
		}
		float cy = getPaddingTop() + mRadius;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * mSeparation, cy, mRadius, mInactivePaint);
		}
		// The active dot is drawn last so it covers the inactive dot beneath it.
		canvas.drawCircle(left + mPosition * mSeparation, cy, mRadius, mActivePaint);
	}
}
