/*
 * Drives the attention screen through the phone and the in-process game server. Each test sets
 * server answers or saved data, launches to the attention screen, taps, and then checks the
 * dialog, the next activity or the requests the server recorded. The cases are permission refusal,
 * the update types 1, 4 and 0, an empty latest version, recovery-confirm retries and popup
 * banners.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

public class AttentionTest extends AppTestBase {

    /**
     * Launches without tapping and waits 4000 ms, which these tests expect to carry the app past
     * the logo. It fails at once unless the attention screen is on top, so later taps land on the
     * right screen.
     */
    private void toAttention() throws Exception {
        phone.start();
        phone.command("wait 4000");
        assertEquals(AttentionActivity.class, top().getClass());
    }

    @Test
    public void refusedPermissionIsExplainedAndAllowingOpensTheMovieOnAFirstLogin() throws Exception {
        toAttention();
        phone.command("tap 540 900");
        // Denying the permissions shows the titled explanation dialog. After its OK no dialog is
        // open, which the test takes to mean the app asks for the permissions again rather than
        // refusing for good.
        phone.command("deny");
        assertEquals("Permission Required|To play, please allow access to storage (to save images) and to phone information (to identify your device).", dialogText());
        phone.command("dialog OK");
        assertNull("asked again, not refused at once", dialogText());
        phone.command("allow");
        phone.command("wait 3000");
        // With no saved player this is a first login, so the movie plays in the non-member play
        // mode.
        assertEquals(MoviePlayerActivity.class, top().getClass());
        assertEquals(app().getString(R.string.playmode_nonmember), MoviePlayerActivity.playMode);
    }

    /**
     * Returns the dialog button only when it is visible and has a label, so a hidden or blank
     * button counts as absent. This is how a one-button update dialog is told from a two-button
     * one.
     */
    private Button button(int which) {
        Button button = phone.openDialog().getButton(which);
        return button != null && button.getVisibility() == android.view.View.VISIBLE && button.getText().length() > 0 ? button : null;
    }

    @Test
    public void forceUpdateOffersOnlyTheStore() throws Exception {
        // With update_type 1 the dialog has no negative button. UPDATE sends an intent for the
        // store page of the app's own package, and the app stays on the attention screen instead
        // of going on.
        server.set("latest_app_version", "11");
        server.set("update_type", "1");
        grantPermissions();
        toAttention();
        phone.command("tap 540 900");
        assertEquals("An Update is Available.|The app has a new system update.Please update your application now.", dialogText());
        assertNull(button(android.app.AlertDialog.BUTTON_NEGATIVE));
        phone.command("dialog UPDATE");
        assertEquals("market://details?id=com.renralia.joshige.cind.en", phone.sentIntents.get(0).getData().toString());
        assertEquals(AttentionActivity.class, top().getClass());
    }

    @Test
    public void laterUpdateCanBePutOffAndGoesOn() throws Exception {
        // With update_type 4 there is a LATER button, and choosing it continues to the movie.
        server.set("latest_app_version", "11");
        server.set("update_type", "4");
        grantPermissions();
        toAttention();
        phone.command("tap 540 900");
        assertNotNull(button(android.app.AlertDialog.BUTTON_NEGATIVE));
        phone.command("dialog LATER");
        phone.command("wait 3000");
        assertEquals(MoviePlayerActivity.class, top().getClass());
    }

    @Test
    public void updateTypeNoneGoesOnWithoutADialog() throws Exception {
        // With update_type 0 no dialog is shown, even though a latest version is given.
        server.set("latest_app_version", "11");
        server.set("update_type", "0");
        grantPermissions();
        toAttention();
        phone.command("tap 540 900");
        assertNull(dialogText());
        phone.command("wait 3000");
        assertEquals(MoviePlayerActivity.class, top().getClass());
    }

    @Test
    public void anUnreadableLatestVersionPutsTheUpdateCheckOffAndATapGoesOn() throws Exception {
        // An empty latest version can't be compared, yet the tap still reaches the movie.
        server.set("latest_app_version", "");
        grantPermissions();
        toAttention();
        phone.command("tap 540 900");
        phone.command("wait 3000");
        assertEquals(MoviePlayerActivity.class, top().getClass());
    }

    @Test
    public void failedRecoveryConfirmIsRetriedFiveTimesThenSaved() throws Exception {
        // Recovery confirm status 1 makes every confirm fail.
        server.set("recovery_confirm_status", "1");
        grantPermissions();
        toAttention();
        // Six requests are the first try plus five retries, all made during launch before any tap.
        // The failing status 1 is then saved.
        assertEquals(6, server.requests("/api/recovery_confirm").size());
        assertEquals("1", prefs(R.string.preference_name_recovery).getString("Status", ""));
        // the confirm counts as done after the retries, so a tap goes on
        phone.command("tap 540 900");
        phone.command("wait 3000");
        assertEquals(MoviePlayerActivity.class, top().getClass());
    }

    @Test
    public void returningPlayerWithPopupBannersGoesToTheBannerScreen() throws Exception {
        // With a saved player, banner ids 3,5 are saved as id:3,id:5 during launch, before the
        // tap. The tap then opens the banner screen, and its first banner request asks for id 3,
        // the first in the list.
        server.set("popup_banner_ids", "3,5");
        grantPermissions();
        savePlayer();
        toAttention();
        assertEquals("id:3,id:5", prefs(R.string.preference_name_popup_bannaer).getString("PopupIds", ""));
        phone.command("tap 540 900");
        phone.command("wait 3000");
        assertEquals(PopupbannerActivity.class, top().getClass());
        assertTrue(server.requests("/popup/banner").get(0).params.get("id").equals("3"));
    }
}
