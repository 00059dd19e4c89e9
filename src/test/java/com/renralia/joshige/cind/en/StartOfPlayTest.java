/*
 * Covers what happens as a returning player enters the game view: the app start notice, terminal
 * registration with its retries, and popup banners shown before play. Banner ids come from the
 * server, and each one opens PopupbannerActivity in turn. Closing the last banner saves the read
 * date and returns to the game view. The last test checks the saved read date against the most
 * recent reset at 4 or 16 o'clock.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renralia.joshige.cind.en.util.JsgCommonHelper;

import org.junit.Test;

import java.util.Calendar;

public class StartOfPlayTest extends AppTestBase {

    @Test
    public void gameViewStartSendsTheAppStartNoticeRegistersTheTerminalAndShowsNewBanners() throws Exception {
        grantPermissions();
        savePlayer();
        phone.start();
        phone.command("wait 4000");
        // The banner ids are set only after the launch wait, just before the tap into the game
        // view.
        server.set("popup_banner_ids", "8");
        phone.command("tap 540 900");
        phone.command("wait 3000");
        assertEquals(1, server.requests("/jsg/api/app_start").size());
        // The app start notice also stores the SNS id and log flag 0 in the log preferences.
        assertEquals("1001", prefs(R.string.preference_name_joshigelog).getString("SnsId", ""));
        assertEquals("0", prefs(R.string.preference_name_joshigelog).getString("LogFlag", ""));
        assertEquals(new JsgCommonHelper(app()).getTerminalKey(), server.requests("/api/terminal_regist").get(0).params.get("terminal_key"));
        assertEquals(PopupbannerActivity.class, top().getClass());
        assertEquals("8", server.requests("/jsg/popup/banner").get(0).params.get("id"));
        phone.command("click closeButton");
        assertEquals("back to the game view", WebviewActivity.class, top().getClass());
        assertEquals("asked by the attention screen and the game view, not again", 2, server.requests("/jsg/api/popup_banner").size());
    }

    @Test
    public void failedTerminalRegistrationIsTriedFiveTimes() throws Exception {
        // Every registration answer fails, and the app stops after five attempts.
        server.set("terminal_regist_status", "1");
        openGameView();
        assertEquals(5, server.requests("/api/terminal_regist").size());
    }

    @Test
    public void bannerScreenShowsEachBannerThenSavesTheReadDateAndOpensTheGameView() throws Exception {
        // With two banners, the first close shows banner 5. The second close returns to the game
        // view and clears the pending id list.
        server.set("popup_banner_ids", "3,5");
        grantPermissions();
        savePlayer();
        launchAndTap();
        assertEquals(PopupbannerActivity.class, top().getClass());
        phone.command("click closeButton");
        assertEquals("5", server.requests("/jsg/popup/banner").get(1).params.get("id"));
        // Taken before the final close, so the saved read date, in epoch milliseconds, must be at
        // least this value.
        long before = System.currentTimeMillis();
        phone.command("click closeButton");
        assertEquals(WebviewActivity.class, top().getClass());
        assertEquals("", prefs(R.string.preference_name_popup_bannaer).getString("PopupIds", ""));
        assertTrue(Long.parseLong(prefs(R.string.preference_name_popup_bannaer).getString("PopupReadDate", "0")) >= before);
        // On this path the banner list is requested only once.
        assertEquals(1, server.requests("/jsg/api/popup_banner").size());
    }

    @Test
    public void bannersAreReadUntilTheNextFourOrSixteenOClockReset() throws Exception {
        JsgCommonHelper helper = new JsgCommonHelper(app());
        // Finds the latest reset at or before now. Between 4 and 15 o'clock it is today's 4:00,
        // from 16 onwards it is today's 16:00, and before 4 it is yesterday's 16:00. For example,
        // at 02:30 the hour becomes 16 and the date moves back one day.
        Calendar reset = Calendar.getInstance();
        int hour = reset.get(Calendar.HOUR_OF_DAY);
        reset.set(Calendar.HOUR_OF_DAY, hour >= 4 && hour < 16 ? 4 : 16);
        reset.set(Calendar.MINUTE, 0);
        reset.set(Calendar.SECOND, 0);
        if (hour < 4) {
            reset.add(Calendar.DATE, -1);
        }
        assertTrue("never read", helper.checkPopupBannerRead());
        // A read date one minute before that reset counts as unread, so banners show again; a read
        // date of now counts as read.
        helper.savePopupReadDate(String.valueOf(reset.getTimeInMillis() - 60000));
        assertTrue("read before the last reset", helper.checkPopupBannerRead());
        helper.savePopupReadDate(String.valueOf(System.currentTimeMillis()));
        assertFalse("read since the last reset", helper.checkPopupBannerRead());
    }
}
