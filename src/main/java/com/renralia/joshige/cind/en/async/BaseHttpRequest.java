/*
 * Builds and runs one blocking HTTP request with HttpURLConnection. The constructor resolves the
 * full URL and keeps only its scheme, host, port and path as the request base. It also copies the
 * URL's query parameters into the parameter list. addParams, setAddCookie and setResponseUrl then
 * shape the request before execute. execute appends a timestamp and encodes the parameters,
 * sending them in the query string for GET or in the body for POST, with WebView cookies when
 * asked. It returns the decoded response body or the final URL after redirects, and an empty
 * string on failure.
 */
package com.renralia.joshige.cind.en.async;

import android.net.Uri;
import android.webkit.CookieManager;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP Request 実行クラス
 * 
 */
public class BaseHttpRequest {

	/** ユーザーエージェント */
	private final String userAgent;

	/** HTTP リクエストタイプ */
	private RequestMethod methodType;

	/** リクエスト先URL */
	private String requestUrlLeftPartString;

	/** Cookieを維持するかどうか */
	private boolean isSetCookie = false;

	/** リダイレクト後のURLを取得する */
	private boolean isResponseUrl = false;

	/** パラメータ */
	private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

	/**
	 * コンストラクタ
	 * 
	 * @param methodType
	 *            HTTP リクエストタイプ
	 * @param urlType
	 *            HTTP リクエストURLタイプ
	 * @param pathKey
	 *            HTTP リクエストURL Path
	 */
	public BaseHttpRequest(final RequestMethod methodType,
			final HttpRequestUrlType urlType, final String pathKey) {

		// The user agent is read once here and reused by every execute of this object.
		final JsgCommonHelper mJsgCommon = new JsgCommonHelper(App.getInstance());
		this.userAgent = mJsgCommon.getUserAgent();
		this.methodType = methodType;

		// リクエストURLの生成
		final String requestUrlString = HttpRequestUrlType.getUrl(urlType, pathKey);

		// リクエストURLのLeftPartを取得
		this.requestUrlLeftPartString = getLeftPart(requestUrlString);

		// デフォルトパラメータの設定
		this.setDefaultParameter(requestUrlString);
	}

	/**
	 * パラメータの追加
	 * 
	 * @param key
	 *            パラメータキー
	 * @param value
	 *            パラメータ値
	 */
	public void addParams(String key, String value) {
		this.params.add(new BasicNameValuePair(key, value));
	}

	/**
	 * デフォルトパラメータの設定
	 * 
	 * @param requestUrlString
	 *            リクエストURL
	 */
	private void setDefaultParameter(String requestUrlString) {
		// Query parameters of the constructor URL come before any pair added later; a repeated key
		// keeps only its first value, because getQueryParameter returns the first one.
		final Uri uri = Uri.parse(requestUrlString);
		Set<String> set = uri.getQueryParameterNames();
		for (String key : set) {
			String value = uri.getQueryParameter(key);
			addParams(key, value);
		}
	}

	/**
	 * リクエストURLのLeftPartの取得
	 * 
	 * @param requestUrlString
	 *            リクエストURL
	 * @return LeftPart
	 */
	private String getLeftPart(String requestUrlString) {
		String leftPart;
		try {
			final Uri u = Uri.parse(requestUrlString);
			// The URL is rebuilt from scheme, host, port and path only. If that fails, the full
			// string is used as it is.
			leftPart = new URL(u.getScheme(), u.getHost(), u.getPort(), u.getPath()).toString();
		} catch (Exception ex) {
			leftPart = Uri.parse(requestUrlString).toString();
		}
		return leftPart;
	}

	/**
	 * リクエストの実行
	 * 
	 * @return 実行結果
	 */
	public String execute() {

		HttpURLConnection cn = null;
		String result = "";
		try {
			cn = prepare();
			if (this.isSetCookie) {
				// Cookieを維持するためCookieManagerクラスから情報の取得
				final String str = CookieManager.getInstance().getCookie(
						this.requestUrlLeftPartString);
				// Cookies come from the WebView CookieManager for the base URL, so the request
				// uses the same cookie store as pages loaded there.
				cn.setRequestProperty("Cookie", str);
			}
			if (this.methodType.equals(RequestMethod.POST)) {
				// Output must be enabled before getOutputStream; the body holds only URL-encoded
				// ASCII, so PrintWriter's default charset does not alter it.
				cn.setDoOutput(true);
				final String param = getParam();
				final PrintWriter out = new PrintWriter(cn.getOutputStream());
				out.print(param);
				out.close();
			}
			// For POST, getOutputStream has already opened the connection, so connect adds
			// nothing; for GET, this starts the request.
			cn.connect();
			if (this.isResponseUrl) {
				result = getHttpRedirectParam(cn);
			} else {
				result = getHttpSource(cn);
			}
		} catch (Exception ex) {
			// Errors from any step are logged and the result stays "", so a failure returns the
			// empty string.
			ex.printStackTrace();
		} finally {
			if (cn != null) {
				// Once a connection object exists, it is released on every path.
				cn.disconnect();
			}
		}
		return result;
	}

