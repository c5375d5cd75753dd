// Stand-in for Umeng's WeChat platform handler (com.umeng.socialize.weixin.controller.UMWXHandler): there is no
// WeChat client here, so nothing is registered; the share board answers that WeChat is not available.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {
	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void setTargetUrl(String targetUrl) {
	}

	public void setToCircle(boolean toCircle) {
	}

	public void addToSocialSDK() {
	}
}
