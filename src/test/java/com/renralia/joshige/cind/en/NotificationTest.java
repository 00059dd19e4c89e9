/*
 * Checks the local notifications that the game view schedules from page URL parameters (stamina
 * recovery, story clear, birthday), and the remote ones. Pending alarms are counted through
 * Robolectric's shadow AlarmManager. After a 'wait' longer than the delay, the due notice is
 * posted and read back as a "channel: text" string. A downloaded setting.ini or message.ini in the
 * app's data directory overrides the master switch or the message texts. A message file with a bad
 * key gives way to the bundled one. The last test covers channel creation, a single device token
 * upload and the display of a remote message.
 */
package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.renralia.joshige.cind.en.notification.RemoteNotificationReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class NotificationTest extends AppTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Turns each active notification into its channel id, a colon and its text, so that assertions
     * compare plain strings.
     */
    private List<String> posted() {
        List<String> texts = new ArrayList<String>();
        for (StatusBarNotification notice : shadowOf(notifications()).getActiveNotifications()) {
            texts.add(notice.getNotification().getChannelId() + ": "
                    + notice.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /**
     * Counts the alarms still pending in the shadow AlarmManager.
     */
    private int scheduled() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void staminaRecoveryNoticeIsPostedWhenDueAndTheButtonOffCancelsIt() throws Exception {
        openGameView();
        // An interval of 60 schedules one alarm, and the 61000 ms wait passes just beyond it.
        // original_chara_id 1 chooses the character named in the text.
        phone.command("link " + SITE + "/mypage?stamina_recovery_interval=60&original_chara_id=1");
        assertEquals(1, scheduled());
        phone.command("wait 61000");
        assertEquals("[contents_1: Stamina restored. Hana wants to see you!]", posted().toString());

        // The second stamina link schedules one alarm again. Turning local push off from the menu
        // leaves none once the app goes home.
        phone.command("link " + SITE + "/mypage?stamina_recovery_interval=60&fes_chara_id=0");
        assertEquals(1, scheduled());
        phone.command("click menuButton");
        phone.command("click localPushOnButton");
        phone.command("home");
        assertEquals(0, scheduled());
    }

    @Test
    public void storyClearAndBirthdayNoticesTakeTheirMessageAndHeroName() throws Exception {
        openGameView();
        // Branch types 12 and 13 are both story-clear notices; the link for 13 carries
        // heroin_name, and its text uses that name.
        phone.command("link " + SITE + "/story/clear?story_branch_type=12&chara_id=0");
        phone.command("link " + SITE + "/story/clear?story_branch_type=13&chara_id=9&heroin_name=Kei");
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DATE, 3);
        // The birthday falls three days ahead and is formatted yyyyMMdd, the form the page sends
        // it in.
        String birthday = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(soon.getTime());
        phone.command("link " + SITE + "/mypage?birthday=" + birthday + "&chara_id=2");
        // 3700000 ms is just over an hour, enough for the story notice. The birthday notice needs
        // the further four days (345600000 ms).
        phone.command("wait 3700000");
        assertTrue(posted().toString(), posted().contains("contents_2: Kei has a secret to share with you."));
        phone.command("wait " + (4L * 24 * 3600 * 1000));
        assertTrue(posted().toString(), posted().contains("contents_3: Rin's birthday is near. Prepare a present!"));
    }

    @Test
    public void birthdaysMoreThanAWeekAheadOrUnknownBranchesScheduleNothing() throws Exception {
        openGameView();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 20);
        // A birthday twenty days out is beyond a week, and branch 14 is not a known type, so
        // neither of these links schedules an alarm.
        phone.command("link " + SITE + "/mypage?birthday=" + new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(later.getTime()));
        phone.command("link " + SITE + "/story/clear?story_branch_type=14&chara_id=0");
        assertEquals(0, scheduled());
    }

    /** A returning player's game view, opened after this downloaded config file was saved. */
    private void openGameViewWithDownloaded(String name, String text) throws Exception {
        // The file is written after launch but before the tap that opens the game view, so it is
        // already present when the game view opens.
        grantPermissions();
        savePlayer();
        phone.start();
        phone.command("wait 4000");
        java.nio.file.Files.write(new java.io.File(app().getApplicationInfo().dataDir, name).toPath(), text.getBytes("UTF-8"));
        phone.command("tap 540 900");
        phone.command("wait 3000");
    }

    @Test
    public void masterSwitchOffInTheSettingsFileSchedulesNothing() throws Exception {
        // local_push=0 in setting.ini stops all local notices, whatever the page asks for.
        openGameViewWithDownloaded("setting.ini", "local_push=0\n");
        phone.command("link " + SITE + "/mypage?stamina_recovery_interval=60");
        assertEquals(0, scheduled());
    }

    @Test
    public void messageKeysMayComeInAnyOrderWithCategoriesInterleaved() throws Exception {
        // Keys are numbered by character id and mixed across categories.
        // original_stamina_recovery_1 must be paired with heroin_name_1, and that name replaces
        // the [HEROIN_NAME] placeholder.
        openGameViewWithDownloaded("message.ini", "original_stamina_recovery_1=[HEROIN_NAME] is rested and waiting.\n"
                + "heroin_name_2=Rin\nheroin_name_0=Aoi\noriginal_stamina_recovery_0=Full stamina, says [HEROIN_NAME].\nheroin_name_1=Hana\n");
        phone.command("link " + SITE + "/mypage?stamina_recovery_interval=60&original_chara_id=1");
        phone.command("wait 61000");
        assertEquals("[contents_1: Hana is rested and waiting.]", posted().toString());
    }

    @Test
    public void aMessageFileWithAKeyThatIsNoNumberGivesWayToTheBundledOne() throws Exception {
        // heroin_name_x has no numeric suffix, so the downloaded file is not used. The bundled
        // text and the bundled name appear, not the downloaded name.
        openGameViewWithDownloaded("message.ini", "heroin_name_1=Kaori\nheroin_name_x=Nobody\n");
        phone.command("link " + SITE + "/mypage?stamina_recovery_interval=60&original_chara_id=1");
        phone.command("wait 61000");
        assertEquals("[contents_1: Stamina restored. Hana wants to see you!]", posted().toString());
    }

    @Test
    public void channelsAreMadeTheTokenIsSentOnceAndRemoteMessagesAreShown() throws Exception {
        openGameView();
        List<String> channels = new ArrayList<String>();
        for (NotificationChannel channel : notifications().getNotificationChannels()) {
            channels.add(channel.getId());
        }
        // One general channel and three contents channels exist once the game view is open.
        assertTrue(channels.containsAll(java.util.Arrays.asList("general_1", "contents_1", "contents_2", "contents_3")));

        phone.command("link " + SITE + "/mypage");
        // Opening mypage uploads the token exactly once. The uploaded token must equal both the
        // server's record for player 1001 and the registration id the push library keeps.
        assertEquals(1, server.requests("/site/api/device_token").size());
        assertEquals(server.pushTokens.get("1001"), com.renralia.vcode.fcm.VCPushNotification.getRegisterId(app()));

        Intent message = new Intent().putExtra("title", "News").putExtra("body", "A new story is out!");
        // The receiver is started directly with a title and body; the body must show on the
        // general_1 channel.
        Robolectric.buildService(RemoteNotificationReceiver.class, message).create().startCommand(0, 1);
        assertTrue(posted().contains("general_1: A new story is out!"));
    }
}
