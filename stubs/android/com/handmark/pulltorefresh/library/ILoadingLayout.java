// Stand-in for Android-PullToRefresh's ILoadingLayout (com.handmark.pulltorefresh.library), written from the app's
// calls: the label setter of the loading header and footer.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);
}
