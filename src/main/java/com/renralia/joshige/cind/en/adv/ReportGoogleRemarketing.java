/*
 * Sends one Google AdWords remarketing report per call. The given screen name is its only custom
 * parameter. The conversion ID is read from a string resource, and the report is given the
 * application context.
 */
package com.renralia.joshige.cind.en.adv;

import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Remarketingと連係する
 * 
 */
public class ReportGoogleRemarketing {

	/**
	 * Google Remarketingにレポートする
	 * 
	 * @param screenName
	 *            画面名称
	 */
	public static void googleRemarketingReport(final String screenName) {

		// レポートパラメータの設定
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("screen_name", screenName);

		// コンバージョンの送信
		AdWordsRemarketingReporter.reportWithConversionId(App.getInstance()
				.getApplicationContext(),
				App.getInstance().getString(
						R.string.google_remarketing_conversion_id), params);

	}
}
