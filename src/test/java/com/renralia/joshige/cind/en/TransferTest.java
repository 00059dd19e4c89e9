/*
 * Covers moving an account onto this device from the transfer page, reached through the non-member
 * screen's transfer band. A correct JSG transfer login checks the session with call kind 1, saves
 * the account's SNS id and mypage callback, and clears the transfer flag; mypage loads after OK. A
 * wrong login offers a retry or a return to the non-member screen. Member-only menu options are
 * refused while the transfer is under way.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TransferTest extends AppTestBase {

    /**
     * Shared start: the non-member screen, then a tap in the transfer band.
     */
    private void toTransferPage() throws Exception {
        toNonmember();
        phone.command("tap 200 1780");
        assertTrue(WebviewActivity.transfer);
    }

    @Test
    public void transferLoginSavesTheUserAndSaysComplete() throws Exception {
        toTransferPage();
        phone.command("link " + JSG + "/transfer/login?id=777&password=secret");
        assertEquals("User Confirmation Complete|Data Transfer Complete", dialogText());
        assertEquals("777", prefs(R.string.preference_name_app_start_data).getString("SnsId", ""));
        assertEquals(SITE + "/mypage", prefs(R.string.preference_name_login).getString("CallbackUrl", ""));
        assertEquals("1", server.requests("/api/session_check").get(0).params.get("call_kind"));
        assertFalse(WebviewActivity.transfer);
        phone.command("dialog OK");
        assertEquals(1, server.requests("/site/mypage").size());
    }

    @Test
    public void aReturnDuringTheTransferLeavesTheAppStartNoticeForLaterReturns() throws Exception {
        toTransferPage();
        // Leaving and returning during the transfer, then again after it, must add up to exactly
        // two app_start requests.
        phone.command("home");
        phone.command("launch");
        phone.command("link " + JSG + "/transfer/login?id=777&password=secret");
        phone.command("dialog OK");
        phone.command("home");
        phone.command("launch");
        assertEquals(2, server.requests("/jsg/api/app_start").size());
    }

    @Test
    public void wrongTransferLoginOffersRetryOrGoesBack() throws Exception {
        toTransferPage();
        phone.command("link " + JSG + "/transfer/login?id=777&password=wrong");
        assertEquals("Confirmation Error|Incorrect ID or Password. Retry?", dialogText());
        // YES requests the transfer start page a second time; NO goes back to the non-member
        // screen.
        phone.command("dialog YES");
        assertEquals(2, server.requests("/jsg/transfer/start").size());
        phone.command("link " + JSG + "/transfer/login?id=777&password=wrong");
        phone.command("dialog NO");
        assertEquals(NonmemberActivity.class, top().getClass());
    }

    @Test
    public void menuOptionsOfAMemberAreNotAvailableInTransferMode() throws Exception {
        toTransferPage();
        phone.command("click menuButton");
        phone.command("click purchaseHistoryButton");
        assertEquals("This option is not available at the moment.", dialogMessage());
    }
}
