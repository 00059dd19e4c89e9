/*
 * Checks how the background music follows the game view's pages. Each page URL selects a track,
 * the menu buttons switch music off and on and save the choice, and leaving the app stops
 * playback. The second test fixes the order in which the battle keyword lists are consulted: the
 * stop list first, then a downloaded config file in the app's data directory, then the bundled
 * asset.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renralia.joshige.cind.en.bgm.Bgm;
import com.renralia.joshige.cind.en.bgm.BgmHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class MusicTest extends AppTestBase {

    /**
     * Asks the app-wide player what is playing now; NON is what it reports while nothing plays.
     */
    private Bgm playing() {
        return App.getBgmPlayer().getPlayingBgm();
    }

    @Test
    public void pagesPickTheirMusicTheButtonSwitchesItAndLeavingStopsIt() throws Exception {
        openGameView();
        assertEquals(Bgm.BASE, playing());
        phone.command("link " + SITE + "/battle");
        assertEquals(Bgm.BATTLE, playing());
        phone.command("link " + SITE + "/room");
        assertEquals(Bgm.ROOM, playing());
        phone.command("link " + SITE + "/story/read?id=1");
        assertEquals(Bgm.NON, playing());

        phone.command("link " + SITE + "/album");
        phone.command("click menuButton");
        // Clicking bgmOnButton switches music off and saves false; bgmOffButton switches it back
        // on, so the album page's track resumes.
        phone.command("click bgmOnButton");
        assertEquals(Bgm.NON, playing());
        assertFalse(new com.renralia.joshige.cind.en.util.JsgCommonHelper(app()).getBgmOnOff());
        phone.command("click bgmOffButton");
        assertEquals(Bgm.ALBUM, playing());
        assertTrue(new com.renralia.joshige.cind.en.util.JsgCommonHelper(app()).getBgmOnOff());

        phone.command("home");
        assertEquals(Bgm.NON, playing());
    }

    @Test
    public void stopKeywordsComeFirstAndTheDownloadedFileBeforeTheAsset() throws Exception {
        openGameView();
        BgmHelper.getInstance().setBgmMode(SITE + "/battle?back=/site/story/read");
        assertEquals("the stop file is read first", Bgm.NON, App.getBgmPlayer().getBgm());

        File downloaded = new File(app().getApplicationInfo().dataDir, app().getString(R.string.battle_conf_file));
        // In the downloaded list a NULL line ends reading. /site/event/battle comes before it and
        // counts as battle, while /site/after-null comes after it and falls back to BASE.
        Files.write(downloaded.toPath(), "/site/event/battle\nNULL\n/site/after-null\n".getBytes());
        BgmHelper.getInstance().setBgmMode(SITE + "/event/battle");
        assertEquals(Bgm.BATTLE, App.getBgmPlayer().getBgm());
        BgmHelper.getInstance().setBgmMode(SITE + "/after-null");
        assertEquals("keywords after NULL are not read", Bgm.BASE, App.getBgmPlayer().getBgm());

        // With the download deleted, the bundled asset's list decides again.
        assertTrue(downloaded.delete());
        BgmHelper.getInstance().setBgmMode(SITE + "/battle");
        assertEquals("the asset when there is no download", Bgm.BATTLE, App.getBgmPlayer().getBgm());
    }
}
