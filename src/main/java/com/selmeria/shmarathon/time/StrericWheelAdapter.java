/*
 * Serves a fixed string array to a wheel, where the longest string's length sets the wheel's
 * width.
 */
package com.selmeria.shmarathon.time;

/**
 * 字符串数组的wheel适配器。
 */
public class StrericWheelAdapter implements WheelAdapter {
	private String[] strContents;

	public StrericWheelAdapter(String[] strContents) {
		this.strContents = strContents;
	}

	@Override
	public int getItemsCount() {
		return strContents.length;
	}

	@Override
	public String getItem(int index) {
		return strContents[index];
	}

	@Override
	public int getMaximumLength() {
		// An empty array gives 0.
		int max = 0;
		for (String s : strContents) {
			max = Math.max(max, s.length());
		}
		return max;
	}
}
