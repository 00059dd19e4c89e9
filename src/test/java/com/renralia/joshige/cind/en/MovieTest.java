/*
 * Checks that the movie started from the game view's menu plays in member mode, and that a tap on
 * the playing movie returns to the game view.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovieTest extends AppTestBase {

    @Test
    public void memberModeMovieReturnsToTheGameView() throws Exception {
        openGameView();
        phone.command("click menuButton");
        phone.command("click playMovieButton");
        assertEquals(MoviePlayerActivity.class, top().getClass());
        assertEquals(app().getString(R.string.playmode_member), MoviePlayerActivity.playMode);
        phone.command("tap 540 900");
        assertEquals(WebviewActivity.class, top().getClass());
    }
}
