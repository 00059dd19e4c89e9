/*
 * Checks the three footer buttons and the menu panel of a returning player's game view. The tests
 * load pages by link, then read which buttons are enabled and which page a click loads. The target
 * and enabled state of each button depend on the type of page showing and on the release flags the
 * server answers to user_status. The menu tests open the panel, click each of its buttons and
 * check both the loaded page and that the panel closes.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;


public class FooterMenuTest extends AppTestBase {


    /**
     * Joins the enabled states of the first, second and third buttons into one string, such as
     * truefalsetrue, so a single assert covers all three.
     */
    private String enabled() {
        return "" + top().findViewById(R.id.firstButton).isEnabled() + top().findViewById(R.id.secondButton).isEnabled()
                + top().findViewById(R.id.thirdButton).isEnabled();
    }

    @Test
    public void footerFollowsThePatternFileAndOpensTheReleasedPages() throws Exception {
        openGameView();
        phone.command("link " + SITE + "/mypage");
        assertEquals("truetruetrue", enabled());
        // Site pages open with a timestamp query appended, so only the URL prefix is compared.
        phone.command("click firstButton");
        assertTrue(page(), page().startsWith(SITE + "/closet?timestamp="));
        phone.command("click thirdButton");
        assertTrue("closet type: third is room", page().startsWith(SITE + "/room?timestamp="));
        phone.command("click thirdButton");
        assertTrue("room type: third is the interior gacha", page().startsWith(SITE + "/gacha/interior?timestamp="));
        // On a platform page the third button changes target, and its page gets app_id=1001 rather
        // than a timestamp.
        phone.command("link " + JSG + "/top");
        phone.command("click thirdButton");
        assertTrue("platform type: third is the recommendation", page().startsWith(JSG + "/recommend?app_id=1001"));
        // every flag set once: the all-released flag is saved and no more status requests are made
        int statusRequests = server.requests("/site/api/user_status").size();
        // The user_status count is taken before one more page load, so an equal count afterwards
        // shows that load made no status request.
        phone.command("link " + SITE + "/shop");
        assertEquals(statusRequests, server.requests("/site/api/user_status").size());
    }

    @Test
    public void unreleasedButtonsStayDisabledByTheirTypesRules() throws Exception {
        // Only the mypage flag is released, so each page type's other buttons wait on unreleased
        // flags.
        server.set("release_flags", "mypage");
        openGameView();
        phone.command("link " + SITE + "/mypage");
        assertEquals("my page type: closet and room wait for their flags", "falsefalsetrue", enabled());
        phone.command("link " + SITE + "/closet");
        assertEquals("closet type", "truetruefalse", enabled());
        phone.command("link " + SITE + "/shop");
        assertEquals("shop type", "truefalsetrue", enabled());
        phone.command("link " + SITE + "/letter");
        assertEquals("letter type: battle waits for its flag", "truefalsetrue", enabled());
        // The flags are cleared on the server before the mate page loads, so its buttons are
        // judged against no released flags.
        server.set("release_flags", "");
        phone.command("link " + SITE + "/mate");
        assertEquals("mate type: only my page without the flag", "truefalsefalse", enabled());
    }

    @Test
    public void menuPanelOpensClosesAndEachButtonLoadsItsPage() throws Exception {
        openGameView();
        // Pairs of a panel button id and the start of the page it must load. Platform pages carry
        // app_id=1001 and site pages a timestamp, so prefixes are compared.
        String[][] buttons = {
                {"contactButton", JSG + "/contact?app_id=1001"},
                {"deviceavailableButton", JSG + "/device?app_id=1001"},
                {"rulesButton", JSG + "/rules?app_id=1001"},
                {"commercialtransactionButton", JSG + "/commercial?app_id=1001"},
                {"privacypolicyButton", JSG + "/privacy?app_id=1001"},
                {"purchaseHistoryButton", SITE + "/purchase/history?timestamp="},
                {"playButton", SITE + "/aboutplay?timestamp="},
                {"transferButton", JSG + "/transfer/top?app_id=1001"}};
        // Each round opens the panel first, because each button click must both load its page and
        // set the panel back to GONE.
        for (String[] button : buttons) {
            phone.command("click menuButton");
            assertEquals(View.VISIBLE, top().findViewById(R.id.menupopupLayout).getVisibility());
            phone.command("click " + button[0]);
            assertTrue(button[0] + " " + page(), page().startsWith(button[1]));
            assertEquals(View.GONE, top().findViewById(R.id.menupopupLayout).getVisibility());
        }
        // Last, the close button alone must hide an open panel.
        phone.command("click menuButton");
        phone.command("click closeButton");
        assertEquals(View.GONE, top().findViewById(R.id.menupopupLayout).getVisibility());
    }
}
