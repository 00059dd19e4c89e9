package com.renralia.joshige.cind.en.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands mailto: links of the game pages to the mail app.
 */
public class MailHelper {

	private static final String MAIL_SCHEME = "mailto:";

	Context mContext;

	public MailHelper(Context context) {
		mContext = context;
	}

	public boolean checkMailUrl(String url) {
		return url != null && url.toLowerCase(java.util.Locale.ENGLISH).startsWith(MAIL_SCHEME);
	}

	/**
	 * Opens the mail app with the address, subject and body of the mailto: URL.
	 */
	public void startMail(String url) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no mail app on the device
		}
	}
}
