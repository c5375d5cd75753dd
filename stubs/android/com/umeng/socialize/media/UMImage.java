// Stand-in for Umeng's share image (com.umeng.socialize.media.UMImage), written from the app's calls: the address
// of a picture to share.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {
	private final String mUrl;

	public UMImage(Context context, String url) {
		mUrl = url;
	}
}
