/*
 * Draws the keys of the map given to setAlphaIndexer in even cells down the bar, in the map's own
 * key order. A touch's height picks a cell, and the list is scrolled to that letter's mapped
 * position plus its header count. Both the list and the map must be set before touches do
 * anything.
 */
package com.selmeria.shmarathon.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selmeria.shmarathon.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 列表右侧的字母索引条：按下或滑到某个字母时，列表跳到以该字母开头的第一项
 */
public class QuickAlphabeticBar extends View {
	private ListView listView;
	private Map<String, Integer> alphaIndexer;
	private List<String> letters = new ArrayList<String>();
	private int hight;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getResources().getDimension(R.dimen.alphabet_size));
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setHight(int hight) {
		this.hight = hight;
	}

	/** 字母到列表位置（不含表头）的对应，按字母出现的顺序 */
	public void setAlphaIndexer(Map<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
		letters = new ArrayList<String>(alphaIndexer.keySet());
		invalidate();
	}

	private int barHeight() {
		// A height of 0 or less from setHight falls back to the view's own height.
		return hight > 0 ? hight : getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (letters.isEmpty()) {
			return;
		}
		float cell = barHeight() / (float) letters.size();
		for (int i = 0; i < letters.size(); i++) {
			// With 26 letters on a 520 px bar, cells are 20 px; at a 12 px text size, letter i
			// sits on baseline 20i + 16.
			canvas.drawText(letters.get(i), getWidth() / 2f, cell * i + (cell + paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (letters.isEmpty() || listView == null || barHeight() == 0) {
			// Returning false lets the event pass on when there is nothing to jump to.
			return false;
		}
		// On a 520 px bar with 26 letters, y = 105 gives 5.25, truncated to 5, the sixth letter.
		// The clamp covers drags beyond either end.
		int index = (int) (event.getY() * letters.size() / barHeight());
		index = Math.max(0, Math.min(letters.size() - 1, index));
		// Positions in the map exclude headers, so the header count is added before selecting.
		listView.setSelection(alphaIndexer.get(letters.get(index)) + listView.getHeaderViewsCount());
		return true;
	}
}
