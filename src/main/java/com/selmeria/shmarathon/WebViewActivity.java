/*
 * Loads the Url extra in a WebView with JavaScript on, shows Titlebar as the header, and runs a
 * progress bar that hides at 100. The share button appears only when the Share extra is true. It
 * shares the title (falling back to Titlebar), the content (empty if absent), the url and the
 * Image extra. The back key walks the page history before leaving the activity.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selmeria.shmarathon.share.Share;
import com.umeng.socialize.media.UMImage;

/**
 * 网页显示：标题、页面加载进度，可选分享
 */
public class WebViewActivity extends Activity {
	private WebView webView;
	private ProgressBar myProgressBar;
	private String url, title, image, content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		Intent intent = getIntent();
		url = intent.getStringExtra("Url");
		String titlebar = intent.getStringExtra("Titlebar");
		// Title is used for sharing only; the header always shows Titlebar.
		title = intent.getStringExtra("Title") == null ? titlebar : intent.getStringExtra("Title");
		image = intent.getStringExtra("Image");
		content = intent.getStringExtra("Content") == null ? "" : intent.getStringExtra("Content");

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(titlebar);
		// isNeedTitle 为 "0"（或以 "0" 开头）时不显示标题栏
		String isNeedTitle = intent.getStringExtra("isNeedTitle");
		if (isNeedTitle != null && isNeedTitle.startsWith("0")) {
			((View) tv_title.getParent()).setVisibility(View.GONE);
		}
		findViewById(R.id.btn_nweb_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btn_share = (Button) findViewById(R.id.btn_share);
		if (intent.getBooleanExtra("Share", false)) {
			btn_share.setVisibility(View.VISIBLE);
			btn_share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Share.share(WebViewActivity.this, title, content, url, new UMImage(WebViewActivity.this, image));
				}
			});
		}

		myProgressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView rather than handing it
		// to an external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				myProgressBar.setProgress(newProgress);
				// The bar stays visible for every value below 100.
				myProgressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// Each back press steps back one page until the history is empty, and only then closes the
		// screen.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
