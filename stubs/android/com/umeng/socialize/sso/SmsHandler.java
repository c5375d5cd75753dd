// Stand-in for Umeng's SMS platform handler (com.umeng.socialize.sso.SmsHandler): nothing to register here; the
// share board in UMSocialService hands SMS on to Android's own SMS screen.
package com.umeng.socialize.sso;

public class SmsHandler {
	public void addToSocialSDK() {
	}
}
