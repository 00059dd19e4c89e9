package com.renralia.joshige.cind.en;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;

import device.Phone;
import device.WebViewEngine;
import gameserver.GameServer;

/**
 * Runs the app on the device stand-in against the game server stand-in (in-process, on the port
 * the app's URL strings name), with the app's static state reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public abstract class AppTestBase {

    protected static final String SITE = "http://localhost:18765/site";
    protected static final String JSG = "http://localhost:18765/jsg";

    protected GameServer server;
    protected Phone phone;

    @Before
    public void startServerAndPhone() throws Exception {
        server = GameServer.start(18765, Paths.get("stubs/server/server-data.properties"));
        phone = new Phone();
        WebViewEngine.javascript.clear();
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        java.net.CookieHandler.setDefault(null);
        WebviewActivity.transfer = false;
        WebviewActivity.startNotify = true;
        WebviewActivity.isJoshigeAsyncTask = false;
        WebviewActivity.isSiteAsyncTask = false;
        WebviewActivity.incompleteSettlementing = false;
        WebviewActivity.popupBannerActive = false;
        WebviewActivity.popupRestart = false;
        WebviewActivity.chargeErrorMessage = "";
        WebviewActivity.chargeErrorReponseCode = 0;
        WebviewActivity.retryMessage = true;
        WebviewActivity.retryProcess = true;
        WebviewActivity.localPushButtonSetting = true;
        WebviewActivity.mypageFlag = false;
        WebviewActivity.battleFlag = false;
        WebviewActivity.closetFlag = false;
        WebviewActivity.roomFlag = false;
        WebviewActivity.interiorgachaFlag = false;
        AttentionActivity.latestAppVersionCode = -1;
        java.lang.reflect.Field supportOpen = WebviewActivity.class.getDeclaredField("isSupportOpen");
        supportOpen.setAccessible(true);
        supportOpen.set(null, false);
        com.android.vending.billing.Store.buyer = com.android.vending.billing.Store.CANCELLING_BUYER;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs(int nameRes) {
        return app().getSharedPreferences(app().getString(nameRes), Context.MODE_PRIVATE);
    }

    protected void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * A returning player: made on the server by a game start, with the start page, cookie and SNS
     * id saved as the app saves them, and the session cookie in the WebView's cookie jar.
     */
    protected String savePlayer() throws Exception {
        java.net.HttpURLConnection start = (java.net.HttpURLConnection) new java.net.URL(JSG + "/api/game_start").openConnection();
        start.setInstanceFollowRedirects(false);
        start.setRequestMethod("POST");
        start.setDoOutput(true);
        start.getOutputStream().write("app_id=1001&phone_identifier_key=returning".getBytes("UTF-8"));
        String cookie = start.getHeaderField("Set-Cookie").split(";")[0];
        String snsId = android.net.Uri.parse(start.getHeaderField("Location").replace("gameStart?", "gameStart/?"))
                .getQueryParameter("sns_id");
        android.webkit.CookieManager.getInstance().setCookie("http://localhost:18765", cookie);
        prefs(R.string.preference_name_login).edit().putString("CallbackUrl", SITE + "/top").putString("Cookie", cookie).commit();
        prefs(R.string.preference_name_app_start_data).edit().putString("SnsId", snsId).commit();
        return snsId;
    }

    /** From the launcher through the logo to the attention screen, a tap there and its fade. */
    protected void launchAndTap() throws Exception {
        phone.start();
        phone.command("wait 4000");
        phone.command("tap 540 900");
        phone.command("wait 3000");
    }

    /** A first run from the launcher to the non-member screen, through the movie to its end. */
    protected void toNonmember() throws Exception {
        grantPermissions();
        launchAndTap();
        assertEquals(MoviePlayerActivity.class, top().getClass());
        phone.command("wait 3500");
        assertEquals(NonmemberActivity.class, top().getClass());
    }

    /** From the launcher to the game view of a returning player with every permission. */
    protected WebviewActivity openGameView() throws Exception {
        grantPermissions();
        savePlayer();
        launchAndTap();
        return (WebviewActivity) phone.top();
    }

    /** The page in the game view's WebView. */
    protected String page() {
        return device.WebViewEngine.of((android.webkit.WebView) top().findViewById(R.id.webView)).currentUrl();
    }

    protected String dialogMessage() {
        return String.valueOf(shadowOf(phone.openDialog()).getMessage());
    }

    protected String dialogText() {
        AlertDialog dialog = phone.openDialog();
        if (dialog == null) {
            return null;
        }
        ShadowAlertDialog shadow = shadowOf(dialog);
        return (shadow.getTitle() == null ? "" : shadow.getTitle() + "|") + shadow.getMessage();
    }

    protected Activity top() {
        return phone.top();
    }
}
