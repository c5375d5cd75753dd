package com.selmeria.bannerview;

/**
 * Implementors implement this interface if they want to get updated on
 * scrolling and view switches. It is up to the implementation to update
 * the visual representation.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Set the current ViewFlow. This method is called by the ViewFlow when
	 * the Indicator is set on the ViewFlow. Implementation should use this
	 * to get feedback with the current ViewFlow, for example number of Views.
	 *
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);
	
	/**
	 * Set the scroll position. This method is called by the ViewFlow when
	 * ViewFlow is scrolled.
	 *
	 * @param h The horizontal scroll position
	 * @param v The vertical scroll position (not used)
	 * @param oldh The former horizontal scroll position
	 * @param oldv The former vertical scroll position (not used)
	 *
	 * @see android.view.View#onScrollChanged(int, int, int, int)
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

}
