// Stand-in for Umeng's per-platform share content (com.umeng.socialize.media.BaseShareContent), written from the
// app's calls: the text to share on one platform (only SMS shares here, and it sends the text alone).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent implements UMediaObject {
	private final SHARE_MEDIA mPlatform;
	private String mShareContent;

	protected BaseShareContent(SHARE_MEDIA platform) {
		mPlatform = platform;
	}

	public SHARE_MEDIA getTargetPlatform() {
		return mPlatform;
	}

	public String getShareContent() {
		return mShareContent;
	}

	public void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	public void setTitle(String title) {
	}

	public void setTargetUrl(String targetUrl) {
	}

	public void setShareImage(UMImage shareImage) {
	}
}
