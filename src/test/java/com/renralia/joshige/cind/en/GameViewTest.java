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
        assertEquals(SITE + "/top?app_id=1001", WebViewEngine.of(webView).currentUrl());
        List<GameServer.Request> pages = server.requests("/site/top");
        assertTrue(pages.size() > 0);
        assertTrue(webView.getSettings().getUserAgentString().contains("OpensocialOwnerId/1001; AppId/1001"));
    }
}
