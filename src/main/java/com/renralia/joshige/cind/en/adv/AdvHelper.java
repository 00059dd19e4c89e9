/*
 * Sends marketing reports for purchase, first install, app start and certain visited pages, each
 * to the Adjust wrapper, the Google remarketing wrapper, or both. Only the purchase report uses
 * the product ID and item info held from the two-argument constructor. The other reports pass a
 * bare AdvInfo, so they carry no revenue. Screen names, event tokens and site URLs all come from
 * string resources of the App singleton. The install report keeps a flag in private
 * SharedPreferences so that it is sent once.
 */
package com.renralia.joshige.cind.en.adv;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.util.ItemInfo;
import com.renralia.joshige.cind.en.util.UriWrapper;

/**
 * Adjustrとの連携用ヘルパークラス
 * レポート処理はここにまとめる
 */
public class AdvHelper {

	/** 商品ID */
	private String productId;
	/** 商品情報 */
	private ItemInfo itemInfo;

	/**
	 * コンストラクタ
	 */
	public AdvHelper() {
		// Leaves productId and itemInfo null; of the methods here, only registerPurchace reads
		// them.
		super();
	}

	/**
	 * コンストラクタ &#064;param productId 商品ID
	 * 
	 * @param itemInfo
	 *            商品情報
	 */
	public AdvHelper(String productId, ItemInfo itemInfo) {
		super();
		this.productId = productId;
		this.itemInfo = itemInfo;
	}

	/**
	 * 購入完了時処理
	 */
	public void registerPurchace() {
		// 購入完了処理
		try {
			// Any exception from building the price info or sending the Adjust event is swallowed
			// here, so the Google remarketing report below is still sent.
			ReportAdjust.purchace(productId, itemInfo);
		} catch (Exception ex) {
			
		}

		// GoogleRemarketing
		ReportGoogleRemarketing.googleRemarketingReport(App.getInstance()
				.getString(R.string.screen_name_purchase));
	}

	/**
	 * インストール時処理
	 */
	public void registerInstall() {
		// MODE_PRIVATE keeps this preferences file readable only by this app.
		SharedPreferences pref = App
				.getInstance()
				.getSharedPreferences(
						App.getInstance().getString(
								R.string.preference_name_login),
						Context.MODE_PRIVATE);
		// A missing key yields the empty default, which is taken to mean the install has not been
		// reported yet.
		String install = pref.getString("AdvInstallReport", "");
		if (install.length() == 0) {
			ReportAdjust.trackEvent(
					App.getInstance().getString(R.string.adjust_install),
					new AdvInfo());

			// インストール済書き込み
			SharedPreferences.Editor editor = pref.edit();
			// Any non-empty value marks the install as reported; commit writes synchronously, so
			// an immediate second call already sees the flag.
			editor.putString("AdvInstallReport", "インストール済");
			editor.commit();
		}
	}

	/**
	 * 起動時処理
	 */
	public void registerAppStart() {
		// GoogleRemarketing
		ReportGoogleRemarketing.googleRemarketingReport(App.getInstance()
				.getString(R.string.screen_name_starting));

		// Adjust
		ReportAdjust.trackEvent(App.getInstance().getString(
				R.string.adjust_app_start), new AdvInfo());
	}

	/**
	 * ユーザーイベント時処理 &#064;param url プラウザに表示しているURL
	 */
	public void registerUserEvent(String url) {

		String siteUrl;
		// A debug_flag of exactly "1" selects the test site; any other value selects the
		// production site.
		if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
			siteUrl = App.getInstance().getString(R.string.site_test_url);
		} else {
			siteUrl = App.getInstance().getString(R.string.site_url);
		}

		// GoogleRemarketing
		if (UriWrapper.containsPath(url, siteUrl
				+ App.getInstance().getString(R.string.userinfo_input_url))) {
			// The first matching branch wins; a URL that contains neither path sends nothing.
			ReportGoogleRemarketing.googleRemarketingReport(App.getInstance()
					.getString(R.string.screen_name_username));
		} else if (UriWrapper.containsPath(url, siteUrl
				+ App.getInstance().getString(R.string.route_finish_url))) {
			// Reaching the route-finish page also sends the tutorial-clear Adjust event, without
			// revenue because its AdvInfo is empty.
			ReportGoogleRemarketing.googleRemarketingReport(App.getInstance()
					.getString(R.string.screen_name_characterselect));

			// Adjust
			ReportAdjust.trackEvent(App.getInstance().getString(
					R.string.adjust_tutorial_clear_token), new AdvInfo());
		}

	}
}
