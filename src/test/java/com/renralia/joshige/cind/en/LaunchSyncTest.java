package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class LaunchSyncTest extends AppTestBase {

    @Test
    public void newerServerVersionDownloadsOnlyTheChangedFilesAndSavesTheVersions() throws Exception {
        prefs(R.string.preference_name_download).edit().putString("DownloadVersion", "1").putString("SettingVersion", "1")
                .putString("BattleBgmConfVersion", "1").putString("RoomBgmConfVersion", "1").putString("AlbumBgmConfVersion", "1")
                .putString("StopBgmConfVersion", "1").putString("FooterBonfVersion", "1").putString("LocalPushMessageVersion", "1")
                .commit();
        server.set("download_file_version", "2");
        server.set("setting_file_version", "2");

        phone.start();
        phone.command("wait 4000");

        assertEquals(AttentionActivity.class, top().getClass());
        assertFalse(server.requests("/settings/settings.txt").isEmpty());
        assertTrue(server.requests("/settings/battle_music_play_url.txt").isEmpty());
        String dataDir = app().getApplicationInfo().dataDir;
        assertTrue(new String(Files.readAllBytes(new File(dataDir, "setting.ini").toPath())).startsWith("# settings from the server"));
        assertFalse("the download name is renamed", new File(dataDir, "settings.txt").exists());
        assertEquals("2", prefs(R.string.preference_name_download).getString("DownloadVersion", ""));
        assertEquals("2", prefs(R.string.preference_name_download).getString("SettingVersion", ""));
        boolean progressShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog instanceof ProgressDialog && "Downloading...".contentEquals(org.robolectric.Shadows.shadowOf(dialog).getTitle());
        }
        assertTrue(progressShown);
    }

    @Test
    public void endedSessionClearsCookiesEveryPreferenceGroupAndVLinkData() throws Exception {
        CookieManager.getInstance().setCookie("http://localhost:18765", "session=expired");
        prefs(R.string.preference_name_app_start_data).edit().putString("SnsId", "555").commit();
        prefs(R.string.preference_name_login).edit().putString("CallbackUrl", SITE + "/top").commit();
        prefs(R.string.preference_name_charge).edit().putString("RequestUrl", "x").commit();
        prefs(R.string.preference_name_footer).edit().putBoolean("ButtonStatus", true).commit();
        app().getSharedPreferences("vlink_sdk", 0).edit().putString("accd", "1_101_555").commit();

        phone.start();
        phone.command("wait 4000");

        assertEquals("call_kind=0 with the stored cookie", "0", server.requests("/api/session_check").get(0).params.get("call_kind"));
        assertEquals("session=expired", server.requests("/api/session_check").get(0).cookie);
        assertNull(CookieManager.getInstance().getCookie("http://localhost:18765"));
        assertTrue(prefs(R.string.preference_name_app_start_data).getAll().isEmpty());
        assertTrue(prefs(R.string.preference_name_login).getAll().isEmpty());
        assertTrue(prefs(R.string.preference_name_charge).getAll().isEmpty());
        assertTrue(prefs(R.string.preference_name_footer).getAll().isEmpty());
        assertEquals("", app().getSharedPreferences("vlink_sdk", 0).getString("accd", ""));
        assertEquals(AttentionActivity.class, top().getClass());
    }
}
