// Stand-in for xUtils' BitmapUtils (com.lidroid.xutils.BitmapUtils), written from the app's calls: display() shows
// the loading image, fetches and decodes the picture off the main thread, then shows it, or the failure image.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {
	private static final ExecutorService LOADERS = Executors.newFixedThreadPool(3);

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only this in-memory cache of decoded pictures is kept, capped at 4 MB of bitmap bytes.
	 * xUtils' BitmapUtils also keeps a disk cache, so here a picture evicted from memory is
	 * downloaded again.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	// the address each view shows last, so that a late picture does not land in a recycled view
	private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();
	private int mLoadingImage, mFailedImage;

	public BitmapUtils(Context context) {
	}

	public void configDefaultLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		mFailedImage = resId;
	}

	public void display(final ImageView view, final String uri) {
		mWanted.put(view, uri);
		Bitmap cached = uri == null ? null : mCache.get(uri);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (mLoadingImage != 0) {
			view.setImageResource(mLoadingImage);
		}
		final int failedImage = mFailedImage;
		LOADERS.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							mCache.put(uri, bitmap);
						}
						if (!TextUtils.equals(mWanted.get(view), uri)) {
							return;
						}
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						} else if (failedImage != 0) {
							view.setImageResource(failedImage);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String uri) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
