package com.renralia.joshige.cind.en.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;

/**
 * Keeps the push token last registered with the site, so that an unchanged token is not sent
 * again.
 */
public class Preference {

	private static final String PREFERENCE_KEY_TOKEN = "PushToken";

	private static SharedPreferences getPreferences() {
		return App.getInstance().getSharedPreferences(App.getInstance().getString(R.string.preference_name_token), Context.MODE_PRIVATE);
	}

	/**
	 * @return true when token is not empty and differs from the saved one
	 */
	public static boolean isRegisterToken(String token) {
		if (token == null || token.equals("")) {
			return false;
		}
		return !token.equals(getPreferences().getString(PREFERENCE_KEY_TOKEN, ""));
	}

	public static void saveToken(String token) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(PREFERENCE_KEY_TOKEN, token);
		editor.commit();
	}
}
