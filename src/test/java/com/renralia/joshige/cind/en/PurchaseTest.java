/*
 * Exercises in-app purchases started by a chargeRequest link whose payload is Base64 JSON naming
 * the product, the charge info id and two callback URLs. A paid purchase is posted with its
 * signature to the JSG charge result endpoint, reported to the site and consumed in the Store. It
 * then finishes on the site callback page, and the helper's saved action and request URL are
 * cleared. Other tests cover a cancelled purchase, resuming an unfinished one at launch, reposting
 * after platform errors, a refused site notice with retry, and the help page each billing error
 * opens.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.vending.billing.Store;
import com.renralia.joshige.cind.en.util.JsgChargeHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

public class PurchaseTest extends AppTestBase {

    /**
     * Builds the link a page would open. The JSON is encoded as Base64 without line wrapping, and
     * each '+' is replaced by '_'.
     */
    private static String chargeRequest(String productId) {
        String json = "{\"product_id\":\"" + productId + "\",\"u_charge_info_id\":\"55\",\"call_back\":\"" + JSG
                + "/charge/result\",\"site_call_back\":\"" + SITE + "/charge/finish\"}";
        return "http://joshige/chargeRequest?send_data=" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP).replace("+", "_");
    }

    /**
     * A fresh helper for player 1001, loaded from the saved preferences, so a test can inspect
     * what the purchase left behind.
     */
    private JsgChargeHelper charge() {
        JsgChargeHelper helper = new JsgChargeHelper(app(), "1001", "0", "1");
        helper.loadData();
        helper.loadResponseData();
        helper.loadSiteResultData();
        return helper;
    }


    @Test
    public void unpaidPurchaseEndsOnTheCancelPath() throws Exception {
        openGameView();
        phone.command("link " + chargeRequest("item_coin_100"));
        assertEquals(WebviewActivity.class, top().getClass());
        // With no paying buyer set, the cancel path runs: a toast appears, the request URL is
        // cleared, the action is 0, the menu is enabled again, and no result is posted.
        assertEquals("The purchase was cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals("", charge().loadRequestUrl());
        assertEquals(0, charge().getAction());
        assertTrue(top().findViewById(R.id.menuButton).isEnabled());
        assertTrue(server.requests("/charge/result").isEmpty());
    }

    @Test
    public void paidPurchaseIsPostedToldToTheSiteConsumedAndFinished() throws Exception {
        // A buyer that approves every product.
        Store.buyer = productId -> true;
        openGameView();
        phone.command("link " + chargeRequest("item_coin_100"));
        GameServer.Request posted = server.requests("/jsg/charge/result").get(0);
        assertEquals("0", posted.params.get("response_code"));
        assertEquals("55", posted.params.get("u_charge_info_id"));
        // The signature must be the Store's signature of exactly the purchase_data that was
        // posted.
        assertEquals(Store.sign(posted.params.get("purchase_data")), posted.params.get("signature"));
        assertTrue(server.requests("/site/charge/notice").get(0).params.get("send_data").contains("\"u_charge_info_id\":\"55\""));
        // Once the site notice has been sent the purchase is consumed, so the Store no longer owns
        // it.
        assertNull("consumed", Store.getOwnedPurchase("item_coin_100"));
        assertEquals(SITE + "/charge/finish", page());
        assertEquals(0, charge().getAction());
        assertEquals("", charge().loadRequestUrl());
        // Keeps the last tracked Adjust event with the coin-100 token; its revenue must be 120.0
        // in JPY.
        AdjustEvent purchase = null;
        for (AdjustEvent event : Adjust.trackedEvents) {
            purchase = event.getEventToken().equals("evtcoin100") ? event : purchase;
        }
        assertEquals(120.0, purchase.getRevenue(), 0.0);
        assertEquals("JPY", purchase.getCurrency());
    }

    @Test
    public void interruptedPurchaseResumesOnTheTopPage() throws Exception {
        Store.buyer = productId -> true;
        // Sets up a purchase that was paid but left unfinished before launch. The helper accepts
        // the charge link (returns 1), the paid response is stored, and action 2 is saved, so the
        // game view finds the purchase when it opens.
        Store.Purchase paid = Store.purchase("com.renralia.joshige.cind.en", "item_coin_300");
        grantPermissions();
        JsgChargeHelper helper = new JsgChargeHelper(app(), "1001", "0", "1");
        assertEquals(1, helper.handlingJsgUrl(chargeRequest("item_coin_300")));
        helper.setResponseData(0, paid.purchaseData, paid.signature);
        helper.saveResponseData();
        helper.setAction(2);
        helper.saveData();

        openGameView();
        assertEquals("Processing of your previous purchase will resume.(-55)", dialogMessage());
        phone.command("dialog OK");
        assertEquals("Undownloaded items have downloaded.", dialogMessage());
        phone.command("dialog OK");
        // Resuming ends on the top page with the app id, with the purchase consumed and the
        // incomplete-settlement flag cleared.
        assertEquals(SITE + "/top?app_id=1001", page());
        assertNull(Store.getOwnedPurchase("item_coin_300"));
        assertFalse(WebviewActivity.incompleteSettlementing);
    }

    @Test
    public void platformErrorsArePostedAgainThreeTimesThenGiveUp() throws Exception {
        Store.buyer = productId -> true;
        // Every result post fails with status 1, so the first post plus three reposts makes four.
        // The flow still reaches the finish page and resets the action to 0.
        server.set("charge_result_status", "1");
        openGameView();
        phone.command("link " + chargeRequest("item_coin_100"));
        assertEquals(4, server.requests("/jsg/charge/result").size());
        assertEquals(SITE + "/charge/finish", page());
        assertEquals(0, charge().getAction());
        // On this path the purchase stays owned, so the test consumes it itself with its
        // purchaseToken.
        Store.consume(new org.json.JSONObject(Store.getOwnedPurchase("item_coin_100")).getString("purchaseToken"));
    }

    @Test
    public void siteRefusingTheNoticeOffersRetryAndCancel() throws Exception {
        Store.buyer = productId -> true;
        // A notice result of 0 is a refusal and brings up the error dialog. Clearing it and
        // choosing Retry sends a second notice, which succeeds and finishes.
        server.set("charge_notice_result", "0");
        openGameView();
        phone.command("link " + chargeRequest("item_coin_100"));
        assertEquals("An error has occured.(-55)", dialogMessage());
        server.set("charge_notice_result", "");
        phone.command("dialog Retry");
        assertEquals(2, server.requests("/site/charge/notice").size());
        assertNull(Store.getOwnedPurchase("item_coin_100"));
        assertEquals(SITE + "/charge/finish", page());
    }

    @Test
    public void billingErrorsOpenHelpForCode7AndContactOtherwise() throws Exception {
        Store.buyer = productId -> true;
        // Owning item_coin_500 already makes the next purchase of it fail with the error that
        // links to billing help. A product missing from the store takes the other error path, to
        // the contact page.
        Store.purchase("com.renralia.joshige.cind.en", "item_coin_500");
        openGameView();
        phone.command("link " + chargeRequest("item_coin_500"));
        assertEquals("Billing Error|Unable to Make Additional Purchase.\nPlease refer to the FAQ/Help section and open a support inquiry for further assistance.", dialogText());
        phone.command("dialog Information");
        assertEquals(JSG + "/billing_help?app_id=1001", page());

        phone.command("link " + chargeRequest("item_not_in_store"));
        phone.command("dialog Information");
        assertEquals(JSG + "/contact?app_id=1001", page());
    }
}
