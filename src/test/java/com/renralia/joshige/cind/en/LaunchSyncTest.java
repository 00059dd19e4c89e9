/*
 * Checks the launch-time download of configuration files. Saved versions are compared with the
 * server's, and only the changed files are fetched, saved under their .ini names and given their
 * new versions. Error or empty answers leave the previous files and versions in place. Helpers set
 * the saved versions, restart the server with chosen files and read back what the app saved in its
 * data directory. The last test covers an ended session, which the launch check answers by
 * clearing cookies and saved data.
 */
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
import java.nio.file.Path;
import java.nio.file.Paths;

import gameserver.GameServer;

public class LaunchSyncTest extends AppTestBase {

    /** Version 1 of every file saved, and version 2 of these on the server. */
    private void newerOnTheServer(String... versionKeys) {
        prefs(R.string.preference_name_download).edit().putString("DownloadVersion", "1").putString("SettingVersion", "1")
                .putString("BattleBgmConfVersion", "1").putString("RoomBgmConfVersion", "1").putString("AlbumBgmConfVersion", "1")
                .putString("StopBgmConfVersion", "1").putString("FooterBonfVersion", "1").putString("LocalPushMessageVersion", "1")
                .commit();
        // Every key is saved as 1 and the overall download version on the server is set to 2, so
        // the overall versions differ. Only the named keys get a newer file version, so the other
        // files should not be fetched.
        server.set("download_file_version", "2");
        for (String key : versionKeys) {
            server.set(key, "2");
        }
    }

    /** The server stand-in again, with only these files (name, text, ...) to download. */
    private void serveOnly(String... files) throws Exception {
        // Writes the given files into a new temporary files folder, copies the data file beside it
        // and restarts the server on the same port from that copy, so the launch sees only these
        // files.
        Path dir = Files.createTempDirectory("server");
        Files.createDirectory(dir.resolve("files"));
        // Arguments come as name and text pairs, read two at a time.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(dir.resolve("files").resolve(files[i]), files[i + 1].getBytes("UTF-8"));
        }
        server.stop();
        server = GameServer.start(18765, Files.copy(Paths.get("stubs/server/server-data.properties"), dir.resolve("data.properties")));
    }

    /**
     * Reads a file the app saved in its data directory as UTF-8. A missing file throws
     * NoSuchFileException.
     */
    private String saved(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app().getApplicationInfo().dataDir, name).toPath()), "UTF-8");
    }

    @Test
    public void newerServerVersionDownloadsOnlyTheChangedFilesAndSavesTheVersions() throws Exception {
        // Only the setting file version is newer, so settings.txt is requested and the battle
        // music list is not.
        newerOnTheServer("setting_file_version");

        phone.start();
        phone.command("wait 4000");

        assertEquals(AttentionActivity.class, top().getClass());
        assertFalse(server.requests("/settings/settings.txt").isEmpty());
        assertTrue(server.requests("/settings/battle_music_play_url.txt").isEmpty());
        String dataDir = app().getApplicationInfo().dataDir;
        // The download is saved as setting.ini and the settings.txt name is gone. Both the overall
        // and the setting version move to 2.
        assertTrue(new String(Files.readAllBytes(new File(dataDir, "setting.ini").toPath())).startsWith("# settings from the server"));
        assertFalse("the download name is renamed", new File(dataDir, "settings.txt").exists());
        assertEquals("2", prefs(R.string.preference_name_download).getString("DownloadVersion", ""));
        assertEquals("2", prefs(R.string.preference_name_download).getString("SettingVersion", ""));
        // The progress dialog may be closed by now, so every dialog shown during launch is
        // searched for a ProgressDialog titled Downloading....
        boolean progressShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog instanceof ProgressDialog && "Downloading...".contentEquals(org.robolectric.Shadows.shadowOf(dialog).getTitle());
        }
        assertTrue(progressShown);
    }

    @Test
    public void errorAnswersAreNotSavedAsConfigFilesNorMarkedDone() throws Exception {
        // The battle list answers an HTML error page, the room list an empty body, settings.txt is
        // absent, and only the album list holds a real entry.
        serveOnly("battle_music_play_url.txt", "<html><body>Server Error</body></html>\n", "room_music_play_url.txt", "",
                "album_music_play_url.txt", "/site/a1\n");
        newerOnTheServer("setting_file_version", "battle_bgm_conf_file_version", "room_bgm_conf_file_version", "album_bgm_conf_file_version");

        phone.start();
        phone.command("wait 4000");

        assertEquals(AttentionActivity.class, top().getClass());
        // Setting, battle and room keep their bundled text while the album list is saved.
        assertEquals("settings.txt answered 404, the bundled file stands in", "local_push=1\n", saved("setting.ini"));
        assertTrue(saved("battle_bgm.ini").startsWith("/site/battle\n"));
        assertTrue(saved("room_bgm.ini").startsWith("/site/room\n"));
        assertEquals("/site/a1\n", saved("album_bgm.ini"));
        // The overall, setting, battle and room versions stay at 1 because not every changed file
        // was saved.
        for (String version : new String[] {"DownloadVersion", "SettingVersion", "BattleBgmConfVersion", "RoomBgmConfVersion"}) {
            assertEquals(version, "1", prefs(R.string.preference_name_download).getString(version, ""));
        }
    }

    @Test
    public void aLeftoverPartIsReplacedAndChangedFilesOfOneSizeAreAllFetched() throws Exception {
        // The battle and room texts are both 9 bytes, and both must still be fetched and saved.
        serveOnly("settings.txt", "abcdef", "battle_music_play_url.txt", "/site/b1\n", "room_music_play_url.txt", "/site/r1\n");
        newerOnTheServer("setting_file_version", "battle_bgm_conf_file_version", "room_bgm_conf_file_version");
        // A partial settings.txt of 3 bytes is left under the download name. The saved setting.ini
        // must hold the full 6 bytes from the server, not the leftover.
        Files.write(new File(app().getApplicationInfo().dataDir, "settings.txt").toPath(), "abc".getBytes("UTF-8"));

        phone.start();
        phone.command("wait 4000");

        assertEquals("abcdef", saved("setting.ini"));
        assertEquals("/site/b1\n", saved("battle_bgm.ini"));
        assertEquals("/site/r1\n", saved("room_bgm.ini"));
        assertEquals("2", prefs(R.string.preference_name_download).getString("RoomBgmConfVersion", ""));
        assertEquals("2", prefs(R.string.preference_name_download).getString("DownloadVersion", ""));
    }

    @Test
    public void endedSessionClearsCookiesEveryPreferenceGroupAndVLinkData() throws Exception {
        // Fills each saved group: a stale cookie, an SNS id, a start page, a charge request, the
        // footer status and an accd entry in vlink_sdk.
        CookieManager.getInstance().setCookie("http://localhost:18765", "session=expired");
        prefs(R.string.preference_name_app_start_data).edit().putString("SnsId", "555").commit();
        prefs(R.string.preference_name_login).edit().putString("CallbackUrl", SITE + "/top").commit();
        prefs(R.string.preference_name_charge).edit().putString("RequestUrl", "x").commit();
        prefs(R.string.preference_name_footer).edit().putBoolean("ButtonStatus", true).commit();
        app().getSharedPreferences("vlink_sdk", 0).edit().putString("accd", "1_101_555").commit();

        phone.start();
        phone.command("wait 4000");

        // The session check goes out with call_kind 0 and the stored cookie. Ending the session
        // empties the cookie jar, each listed group and the accd entry, and the launch still
        // reaches the attention screen.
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
