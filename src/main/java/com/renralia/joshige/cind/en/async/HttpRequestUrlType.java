/*
 * Builds a request URL by joining a base URL from resources with the given path. JOSHIGE and SITE
 * each have a production and a test base, and the test one is chosen when debug_flag is "1". For
 * example, SITE with path "/a" in debug mode gives the site_test_url value followed by "/a".
 */
package com.renralia.joshige.cind.en.async;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;

/**
 * BaseHttpRequest URLタイプ
 * 
 */
public enum HttpRequestUrlType {

	/** Joshigeサーバー */
	JOSHIGE,

	/** サイトサーバー */
	SITE;

	/**
	 * リクエストURLの生成
	 * @param urlType 
	 * 			   URLタイプ
	 * @param pathKey
	 *            リクエストパス
	 * @return String リクエストURL
	 */
	public static String getUrl(HttpRequestUrlType urlType, final String pathKey) {

		final String url;
		// Every value other than JOSHIGE takes the SITE branch; a null urlType throws here.
		if (urlType.equals(JOSHIGE)) {
			final String baseUrl;
			if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
				baseUrl = App.getInstance().getString(R.string.joshige_test_url);
			} else {
				baseUrl = App.getInstance().getString(R.string.joshige_url);
			}
			// pathKey is appended as is, so it must supply any separator and query string;
			// BaseHttpRequest later turns that query into request parameters.
			url = baseUrl + pathKey;
		} else {
			final String baseUrl;
			if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
				baseUrl = App.getInstance().getString(R.string.site_test_url);
			} else {
				baseUrl = App.getInstance().getString(R.string.site_url);
			}
			url = baseUrl + pathKey;
		}
		return url;
	}
}
