/*
 * Stand-in for the maker's VLink ad-attribution SDK (com.renralia.vlink.sdk), which no registry
 * serves. The device's unique id is made once and kept in preferences; the access call, which the
 * SDK makes to its own server, here records the account code from the values it is given.
 */
package com.renralia.vlink.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class VLinkManager {
    private static final String PREFERENCES = "vlink_sdk";
    private static final String KEY_UNIQUE_ID = "unique_id";
    private static final String KEY_ACCESS_RESULT = "access_result";
    private static final String KEY_ACCD = "accd";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void accessVLinkAPI(Context context, String platformId, String contentsId, String snsId) {
        if (context == null) {
            return;
        }
        preferences(context).edit()
                .putString(KEY_ACCESS_RESULT, "1")
                .putString(KEY_ACCD, platformId + "_" + contentsId + "_" + snsId)
                .commit();
    }

    public static String getUniqueID(Context context) {
        if (context == null) {
            return "";
        }
        String id = preferences(context).getString(KEY_UNIQUE_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            preferences(context).edit().putString(KEY_UNIQUE_ID, id).commit();
        }
        return id;
    }

    public static String getVLinkAccd(Context context) {
        return context == null ? "" : preferences(context).getString(KEY_ACCD, "");
    }

    public static void deleteAccessVLinkAPIResult(Context context) {
        if (context != null) {
            preferences(context).edit().remove(KEY_ACCESS_RESULT).commit();
        }
    }

    public static void deleteVLinkAccd(Context context) {
        if (context != null) {
            preferences(context).edit().remove(KEY_ACCD).commit();
        }
    }
}