	/**
	 * クエリパラメータの設定
	 * 
	 * @return String クエリパラメータ
	 */
	private String setQueryParam() {
		String result = "";
		if (this.methodType.equals(RequestMethod.GET)) {
			// getParam runs once per execute: here for GET, or in execute for the POST body, in
			// which case this returns "".
			result = "?" + getParam();
		}
		return result;
	}

	/**
	 * HTTP リクエスト準備
	 * 
	 * @return HttpURLConnection HTTP URLコネクション
	 * @throws Exception
	 */
	private HttpURLConnection prepare() throws Exception {

		HttpURLConnection cn = null;

		final String param = setQueryParam();

		try {

			final URL url = new URL(this.requestUrlLeftPartString + param);

			cn = (HttpURLConnection) url.openConnection();
			// Caching is off, so each call goes to the server.
			cn.setUseCaches(false);
			cn.setRequestMethod(this.methodType.getMethodName());
			cn.setRequestProperty("User-Agent", this.userAgent);

			return cn;

		} catch (Exception ex) {
			// Any connection object already created is released before the exception is rethrown
			// to execute.
			if (cn != null) {
				cn.disconnect();
			}
			throw ex;
		}
	}

	/**
	 * HTTPレスポンス取得
	 * 
	 * @param cn
	 *            HTTP URLコネクション
	 * @return String レスポンス情報
	 * @throws Exception
	 */
	private String getHttpSource(HttpURLConnection cn) throws Exception {

		String result = "";

		InputStream is = null;

		try {

			is = cn.getInputStream();
			// 読み込んだバイト列をまとめてから文字列に変換する
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int size = 0;
			byte[] data = new byte[1024];
			while ((size = is.read(data)) > 0) {
				bytes.write(data, 0, size);
			}
			// The whole byte array is decoded at once, in the character_code charset, so
			// multi-byte characters split across two 1024-byte chunks stay intact.
			result = new String(bytes.toByteArray(), App.getInstance()
					.getString(R.string.character_code));

		} catch (Exception ex) {
			// Read errors are logged and return "" instead of propagating; only close in the
			// finally block can still throw.
			ex.printStackTrace();
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return result;
	}

	/**
	 * HTTP リダイレクトURLの取得
	 * 
	 * @param cn
	 *            HTTP URLコネクション
	 * @return String リダイレクトURL
	 * @throws Exception
	 */
	private String getHttpRedirectParam(HttpURLConnection cn) throws Exception {
		// Reading the headers forces the response, so getURL then reports the URL reached after
		// any redirects the connection followed.
		cn.getHeaderFields();
		return cn.getURL().toString();
	}

	/**
	 * パラメータ<code>isSetCookie</code>の設定
	 */
	public void setAddCookie() {
		// Once set, the flag stays on, and cookies are sent on every later execute of this object.
		this.isSetCookie = true;
	}

	/**
	 * パラメータ<code>isResponseUrl</code>の設定
	 */
	public void setResponseUrl() {
		// Once set, execute returns the final URL instead of the response body.
		this.isResponseUrl = true;
	}

	/**
	 * パラメータ<code>params</code>の設定
	 * 
	 * @return String パラメータ
	 */
	private String getParam() {
		final JsgCommonHelper mJsgCommon = new JsgCommonHelper(App.getInstance());
		// The timestamp pair is appended to the list before encoding, so it comes after all pairs
		// added so far.
		this.params.add(new BasicNameValuePair(App.getInstance().getString(
				R.string.param_timestamp), mJsgCommon.getTimeStamp()));
		// URLEncodedUtils joins the pairs as key=value with "&" and form-encodes them in the
		// character_code charset; for example, a="x y" becomes "a=x+y".
		String paramtext = URLEncodedUtils.format(this.params, App
				.getInstance().getString(R.string.character_code));
		return paramtext;
	}
}
