/*
 * Checks how the game view handles applink and mailto links, and the ad reporting it does. Links
 * are loaded through the phone, and the intents the app sends are read in order from
 * phone.sentIntents. Ad events are read from the Adjust and AdWords remarketing lists, which the
 * test clears first. The server's recorded requests show the ad id registration and the problem
 * report.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

public class LinksAdsTest extends AppTestBase {

    /**
     * Formats sent intent number index as its action and data, so one string compare checks both.
     */
    private String sent(int index) {
        Intent intent = phone.sentIntents.get(index);
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void linkKeysStartAnotherAppOpenSchemesAndPagesSaveImagesAndPlayTheMovie() throws Exception {
        openGameView();
        // The app_start package is not installed, so a VIEW intent for its store page is sent.
        phone.command("link applink://?app_start=com.example.othergame");
        assertEquals("not installed: its store page", "android.intent.action.VIEW market://details?id=com.example.othergame", sent(0));
        // Keys after @ belong to the same link. url_scheme and web_access each send a VIEW intent,
        // in either order, so the two are checked as a set.
        phone.command("link applink://?url_scheme=othergame://open@web_access=https://example.com/news");
        List<String> both = java.util.Arrays.asList(sent(1), sent(2));
        assertTrue(both.toString(), both.contains("android.intent.action.VIEW othergame://open"));
        assertTrue(both.toString(), both.contains("android.intent.action.VIEW https://example.com/news"));
        // save_image confirms with a dialog, which is closed before play_movie opens the movie
        // screen.
        phone.command("link applink://?save_image=" + SITE + "/images/picture.png");
        assertEquals("Image saved.", dialogMessage());
        phone.command("dialog OK");
        phone.command("link applink://?play_movie=1");
        assertEquals(MoviePlayerActivity.class, top().getClass());
    }

    @Test
    public void mailLinkOpensTheMailApp() throws Exception {
        openGameView();
        // The mailto link is sent as SENDTO with its query kept, and the game view stays on top.
        phone.command("link mailto:support@example.com?subject=Help");
        assertEquals("android.intent.action.SENDTO mailto:support@example.com?subject=Help", sent(0));
        assertEquals(WebviewActivity.class, top().getClass());
    }

    /**
     * The event tokens in the order Adjust recorded them.
     */
    private List<String> adjustTokens() {
        List<String> tokens = new ArrayList<String>();
        for (AdjustEvent event : Adjust.trackedEvents) {
            tokens.add(event.getEventToken());
        }
        return tokens;
    }

    /**
     * The screen_name of each remarketing report, in order.
     */
    private List<Object> remarketingScreens() {
        List<Object> screens = new ArrayList<Object>();
        for (Map<String, Object> report : AdWordsRemarketingReporter.reports) {
            screens.add(report.get("screen_name"));
        }
        return screens;
    }

    @Test
    public void adReportsReachTheirStandInsAndTheAdIdIsRegisteredOnce() throws Exception {
        // Both lists are static, so they are cleared before the launch adds to them.
        Adjust.trackedEvents.clear();
        AdWordsRemarketingReporter.reports.clear();
        // The saved AppStartTime must come back as install_date in the ad id registration.
        prefs(R.string.preference_name_app_start_data).edit().putString("AppStartTime", "2026-12-0110:00:00").commit();
        openGameView();
        assertTrue(adjustTokens().contains("evtinstall01"));
        assertTrue(adjustTokens().contains("evtstart001"));
        assertTrue(remarketingScreens().contains("starting"));
        // The user info input and route finish pages each add a report, read as the last entry.
        // Route finish also tracks evttutorial1.
        phone.command("link " + SITE + "/userinfo/input");
        assertEquals("username", remarketingScreens().get(remarketingScreens().size() - 1));
        phone.command("link " + SITE + "/route/finish");
        assertEquals("characterselect", remarketingScreens().get(remarketingScreens().size() - 1));
        assertEquals("evttutorial1", adjustTokens().get(adjustTokens().size() - 1));
        // The install event is tracked once, even though several pages load.
        assertEquals(1, adjustTokens().stream().filter("evtinstall01"::equals).count());

        // The ad id is sent as 1_101_1001, and the registration is made only once.
        GameServer.Request adId = server.requests("/site/api/ad_id_regist").get(0);
        assertEquals("1_101_1001", adId.params.get("ad_id"));
        assertEquals("2026-12-0110:00:00", adId.params.get("install_date"));
        assertEquals(1, server.requests("/site/api/ad_id_regist").size());
    }

    @Test
    public void logFlagFromTheAppStartNoticeSendsOneProblemReport() throws Exception {
        // log_flag 1 is set before launch.
        server.set("log_flag", "1");
        openGameView();
        // A scheme link and two page loads give several chances to report, yet exactly one problem
        // report is sent, with sns_id 1001. LogFlag is left empty after it.
        phone.command("link applink://?url_scheme=x://y");
        phone.command("link " + SITE + "/mypage");
        phone.command("link " + SITE + "/shop");
        assertEquals(1, server.requests("/jsg/api/problem_report").size());
        assertEquals("1001", server.requests("/jsg/api/problem_report").get(0).params.get("sns_id"));
        assertEquals("", prefs(R.string.preference_name_joshigelog).getString("LogFlag", ""));
    }
}
