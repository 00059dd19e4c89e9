/*
 * Runs the logo screen alone, with no game server started, to check first-run seeding of the
 * configuration files and the move to the attention screen. It builds LogoActivity directly, waits
 * until the last file in the list exists, and then advances the main looper's clock past the fade.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunWithNoServerSeedsTheConfigFilesAndOpensAttention() throws Exception {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        String dataDir = logo.getApplicationInfo().dataDir;
        String[] names = {
                logo.getString(R.string.setting_file), logo.getString(R.string.battle_conf_file),
                logo.getString(R.string.room_conf_file), logo.getString(R.string.album_conf_file),
                logo.getString(R.string.stop_conf_file), logo.getString(R.string.footer_conf_file),
                logo.getString(R.string.local_push_message_file)};
        // Waits on the last file in the list for up to 200 rounds of 50 ms, which is 10 s. Each
        // round idles the main looper so posted work can run, and the loop ends as soon as the
        // file exists.
        File last = new File(dataDir, names[names.length - 1]);
        for (int i = 0; i < 200 && !last.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String name : names) {
            assertTrue(name + " seeded", new File(dataDir, name).exists());
        }
        // The seeded setting file holds local_push=1.
        assertEquals("local_push=1", new String(java.nio.file.Files.readAllBytes(new File(dataDir, names[0]).toPath())).trim());

        // Advancing 3500 ms of looper time lets the fade finish. The started intent must name
        // AttentionActivity, and the logo must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertNotNull("an activity is started after the fade", next);
        assertEquals(AttentionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logo.isFinishing());
    }
}
