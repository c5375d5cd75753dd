// Stand-in for Umeng's share service (com.umeng.socialize.controller.UMSocialService), written from the app's calls:
// openShare() shows a plain board of the configured platforms; SMS hands the share text (with its link) on to
// Android's own SMS screen, every other platform answers that it is not available here.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMediaObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	/** Which platforms the board offers, and in which order. */
	public static class Config {
		private final List<SHARE_MEDIA> mPlatforms = new ArrayList<SHARE_MEDIA>(Arrays.asList(SHARE_MEDIA.values()));
		private List<SHARE_MEDIA> mOrder = new ArrayList<SHARE_MEDIA>();

		public void setPlatforms(SHARE_MEDIA... platforms) {
			mPlatforms.clear();
			mPlatforms.addAll(Arrays.asList(platforms));
		}

		public void removePlatform(SHARE_MEDIA... platforms) {
			mPlatforms.removeAll(Arrays.asList(platforms));
		}

		public void setPlatformOrder(SHARE_MEDIA... platforms) {
			mOrder = Arrays.asList(platforms);
		}

		private List<SHARE_MEDIA> board() {
			List<SHARE_MEDIA> board = new ArrayList<SHARE_MEDIA>();
			for (SHARE_MEDIA platform : mOrder) {
				if (mPlatforms.contains(platform) && !board.contains(platform)) {
					board.add(platform);
				}
			}
			for (SHARE_MEDIA platform : mPlatforms) {
				if (!board.contains(platform)) {
					board.add(platform);
				}
			}
			return board;
		}
	}

	private final Config mConfig = new Config();
	private final Map<SHARE_MEDIA, BaseShareContent> mContents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
	private String mShareContent;

	UMSocialService() {
	}

	public void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	/** Keeps a platform's own content; an image alone has nowhere to go here. */
	public void setShareMedia(UMediaObject media) {
		if (media instanceof BaseShareContent) {
			BaseShareContent content = (BaseShareContent) media;
			mContents.put(content.getTargetPlatform(), content);
		}
	}

	public Config getConfig() {
		return mConfig;
	}

	public void openShare(final Activity activity, boolean forceLogin) {
		final List<SHARE_MEDIA> board = mConfig.board();
		String[] labels = new String[board.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = board.get(i).toString();
		}
		new AlertDialog.Builder(activity).setTitle("分享到")
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(activity, board.get(which));
					}
				}).show();
	}

	private void share(Activity activity, SHARE_MEDIA platform) {
		if (platform != SHARE_MEDIA.SMS) {
			Toast.makeText(activity, "此处无法分享到" + platform, Toast.LENGTH_SHORT).show();
			return;
		}
		BaseShareContent content = mContents.get(SHARE_MEDIA.SMS);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", content != null && content.getShareContent() != null ? content.getShareContent() : mShareContent);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "没有可以发短信的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
