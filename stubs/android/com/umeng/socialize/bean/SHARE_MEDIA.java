// Stand-in for Umeng's share platforms (com.umeng.socialize.bean.SHARE_MEDIA), written from the app's calls: the
// platforms it names, each with the label the share board shows.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), SMS("短信"), RENREN("人人网"), QZONE("QQ空间"), TENCENT("腾讯微博"),
	QQ("QQ"), SINA("新浪微博");

	private final String mLabel;

	SHARE_MEDIA(String label) {
		mLabel = label;
	}

	@Override
	public String toString() {
		return mLabel;
	}
}
