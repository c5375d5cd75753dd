/*
 * Draws the ImageView content clipped to the largest circle centred in the view, then strokes a
 * border ring on top using the border_color and border_width attributes read once in the
 * constructor.
 */
package com.selmeria.shmarathon.extend;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selmeria.shmarathon.R;

/**
 * 圆形头像：图片裁成圆形，外加一圈边框（border_color, border_width）
 */
public class CircleImageView extends ImageView {
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mClipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
		mBorderPaint.setStrokeWidth(a.getDimension(R.styleable.CircleImageView_border_width, 0));
		mBorderPaint.setStyle(Paint.Style.STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is the smaller half-dimension: a 100 by 80 view gives centre (50, 40) and
		// radius 40.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
		mClipPath.reset();
		mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		// The clip is saved and restored around the image only, so the border drawn below is not
		// clipped.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
		float border = mBorderPaint.getStrokeWidth();
		if (border > 0) {
			// A stroke straddles its path, so the circle is shrunk by half the width to keep the
			// ring inside the view: width 4 on radius 40 draws at 38, covering 36 to 40. The
			// default width of 0 skips the border.
			canvas.drawCircle(cx, cy, radius - border / 2, mBorderPaint);
		}
	}
}
