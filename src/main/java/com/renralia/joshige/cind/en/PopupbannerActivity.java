package com.renralia.joshige.cind.en;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Shows the saved popup banners ("id:3,id:5") one after another, each the platform's banner page
 * with a close button. After the last one the read date is saved, the ids are cleared, and it goes
 * on to the game view (from the attention screen, extra activity_name "attention") or back to it.
 */
public class PopupbannerActivity extends BaseActivity {

	private static final String POPUP_BANNER_PAGE_URL = "/popup/banner?app_id=";

	private final ArrayList<String> bannerIds = new ArrayList<String>();
	private int current = 0;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The game view must not ask for banners again while these are shown.
		WebviewActivity.popupRestart = true;

		for (String item : mJoshigeCommonIf.getPopupIds().split(",")) {
			String id = item.trim();
			if (id.startsWith("id:")) {
				id = id.substring(3);
			}
			if (!id.equals("")) {
				bannerIds.add(id);
			}
		}

		FrameLayout frameLayout = new FrameLayout(this);
		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		frameLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		Button closeButton = new Button(this);
		closeButton.setId(R.id.closeButton);
		closeButton.setText("Close");
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNext();
			}
		});
		frameLayout.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		setContentView(frameLayout);

		if (bannerIds.isEmpty()) {
			close();
		} else {
			showBanner();
		}
	}

	private void showBanner() {
		webView.loadUrl(jsgPfUrl + POPUP_BANNER_PAGE_URL + appId + "&id=" + bannerIds.get(current));
	}

	private void showNext() {
		current++;
		if (current < bannerIds.size()) {
			showBanner();
		} else {
			close();
		}
	}

	private void close() {
		mJoshigeCommonIf.savePopupReadDate(String.valueOf(System.currentTimeMillis()));
		mJoshigeCommonIf.savePopupIds("");
		WebviewActivity.popupBannerActive = true;
		if ("attention".equals(getIntent().getStringExtra("activity_name"))) {
			startActivity(new Intent(this, WebviewActivity.class));
		}
		finish();
	}
}
