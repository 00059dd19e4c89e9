/*
 * Builds and sends one HTTP request with HttpURLConnection and returns either the response text or
 * a redirect target. The constructor splits the resolved URL into a base without a query and a
 * list of name/value pairs. addParams extends that list, and execute encodes it with an added
 * timestamp pair, into the URL for GET or into the body for POST. setAddCookie and setResponseUrl
 * take effect only if called before execute, and getCookie needs an earlier execute. execute
 * blocks on network I/O, so it is run from a background task.
 */
package com.renralia.joshige.cind.en.task;

import android.net.Uri;
import android.os.Build;
import android.webkit.CookieSyncManager;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.async.HttpRequestUrlType;
import com.renralia.joshige.cind.en.async.RequestMethod;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class BaseHttpRequest {

    /**
     * Compared only with GET and POST in execute and setQueryParam, so any other method sends no
     * parameters at all.
     */
    private RequestMethod methodType;
    /**
     * Holds the URL's own query pairs first, then the addParams pairs in call order. getParam
     * appends a timestamp pair on every call, so a second execute on the same instance sends two
     * timestamps.
     */
    private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    /**
     * Scheme, host, port and path of the request URL without its query; both the connection URL
     * and the WebView cookie lookup use it.
     */
    private String requestUrlLeftPartString;
    private CookieManager manager;
    /**
     * Starts null, so the first execute lets CookieManager create its own in-memory store.
     * getCookie copies that store back here, and a later execute on the same instance then reuses
     * the cookies it holds.
     */
    private CookieStore store;
    /**
     * Set by setResponseUrl; execute then returns the Location header instead of reading the body.
     */
    private boolean isResponseUrl = false;
    /**
     * Set by setAddCookie; execute then copies the WebView cookies for the base URL into the
     * Cookie header.
     */
    private Boolean isSetCookie = false;
    private JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    /**
     * Relies on mJoshigeCommonIf on the line above being set first, because field initializers run
     * in declaration order; it is read once per instance.
     */
    private final String userAgent = mJoshigeCommonIf.getUA();

    /**
     * コンストラクタ
     * @param methodType HttpRequestのタイプ
     * @param urlType パラメータからURLを選択
     * @param path URLのパス
     */
    public BaseHttpRequest(RequestMethod methodType,
                           HttpRequestUrlType urlType,
                           String path) {

        this.methodType = methodType;
        // URLを選択
        String requestUrlString = HttpRequestUrlType.getUrl(urlType, path);
        // The query is dropped from the base and kept only as pairs in params, so getParam sends
        // it once, re-encoded.
        requestUrlLeftPartString = getLeftPart(requestUrlString);
        // URL上のパラメータをaddParamsで追加します。
        setDefaultParameter(requestUrlString);
    }

    /**
     * クエリパラメーターを付加する(GETの場合はGETリクエストのパラメータ、POSTの場合はPOST時に渡すbody)
     *
     * @param key パラメータのキー
     * @param value パラメータのバリュー
     */
    public void addParams(String key, String value) {

        params.add(new BasicNameValuePair(key, value));
    }

    /**
     * URL上のクエリパラメータを抜き出します。スキームやauthtority等は除きます。
     * @param requestUrlString 入力のURL
     */
    private void setDefaultParameter(String requestUrlString) {

        Uri uri = Uri.parse(requestUrlString);

        // Uriのクエリパラメータ名一覧を全てパラメータに追加
        Set<String> set = getParameterNameSet(uri);
        // Each distinct name is added once, and getQueryParameter returns its first decoded value,
        // so a=1&a=2 yields only a=1.
        for (String key : set) {
            String value = uri.getQueryParameter(key);
            addParams(key, value);
        }
    }

    private String getLeftPart(String requestUrlString) {

        String leftPart;

        try {
            Uri uri = Uri.parse(requestUrlString);
            String path = uri.getPath();
            // getPort gives -1 when the URL has no port, and URL treats -1 as the scheme's
            // default, so no port number is written.
            leftPart = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), path).toString();
        } catch (Exception e) {
            // If the parts cannot form a URL, the whole string is kept unchanged, query included.
            leftPart = Uri.parse(requestUrlString).toString();
        }

        return leftPart;
    }
    /**
     * 指定したURIのクエリパラメータ名の一覧を取得します。
     * {@link Uri#getQueryParameterNames()}のaPIレベル11未満をサポート
     * @param uri Uri
     * @return uriに含まれるパラメータ名のセット
     */
    private Set<String> getParameterNameSet(Uri uri) {

        Set<String> set;

        // API 11 and later use the platform method; older versions parse the raw query by hand
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            set = uri.getQueryParameterNames();
        } else {
            String query = uri.getQuery();
            set = new LinkedHashSet<String>();
            if (query != null) {
                int start = 0;
                // For a=1&b&c=3 the loop yields a, then b (its '=' search finds the one in c=3,
                // past end, so the name runs up to the '&'), then c, and stops once start passes
                // the length.
                do {
                    int next = query.indexOf('&', start);
                    int end = (next == -1) ? query.length() : next;

                    int separator = query.indexOf('=', start);
                    if (separator > end || separator == -1) {
                        separator = end;
                    }

                    String name = query.substring(start, separator);
                    set.add(name);

                    start = end + 1;
                } while (start < query.length());
                set = Collections.unmodifiableSet(set);
            }
        }

        return set;
    }

    /**
     * HttpRequestでデータを取得します。
     *
     * @return データ
    */
    public String execute() {

        HttpURLConnection con = null;
        String source = "";

        try {
            // A new manager that accepts all cookies is installed as the process-wide default
            // handler on every call, replacing any handler set elsewhere.
            manager = new CookieManager(store, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(manager);

            con = prepare();
            if (isSetCookie) {

                // Before API 21 a CookieSyncManager instance must exist before the WebView
                // CookieManager is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.createInstance(App.getInstance());
                }

                String cookieValue = android.webkit.CookieManager.getInstance().getCookie(requestUrlLeftPartString);
                con.setRequestProperty("Cookie", cookieValue);
            }

            // writeBytes keeps only the low byte of each char, which is enough for the URL-encoded
            // ASCII that getParam produces.
            if (methodType.equals(RequestMethod.POST)) {
                //POSTのリクエスト
                con.setDoOutput(true);

                String param = getParam();
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(param);
                wr.flush();
                wr.close();
            }
            con.connect();

            // Returning here still runs the finally block, so the connection is disconnected.
            if (isResponseUrl) {
                //リダイレクトURL
                return getHttpRedirectParam(con);
            }

            //通常時
            source = getHttpSource(con);

        } catch (Exception e) {

            // Failures are only logged, and execute returns the empty string.
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return source;
    }
    /**
     * For GET this returns "?" followed by the encoded pairs, for example ?k=v& plus the timestamp
     * pair. For any other method it returns an empty string, so the URL stays bare.
     */
    private String setQueryParam() {

        // GETの場合はクエリを付け加える。
        // POSTの場合はbodyにリクエストパラメータを含みます。
        return (methodType.equals(RequestMethod.GET)) ? "?" + getParam() : "";
    }

    /**
     * HTTPの状態のセットアップ
     * @return HttpURLConnectionインスタンス
     * @throws Exception セットアップに失敗した場合
     */
    private HttpURLConnection prepare() throws Exception {
        HttpURLConnection con = null;
        // クエリパラメータの取得
        String param = setQueryParam();

        try {
            URL u = new URL(requestUrlLeftPartString + param);
            con = (HttpURLConnection) u.openConnection();
            con.setUseCaches(false);

            // リクエストタイプ
            con.setRequestMethod(methodType.getMethodName());

            // User Agent
            con.setRequestProperty("User-Agent", this.userAgent);
        } catch (Exception e) {
            // Releases the half-built connection before the exception goes back to execute.
            if (con != null) {
                con.disconnect();
            }
            throw e;
        }

        return con;
    }

    /**
     * HTTPで流れているソースを取得します。
     * @param con HTTP通信で接続経路
     * @return HTTPで流れているソース
     * @throws Exception ソースの取得に失敗した場合
     */
    private String getHttpSource(HttpURLConnection con) throws Exception {

        // Stays empty if getInputStream throws, as HttpURLConnection does for an error status.
        String source = "";
        InputStream is = null;
        // jsonレスポンスの取得
        try {
            is = con.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (;;) {
                byte[] line = new byte[1024];
                int size = is.read(line);
                // read returns at least one byte or -1 for a non-empty buffer, so this stops only
                // at the end of the stream.
                if (size <= 0) {
                    break;
                }

                // source is rebuilt from all bytes read so far, so a read error keeps the text
                // already received, and a character split between chunks is decoded whole, using
                // R.string.character_code.
                bytes.write(line, 0, size);
                source = new String(bytes.toByteArray(), App.getInstance().getString(R.string.character_code));

            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (is != null) {
                is.close();
            }
        }

        return source;
    }

    /**
     * HTTPリダイレクトURLを取得する
     * @param con HTTP通信で接続経路
     * @return リダイレクトURL
     * @throws Exception リダイレクトURLがない場合
     */
    private String getHttpRedirectParam(HttpURLConnection con) throws Exception {

        String redirectUrl = "";

        try {
            con.setInstanceFollowRedirects(false);

            // Returns null when the header is absent; execute then ends in its catch and returns
            // the empty string.
            redirectUrl = con.getHeaderField("location");

        } catch (Exception e) {
            //no Process
        }

        return redirectUrl.toString();
    }

    /*Cookieをセット*/
    public void setAddCookie() {
        isSetCookie = true;
    }

    /*Cookieを取得*/
    public String getCookie() {
        String cookieHeader = "";
        // manager is set only by execute, so calling this first fails.
        store = manager.getCookieStore();

        List<HttpCookie> cookies = store.getCookies();

        if (cookies != null) {
            // Joins the cookies as a Cookie header value, for example a=1; b=2.
            for (int i = 0; i < cookies.size(); i++) {
                HttpCookie cookie = cookies.get(i);
                if (cookieHeader.equals("")) {
                    cookieHeader = (cookie.getName() + "=" + cookie.getValue());
                } else {
                    cookieHeader += ("; " + cookie.getName() + "=" + cookie.getValue());
                }
            }
        }

        return cookieHeader;
    }

    /*リダイレクトURLのセット*/
    public void setResponseUrl() {
        isResponseUrl = true;
    }

    /**
     * タイムスタンプを付加してリクエストパラメータを組み立てる。
     * @return URLエンコードしたクエリパラメータ群。
     */
    private String getParam() {

        // URLEncodedUtils writes k1=v1&k2=v2 in list order, so the timestamp pair comes last.
        params.add(new BasicNameValuePair(App.getInstance().getString(R.string.param_timestamp),
                mJoshigeCommonIf.getTimeStamp()));
        return URLEncodedUtils.format(params, App.getInstance().getString(R.string.character_code));
    }

}
