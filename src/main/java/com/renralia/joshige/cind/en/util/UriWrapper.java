package com.renralia.joshige.cind.en.util;

import android.net.Uri;

/**
 * URL comparisons that ignore the query string.
 */
public class UriWrapper {

	/**
	 * Whether url is on the same host and port as base and its path starts with base's path. The
	 * queries of both are ignored, so "http://h/site/mypage?x=1" contains "http://h/site" and
	 * "http://h/site/mypage?app_id=1".
	 */
	public static boolean containsPath(String url, String base) {
		if (url == null || base == null) {
			return false;
		}
		Uri u = Uri.parse(url);
		Uri b = Uri.parse(base);
		String authority = u.getAuthority();
		if (authority == null || !authority.equalsIgnoreCase(b.getAuthority())) {
			return false;
		}
		String path = u.getPath() == null ? "" : u.getPath();
		String basePath = b.getPath() == null ? "" : b.getPath();
		return path.startsWith(basePath);
	}
}
