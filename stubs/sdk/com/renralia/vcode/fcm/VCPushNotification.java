/*
 * Stand-in for the maker's push SDK registration (com.renralia.vcode.fcm). There is no push
 * service here, so the token is made once on the device and kept in preferences, as a registration
 * id is.
 */
package com.renralia.vcode.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class VCPushNotification {
    private static final String PREFERENCES = "vcode_fcm";
    private static final String KEY_TOKEN = "token";

    public static String getRegisterId(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
