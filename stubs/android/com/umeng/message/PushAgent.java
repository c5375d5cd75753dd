// Stand-in for Umeng's push client (com.umeng.message.PushAgent), written from the app's calls: there is no push
// service here, so start-up only notes that it was asked for.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static PushAgent sInstance;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}

	public void onAppStart() {
		Log.d("PushAgent", "no push service here");
	}
}
