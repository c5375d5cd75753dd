// Stand-in for Umeng's share image (com.umeng.socialize.media.UMImage), written from the app's calls: a picture to
// share, which no platform here sends.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {
	public UMImage(Context context, String url) {
	}
}
