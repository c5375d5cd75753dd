// Stand-in for Umeng's SMS share content (com.umeng.socialize.media.SmsShareContent): the text sent by SMS.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SmsShareContent extends BaseShareContent {
	public SmsShareContent() {
		super(SHARE_MEDIA.SMS);
	}
}
