/*
 * Stand-in for the phone: runs the app under Robolectric as a device does. It starts the
 * manifest's launcher activity, follows the activities the app starts and finishes (results
 * included), answers the system's permission request, fires due alarms, and reports what a person
 * would see: the activity, an open dialog, toasts, the page, javascript sent to it, notifications,
 * intents sent to other apps, the sound or movie that plays and the ad SDK stand-ins' events. Its
 * media engine plays a movie for the movie's own length and every other sound for an hour.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adjust.sdk.Adjust;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Keeps its own stack of Robolectric activity controllers in place of the system's task. Each
 * command drives the top screen and then settles: started activities are opened, and finished ones
 * are closed with their result passed back to the screen that asked. What changed is gathered as
 * news, which report() hands out once and then clears. Unlike a device, it measures quiet in host
 * time, so settle returns after 300 ms of real time with no activity opened or closed, or after 15
 * s at most.
 */
public class Phone {

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        Screen parent;
        int requestCode = -1;
        boolean stopped = false;

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }
    }

    private final List<Screen> stack = new ArrayList<Screen>();
    /** Intents the app sent to other apps, in order. */
    public final List<Intent> sentIntents = new ArrayList<Intent>();
    private final Map<Integer, Notification> seenNotifications = new HashMap<Integer, Notification>();
    private Object answeredPermissionRequest;
    private Object reportedPermissionRequest;
    private int toastsSeen = 0;
    /** device time passed in waits */
    private long waited = 0;
    private int javascriptSeen = 0;
    private int adjustEventsSeen = Adjust.trackedEvents.size();
    private int remarketingReportsSeen = AdWordsRemarketingReporter.reports.size();
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private String playing = "";
    private final List<String> news = new ArrayList<String>();

    public Phone() {
        // the phone's media engine plays every sound and movie of the app: a movie for its own
        // length, the rest as an hour long, so that looped music does not spin through long waits
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(movieLength(dataSource), 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // and has its shared storage mounted
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity and lets it settle. */
    public Activity start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        open(null, launch, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public Screen screen(Activity activity) {
        for (Screen screen : stack) {
            if (screen.controller.get() == activity) {
                return screen;
            }
        }
        return null;
    }

    /** Runs one typed command; returns false for an unknown one. */
    public boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
        case "tap": {
            String[] xy = arg.split("\\s+");
            tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            break;
        }
        case "click":
            click(arg);
            break;
        case "back":
            back();
            break;
        case "home":
            home();
            break;
        case "launch":
            launch();
            break;
        case "push":
            push(arg);
            break;
        case "menu":
            menu(arg);
            break;
        case "dialog":
            dialog(arg);
            break;
        case "allow":
            answerPermissions(true);
            break;
        case "deny":
            answerPermissions(false);
            break;
        case "link":
            link(arg);
            break;
        case "wait":
            waitFor(Long.parseLong(arg));
            break;
        case "shot":
            shot(arg);
            break;
        default:
            return false;
        }
        settle();
        return true;
    }

    public void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        top().dispatchTouchEvent(down);
        top().dispatchTouchEvent(up);
    }

    public void click(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        if (!view.isShown() || !view.isEnabled()) {
            throw new IllegalStateException(idName + " is not shown or not enabled");
        }
        view.performClick();
    }

    /** The home key: the top activity goes to the background. */
    public void home() throws Exception {
        Screen screen = stack.get(stack.size() - 1);
        screen.controller.pause();
        screen.controller.stop();
        screen.stopped = true;
        settle();
    }

    /**
     * The app's icon is tapped: as on a phone, a task in the background comes to the front, and
     * with none left (App Exit) the launcher activity starts, with the app's data kept.
     */
    public void launch() throws Exception {
        if (stack.isEmpty()) {
            start();
            return;
        }
        Screen screen = stack.get(stack.size() - 1);
        if (screen.stopped) {
            screen.controller.restart();
            screen.stopped = false;
            screen.controller.resume();
        }
    }

    /** A remote message with this text arrives, delivered to the messaging service of the manifest. */
    public void push(String text) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName()).putExtra("body", text);
        ResolveInfo info = app().getPackageManager().resolveService(event, 0);
        if (info == null) {
            throw new IllegalStateException("no messaging service in the manifest");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        Robolectric.buildService(type, event).create().startCommand(0, 1).destroy();
    }

    public void back() {
        Activity activity = top();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    public void menu(String title) {
        Activity activity = top();
        RoboMenu menu = new RoboMenu(activity);
        // Only the activity's own onCreateOptionsMenu and onOptionsItemSelected are called, on a
        // fresh menu each time, so unlike a device's options menu, items that fragments add are
        // neither listed nor offered the selection.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    public AlertDialog openDialog() {
        // Only a showing AlertDialog counts, the most recently shown first; other Dialog types
        // that a device would display are not reported, clicked or drawn by this phone.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    public void dialog(String buttonText) {
        AlertDialog dialog = openDialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog open");
        }
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && buttonText.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + buttonText);
    }

    /** Answers the last permission request of the top activity, as the system's dialog does. */
    public void answerPermissions(boolean allow) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredPermissionRequest) {
            throw new IllegalStateException("no permission request open");
        }
        answeredPermissionRequest = request;
        // Every requested permission gets the same answer, whereas the system's dialog on a device
        // asks about each permission group in turn.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        // as the system's permission screen returns its result, which also ends the open request
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
                ClassParameter.from(String.class, "permission answer"));
    }

    /** The page in the top activity's WebView navigates to url. */
    public void link(String url) {
        WebView webView = find(top().getWindow().getDecorView(), WebView.class);
        if (webView == null) {
            throw new IllegalStateException("no page on " + top().getClass().getSimpleName());
        }
        WebViewEngine.of(webView).navigateFromPage(url);
    }

    /** Lets ms of device time pass, with the background work it allows. */
    public void waitFor(long ms) throws Exception {
        // Short waits run every frame (animations); long ones move the clock on in steps, running
        // what fell due once.
        long step = ms <= 10000 ? Math.min(ms, 1000) : ms / 20;
        for (long passed = 0; passed < ms; passed += step) {
            Duration duration = Duration.ofMillis(Math.min(step, ms - passed));
            if (ms <= 10000) {
                shadowOf(Looper.getMainLooper()).idleFor(duration);
            } else {
                ShadowSystemClock.advanceBy(duration);
                shadowOf(Looper.getMainLooper()).idle();
            }
            waited += duration.toMillis();
            fireDueAlarms();
            settle();
        }
    }

    public void shot(String path) throws Exception {
        View root = top().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Drawing a view would start its running animation anew on the drawing time, and the
        // animation stand-in would then drop it: the views are drawn without their animations.
        Map<View, Animation> animations = new HashMap<View, Animation>();
        holdAnimations(root, animations);
        root.draw(new Canvas(bitmap));
        for (Map.Entry<View, Animation> held : animations.entrySet()) {
            ReflectionHelpers.setField(View.class, held.getKey(), "mCurrentAnimation", held.getValue());
        }
        // Only this one dialog is drawn, centred over the activity's view; other windows a device
        // would show, such as toasts, are left out of the picture.
        AlertDialog dialog = openDialog();
        if (dialog != null && dialog.getWindow() != null) {
            View dialogView = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        news.add("screenshot: " + file.getPath());
    }

    private static void holdAnimations(View view, Map<View, Animation> animations) {
        if (view.getAnimation() != null) {
            animations.put(view, view.getAnimation());
            ReflectionHelpers.setField(View.class, view, "mCurrentAnimation", null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                holdAnimations(((ViewGroup) view).getChildAt(i), animations);
            }
        }
    }

    /**
     * Runs the main looper and follows the activities until nothing has changed for a short
     * while of real time, so that background requests can finish.
     */
    public void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 15000;
        while (System.currentTimeMillis() < deadline) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                break;
            }
            Thread.sleep(10);
        }
    }

    private boolean step() throws Exception {
        boolean changed = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Screen screen : new ArrayList<Screen>(stack)) {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(screen.controller.get()).getNextStartedActivityForResult()) != null) {
                open(screen, started.intent, started.requestCode);
                changed = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
                close(stack.get(i));
                changed = true;
            }
        }
        collectNews();
        return changed;
    }

    private void open(Screen from, Intent intent, int requestCode) throws Exception {
        String packageName = app().getPackageName();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            Object request = shadowOf(top()).getLastRequestedPermission();
            if (request != answeredPermissionRequest && request != reportedPermissionRequest) {
                reportedPermissionRequest = request;
                news.add("permission request: " + String.join(", ", shadowOf(top()).getLastRequestedPermission().requestedPermissions));
            }
            return;
        }
        // An intent for another package is only recorded: no other app starts, the sending
        // activity stays on top, and no result ever comes back to it.
        if (intent.getComponent() == null || !packageName.equals(intent.getComponent().getPackageName())) {
            sentIntents.add(intent);
            news.add("intent sent: " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : "")
                    + (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : ""));
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.stopped) {
            below.controller.pause();
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent));
        screen.parent = from;
        screen.requestCode = requestCode;
        stack.add(screen);
        screen.controller.setup();
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private void close(Screen screen) {
        boolean wasTop = screen == stack.get(stack.size() - 1);
        if (wasTop && !screen.stopped) {
            screen.controller.pause();
        }
        stack.remove(screen);
        if (wasTop && !stack.isEmpty()) {
            Screen next = stack.get(stack.size() - 1);
            if (screen.requestCode >= 0 && screen.parent == next) {
                ShadowActivity finished = shadowOf(screen.controller.get());
                shadowOf(next.controller.get()).callOnActivityResult(screen.requestCode, finished.getResultCode(),
                        finished.getResultIntent());
            }
            if (next.stopped) {
                next.controller.restart();
                next.stopped = false;
            }
            next.controller.resume();
        }
        if (!screen.stopped) {
            screen.controller.stop();
        }
        screen.controller.destroy();
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // the wall clock of the app is the host's; the device's waits move it on
            long now = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() + waited : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** The raw resource that a data source names, 0 for none. */
    private int resourceOf(DataSource dataSource) {
        Uri uri = Uri.parse(ReflectionHelpers.getField(dataSource, "dataSource"));
        String last = uri.getLastPathSegment();
        if (!"android.resource".equals(uri.getScheme()) || last == null) {
            return 0;
        }
        return last.matches("\\d+") ? Integer.parseInt(last) : app().getResources().getIdentifier(last, "raw", app().getPackageName());
    }

    /** A movie's own length in ms, from its MP4 movie header; an hour for any other media. */
    private int movieLength(DataSource dataSource) {
        int resource = resourceOf(dataSource);
        if (resource != 0) {
            try (InputStream in = app().getResources().openRawResource(resource)) {
                byte[] bytes = in.readAllBytes();
                String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
                int header = text.indexOf("mvhd");
                // Only a version-0 movie header is read, whose 32-bit time scale and length follow
                // the version, the flags and two 32-bit times; a version-1 header is played as an
                // hour, unlike a real player, which reads either. For example, a scale of 600 and
                // a length of 18000 give 18000 * 1000 / 600 = 30000 ms.
                if (header >= 0 && bytes[header + 4] == 0) {
                    ByteBuffer times = ByteBuffer.wrap(bytes, header + 16, 8);
                    long scale = times.getInt();
                    long length = times.getInt() & 0xFFFFFFFFL;
                    return (int) (length * 1000 / scale);
                }
            } catch (java.io.IOException e) {
                // unreadable: played as any other media
            }
        }
        return 3600000;
    }

    private void collectNews() {
        // Only the latest toast's text is reported, so of several toasts shown between two steps
        // only the last reaches the news, while a device shows each in turn.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            news.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        while (javascriptSeen < WebViewEngine.javascript.size()) {
            news.add("page script: " + WebViewEngine.javascript.get(javascriptSeen++));
        }
        while (adjustEventsSeen < Adjust.trackedEvents.size()) {
            news.add("adjust event: " + Adjust.trackedEvents.get(adjustEventsSeen++));
        }
        while (remarketingReportsSeen < AdWordsRemarketingReporter.reports.size()) {
            news.add("remarketing report: " + AdWordsRemarketingReporter.reports.get(remarketingReportsSeen++));
        }
        StringBuilder nowPlaying = new StringBuilder();
        for (MediaPlayer player : new ArrayList<MediaPlayer>(players)) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (shadow.getState() == ShadowMediaPlayer.State.END) {
                players.remove(player);
            } else if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                int resource = resourceOf(shadow.getDataSource());
                nowPlaying.append(nowPlaying.length() == 0 ? "" : ", ")
                        .append(resource != 0 ? app().getResources().getResourceEntryName(resource) : "media")
                        .append(player.isLooping() ? " (looped)" : " (once)");
            }
        }
        if (!nowPlaying.toString().equals(playing)) {
            playing = nowPlaying.toString();
            news.add(playing.isEmpty() ? "sound stopped" : "playing: " + playing);
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            if (seenNotifications.get(posted.getId()) != posted.getNotification()) {
                seenNotifications.put(posted.getId(), posted.getNotification());
                news.add("notification [" + posted.getNotification().getChannelId() + "]: "
                        + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** What a person would see now, and what happened since the last report. */
    public String report() {
        StringBuilder text = new StringBuilder();
        Activity activity = top();
        text.append("screen: ").append(activity == null ? "(app closed)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) {
            WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
            if (webView != null && WebViewEngine.of(webView).currentUrl() != null) {
                text.append("  page: ").append(WebViewEngine.of(webView).currentUrl()).append('\n');
            }
        }
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            text.append("  dialog: ").append(shadow.getTitle() == null ? "" : shadow.getTitle() + " | ")
                    .append(shadow.getMessage() == null ? "" : String.valueOf(shadow.getMessage()).replace("\n", " "));
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                    text.append(" [").append(button.getText()).append(']');
                }
            }
            text.append('\n');
        }
        for (String item : news) {
            text.append("  ").append(item).append('\n');
        }
        news.clear();
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
