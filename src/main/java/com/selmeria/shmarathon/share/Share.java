/*
 * Builds and opens a share panel for Weixin friends, Weixin Moments and SMS through the Umeng
 * social SDK. Each call fetches the controller named "com.umeng.share" and sets a text-plus-link
 * default. It then registers a friend handler and a Moments handler, and attaches per-platform
 * content that carries the same title, text, link and image. Finally it restricts and orders the
 * platform list and opens the panel on the given activity.
 */
package com.selmeria.shmarathon.share;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class Share {
    /**
     * This app ID and the secret below are passed to both Weixin handlers.
     */
    static String appID = "YOUR_WEIXIN_APP_ID";//微信的appID
    static String appSecret = "YOUR_WEIXIN_APP_SECRET";//微信的密钥

    /**
     *分享
     * @param activity 当前的Activity
     * @param title 标题
     * @param sharecontent 分享内容
     * @param targetUrl 目标链接
     * @param shareImage 分享图片
     */

    public static void share(final Activity activity, String title,
                             final String sharecontent, final String targetUrl, final UMImage shareImage) {
        // 设置分享内容
        UMSocialService mController = UMServiceFactory
                .getUMSocialService("com.umeng.share");
        //分享默认管理
        mController.setShareContent(sharecontent + " " + targetUrl);
        //微信分享
          mController.setShareMedia(shareImage);
        // This handler receives the target link directly, and each content object below also
        // carries its own copy of it.
        UMWXHandler wxHandler = new UMWXHandler(activity, appID, appSecret);
        wxHandler.setTargetUrl(targetUrl);
        wxHandler.addToSocialSDK();
        //微信好友分享内容
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        // Unlike the default content, text and link are joined here without a space, as they also
        // are for Moments and SMS, e.g. "a" and "b" give "ab" rather than "a b".
        weixinContent.setShareContent(sharecontent + targetUrl);
        weixinContent.setTitle(title);
        weixinContent.setTargetUrl(targetUrl);
        weixinContent.setShareImage(shareImage);
        mController.setShareMedia(weixinContent);
        //微信朋友圈分享
        UMWXHandler circleHandler = new UMWXHandler(activity, appID, appSecret);
        // setToCircle(true) makes this second handler serve Moments, separate from the friend
        // handler above.
        circleHandler.setToCircle(true);
        circleHandler.addToSocialSDK();

        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(sharecontent + targetUrl);
        circleMedia.setTitle(title);
        circleMedia.setShareImage(shareImage);
        circleMedia.setTargetUrl(targetUrl);
        mController.setShareMedia(circleMedia);
        //短信分享
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();
        // SMS content has no title or target link, so the link reaches the message only through
        // the joined text.
        SmsShareContent smsContent = new SmsShareContent();
        smsContent.setShareContent(sharecontent + targetUrl);
        smsContent.setShareImage(shareImage);

        mController.setShareMedia(smsContent);

        // setPlatforms limits the panel to these three entries, removePlatform drops the listed
        // built-ins, and setPlatformOrder sets the display order.
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SMS);
        mController.getConfig().removePlatform(SHARE_MEDIA.RENREN,
                SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QQ);
        mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS);
        // All configuration comes before this call, which shows the share panel on the passed
        // activity.
        mController.openShare(activity, false);

    }
}
