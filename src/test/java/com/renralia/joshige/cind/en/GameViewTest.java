/*
 * Checks the game view's WebView in four cases: its first page and user agent, the back key and
 * options menu, the network error dialog, and a start with no saved start page. The first three
 * reach the view through openGameView. The last builds the activity directly with nothing saved.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import device.WebViewEngine;
import gameserver.GameServer;

import java.util.List;

public class GameViewTest extends AppTestBase {

    @Test
    public void gameViewLoadsTheStartPageWithAppIdCookiesAndTheAppsUserAgent() throws Exception {
        WebviewActivity game = openGameView();
        android.webkit.WebView webView = game.findViewById(R.id.webView);
        // The saved start page is loaded with app_id=1001 appended, and the user agent carries the
        // OpensocialOwnerId and AppId parts.
        assertEquals(SITE + "/top?app_id=1001", WebViewEngine.of(webView).currentUrl());
        List<GameServer.Request> pages = server.requests("/site/top");
        assertTrue(pages.size() > 0);
        assertTrue(webView.getSettings().getUserAgentString().contains("OpensocialOwnerId/1001; AppId/1001"));
    }


    @Test
    public void backKeyGoesBackAndTheMenuReloadsOrExits() throws Exception {
        openGameView();
        phone.command("link " + SITE + "/mypage");
        assertEquals(SITE + "/mypage", page());
        // Back returns to the start page. Reload is seen as one more /site/top request, and App
        // Exit leaves no activity on top.
        phone.command("back");
        assertEquals(SITE + "/top?app_id=1001", page());
        int loads = server.requests("/site/top").size();
        phone.command("menu Reload");
        assertEquals(loads + 1, server.requests("/site/top").size());
        phone.command("menu App Exit");
        assertEquals(null, top());
    }

    @Test
    public void unreachablePageShowsTheNetworkErrorDialogAndOkReloads() throws Exception {
        openGameView();
        // Stopping the server makes the shop load fail and shows the error text view. A new server
        // is started on the same port before OK, so the one /site/shop request it records comes
        // from the reload that OK starts.
        server.stop();
        phone.command("link " + SITE + "/shop");
        assertEquals("Connection Error|Check your signal and try again.", dialogText());
        assertEquals(android.view.View.VISIBLE, top().findViewById(R.id.textViewError).getVisibility());
        server = GameServer.start(18765, java.nio.file.Paths.get("stubs/server/server-data.properties"));
        phone.command("dialog OK");
        assertEquals(1, server.requests("/site/shop").size());
    }

    @Test
    public void gameViewWithoutAStartPageSaysUnknownUrl() throws Exception {
        grantPermissions();
        // Built directly with no saved start page, the activity shows Unknown URL. App Exit
        // finishes it once the main looper has run its queued work.
        WebviewActivity game = org.robolectric.Robolectric.buildActivity(WebviewActivity.class).setup().get();
        assertEquals("Unknown URL.", dialogMessage());
        phone.dialog("App Exit");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }
}
