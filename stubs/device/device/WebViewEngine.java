/*
 * Stand-in for the device's WebView engine, as a Robolectric shadow of android.webkit.WebView.
 * A URL that the app loads or posts is fetched over HTTP (the game server stand-in), with the
 * WebView's user agent and cookies; each redirect goes through the app's shouldOverrideUrlLoading,
 * and the app's client gets page start, finish and errors, on the main looper as on a phone.
 * No HTML is rendered; javascript: URLs sent to the page are recorded.
 */
package device;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps its own back-forward list and runs each load through to its end within one task on the
 * main looper, setting the current URL and history before the client hears that the page finished.
 */
@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {

    /** Every javascript: URL sent to any page, in order. */
    public static final List<String> javascript = new ArrayList<String>();

    @RealObject
    private WebView realView;

    private final List<String> pages = new ArrayList<String>();
    private int index = -1;
    private String currentUrl;
    private boolean destroyed = false;

    public static WebViewEngine of(WebView view) {
        return (WebViewEngine) Shadow.extract(view);
    }

    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        // The headers given here are never sent; only the user agent and cookies go with the
        // request, unlike a real WebView.
        super.loadUrl(url, headers);
        if (url.startsWith("javascript:")) {
            javascript.add(url);
            return;
        }
        post(url, "GET", null, true);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        post(url, "POST", postData, true);
    }

    @Implementation
    protected void reload() {
        if (currentUrl != null) {
            post(currentUrl, "GET", null, false);
        }
    }

    @Implementation
    protected boolean canGoBack() {
        return index > 0;
    }

    @Implementation
    protected boolean canGoForward() {
        return index + 1 < pages.size();
    }

    @Implementation
    protected void goBack() {
        if (canGoBack()) {
            index--;
            post(pages.get(index), "GET", null, false);
        }
    }

    @Implementation
    protected void goForward() {
        if (canGoForward()) {
            index++;
            post(pages.get(index), "GET", null, false);
        }
    }

    @Implementation
    protected String getUrl() {
        return currentUrl;
    }

    /**
     * Does nothing here, so a load already posted still runs, where a real WebView would cancel
     * it.
     */
    @Implementation
    protected void stopLoading() {
    }

    @Implementation
    protected void clearHistory() {
        super.clearHistory();
        pages.clear();
        index = -1;
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        destroyed = true;
    }

    /** The page itself navigates to url (a link or a script): the app's client may take it over. */
    public void navigateFromPage(String url) {
        WebViewClient client = getWebViewClient();
        // Here and at redirects only the String form of shouldOverrideUrlLoading is called, so a
        // client that overrides only the WebResourceRequest form is never consulted, unlike on a
        // real WebView.
        if (client != null && client.shouldOverrideUrlLoading(realView, url)) {
            return;
        }
        load(url, "GET", null, true);
    }

    public String currentUrl() {
        return currentUrl;
    }

    private void post(final String url, final String method, final byte[] body, final boolean addToHistory) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                load(url, method, body, addToHistory);
            }
        });
    }

    private void load(String url, String method, byte[] body, boolean addToHistory) {
        if (destroyed) {
            return;
        }
        WebViewClient client = getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
        client.onPageStarted(realView, url, null);
        String current = url;
        try {
            for (int hop = 0; hop < 10; hop++) {
                // URLs that a real WebView loads, such as about: or data: ones, end here with an
                // error instead.
                if (!current.startsWith("http://") && !current.startsWith("https://")) {
                    client.onReceivedError(realView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported scheme", current);
                    break;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("User-Agent", realView.getSettings().getUserAgentString());
                String cookie = CookieManager.getInstance().getCookie(current);
                if (cookie != null && !cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                if (method.equals("POST")) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body == null ? new byte[0] : body);
                    }
                }
                int status = connection.getResponseCode();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // header names are case-insensitive ("Set-cookie" from the JDK's server)
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        for (String setCookie : header.getValue()) {
                            CookieManager.getInstance().setCookie(current, setCookie);
                        }
                    }
                }
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    connection.disconnect();
                    String next = new URL(new URL(current), location).toString();
                    if (client.shouldOverrideUrlLoading(realView, next)) {
                        return;
                    }
                    current = next;
                    method = "GET";
                    body = null;
                    continue;
                }
                // An error status only leads to onPageFinished here; a real WebView also calls
                // onReceivedHttpError.
                readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                break;
            }
        } catch (UnknownHostException e) {
            client.onReceivedError(realView, WebViewClient.ERROR_HOST_LOOKUP, String.valueOf(e), current);
        } catch (IOException e) {
            client.onReceivedError(realView, WebViewClient.ERROR_CONNECT, String.valueOf(e), current);
        }
        if (destroyed) {
            return;
        }
        currentUrl = current;
        if (addToHistory) {
            while (pages.size() > index + 1) {
                pages.remove(pages.size() - 1);
            }
            pages.add(current);
            index = pages.size() - 1;
        }
        client.onPageFinished(realView, current);
    }

    private static void readAll(InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
