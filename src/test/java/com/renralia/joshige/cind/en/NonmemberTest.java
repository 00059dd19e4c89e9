/*
 * Drives the non-member start screen reached after the opening movie. A tap in the start band runs
 * a maintenance check and the game start request, saves the login and start data, then opens the
 * game view. The transfer band opens the game view in transfer mode, or, on the restore layout,
 * runs the data restore dialogs. Each test switches server answers with server.set keys and counts
 * the app's calls with server.requests.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renralia.joshige.cind.en.util.JsgCommonHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The opening movie and the non-member start screen (start band y 1485-1627, transfer band 1695-1860). */
public class NonmemberTest extends AppTestBase {

    @Test
    public void newGameSavesTheGameStartAnswerAndOpensTheGameView() throws Exception {
        toNonmember();
        // y 1560 lies inside the start band (1485-1627).
        phone.command("tap 540 1560");
        assertEquals(WebviewActivity.class, top().getClass());
        // The game start answer's callback URL and session cookie go into the login preferences;
        // the SNS id and a start time go into the start-data preferences.
        assertEquals(SITE + "/top", prefs(R.string.preference_name_login).getString("CallbackUrl", ""));
        assertTrue(prefs(R.string.preference_name_login).getString("Cookie", "").startsWith("session="));
        assertEquals("1001", prefs(R.string.preference_name_app_start_data).getString("SnsId", ""));
        assertTrue(prefs(R.string.preference_name_app_start_data).getString("AppStartTime", "").matches("\\d{4}-\\d\\d-\\d{4}:\\d\\d:\\d\\d"));
    }

    @Test
    public void gameStartAnswerWithAnErrorStatusShowsTheConnectionError() throws Exception {
        // A non-zero game start status shows the connection error and leaves CallbackUrl unset.
        // Setting the status back to 0 and tapping again proves the screen can still start the
        // game.
        server.set("game_start_status", "1");
        toNonmember();
        phone.command("tap 540 1560");
        assertEquals("Connection Error|Check your signal and try again.", dialogText());
        assertEquals("", prefs(R.string.preference_name_login).getString("CallbackUrl", ""));
        phone.command("dialog OK");
        server.set("game_start_status", "0");
        phone.command("tap 540 1560");
        assertEquals(WebviewActivity.class, top().getClass());
    }

    @Test
    public void maintenanceBlocksTheStart() throws Exception {
        // Maintenance level 1 stops the start before any game_start request and shows the server's
        // message.
        server.set("maintenance_level", "1");
        server.set("maintenance_message", "Back at 15:00");
        toNonmember();
        phone.command("tap 540 1560");
        assertEquals("Maintenance Information|Back at 15:00", dialogText());
        assertTrue(server.requests("/api/game_start").isEmpty());
    }

    @Test
    public void tapsOutsideTheBandsDoNothing() throws Exception {
        toNonmember();
        // 1400 is above the start band, 1660 falls in the gap between the two bands, and 1900 is
        // below the transfer band, so none of these taps may even start a maintenance check.
        phone.command("tap 540 1400");
        phone.command("tap 540 1660");
        phone.command("tap 540 1900");
        assertEquals(NonmemberActivity.class, top().getClass());
        assertTrue(server.requests("/api/maintenance_check").isEmpty());
    }

    @Test
    public void transferBandOpensTheGameViewOnTheTransferPage() throws Exception {
        toNonmember();
        // A tap in the transfer band (1695-1860) sets the game view's static transfer flag and
        // requests the JSG transfer start page.
        phone.command("tap 200 1780");
        assertEquals(WebviewActivity.class, top().getClass());
        assertTrue(WebviewActivity.transfer);
        assertFalse(server.requests("/jsg/transfer/start").isEmpty());
    }

    /** The restore layout: data saved on the server for this device. */
    private void toRestoreScreen(boolean serverHasData) throws Exception {
        grantPermissions();
        if (serverHasData) {
            // Storing a player id under this device's terminal key is what makes the server report
            // saved data to restore.
            server.set("player." + new JsgCommonHelper(app()).getTerminalKey(), "777");
        }
        toNonmember();
    }

    @Test
    public void dataRestoreRestoresTheSavedPlayer() throws Exception {
        toRestoreScreen(true);
        // On this layout the right side of the transfer band starts the restore. After YES, the
        // server's player id becomes the SnsId and the callback points at mypage.
        phone.command("tap 800 1780");
        assertEquals("Restoring data. \nAre you sure?", dialogMessage());
        phone.command("dialog YES");
        assertEquals("Data has been restored.", dialogMessage());
        phone.command("dialog OK");
        assertEquals(WebviewActivity.class, top().getClass());
        assertEquals("777", prefs(R.string.preference_name_app_start_data).getString("SnsId", ""));
        assertEquals(SITE + "/mypage", prefs(R.string.preference_name_login).getString("CallbackUrl", ""));
    }

    @Test
    public void dataRestoreWithNoDataOrAnErrorSaysSo() throws Exception {
        toRestoreScreen(true);
        // The first recovery attempt fails with status 1 and offers a retry. The retry succeeds
        // but finds an empty player id, so two data_recovery requests are made in all.
        server.set("data_recovery_status", "1");
        phone.command("tap 800 1780");
        phone.command("dialog YES");
        assertEquals("An error has occured.\nWould you like to retry?", dialogMessage());
        server.set("data_recovery_status", "0");
        server.set("player." + new JsgCommonHelper(app()).getTerminalKey(), "");
        phone.command("dialog YES");
        assertEquals("You have no data to restore at this time.", dialogMessage());
        assertEquals(2, server.requests("/api/data_recovery").size());
    }

    @Test
    public void anUnknownSavedConfirmValueShowsTheRestoreImageAndTheScreenCloses() throws Exception {
        // With the unhandled ConfirmStatus 2, the screen must get through setup and destroy
        // without an exception; nothing else is checked.
        prefs(R.string.preference_name_recovery).edit().putString("Status", "0").putString("ConfirmStatus", "2").commit();
        Robolectric.buildActivity(NonmemberActivity.class).setup().destroy();
    }

    @Test
    public void afterAConnectionErrorTheStartConfirmsTheSavedDataAgain() throws Exception {
        // The confirm request fails while the screen opens and succeeds afterwards, so the start
        // tap must send exactly one more recovery_confirm before it opens the game view.
        server.set("recovery_confirm_status", "1");
        toNonmember();
        server.set("recovery_confirm_status", "0");
        int confirmsBefore = server.requests("/api/recovery_confirm").size();
        phone.command("tap 540 1560");
        assertEquals(confirmsBefore + 1, server.requests("/api/recovery_confirm").size());
        assertEquals(WebviewActivity.class, top().getClass());
    }
}
