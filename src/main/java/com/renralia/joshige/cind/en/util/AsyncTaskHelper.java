/*
 * Sends one blocking GET or POST with the Apache HttpClient and returns either the response body
 * or the first Location header. Both methods share the same setup: automatic redirects off, no
 * Expect: 100-continue, a 5 s connect timeout, a 10 s read timeout, the given user agent, and
 * optional WebView cookies for the URL. Both clear the WebviewActivity busy flag chosen by
 * asyncTaskName once the request ends. They return null when there is nothing to return.
 */
package com.renralia.joshige.cind.en.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.WebviewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AsyncTaskHelper {

    /**
     * Supplies the resource strings that asyncTaskName is compared against.
     */
    Context mContext;
    JsgCommonHelper mJoshigeCommonIf;

    public AsyncTaskHelper(Context context) {
        this.mJoshigeCommonIf = new JsgCommonHelper(context);
        this.mContext = context;
    }

    /**
     * Redirects are not followed. Returns the body with line breaks removed when isJson, otherwise
     * the first Location header. Returns null on status 400 or more, on any failure, or when there
     * is no Location header. The flag named by asyncTaskName is cleared on every path.
     */
    public String sendGetHttpRequest(String url, String userVoltageAgentString, String asyncTaskName,
        boolean isCookie, boolean isJson) {

        final HttpGet httpGetObj = new HttpGet(url);
        // A new client is built on each call, so no cookies or pooled connections carry over
        // between requests.
        final DefaultHttpClient httpClientObj = new DefaultHttpClient();
        final HttpParams httpParamsObj = httpClientObj.getParams();
        InputStream  inputStreamObj = null;
        InputStreamReader inputStreamReaderObj = null;
        BufferedReader bufferedReaderObj = null;
        String returnValue = null;

        // リダイレクトを自動で追わない
        httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects",false);

        // Expectヘッダを送信しない
        HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

        // タイムアウト設定
        HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
        // Both values are in milliseconds: 5000 to open the connection and 10000 of silence while
        // waiting for data.
        HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);

        // User Agent 設定
        httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);

        if (isCookie) {
            // The WebView cookie string for this exact URL is sent as a single Cookie header.
            String cookieStr = CookieManager.getInstance().getCookie(url);
            httpGetObj.setHeader("Cookie", cookieStr);
        }

        // Every Throwable is caught, so the method always returns normally and always reaches the
        // stream closing below.
        try {
            // Httpリクエストの開始
            HttpResponse httpResponseObj =  httpClientObj.execute(httpGetObj);
            // サイトと通信できた
            if (httpResponseObj.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {

                // Only statuses below 400 are read, and these include 3xx replies because
                // redirects are not followed; 400 and above leave returnValue null.
                inputStreamObj =  httpResponseObj.getEntity().getContent();
                // No charset is given, so the platform default charset decodes the body.
                inputStreamReaderObj = new InputStreamReader(inputStreamObj);
                bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
                StringBuilder stringBuilderObj = new StringBuilder();
                String sLine = null;

                // 行ごとレスポンスを取得する
                while ((sLine = bufferedReaderObj.readLine()) != null) {
                    // Lines are joined with no separator, so a body of a\nb comes back as ab.
                    stringBuilderObj.append(sLine);
                }

                // jsonレスポンスの場合
                if (isJson) {
                    // レスポンスをStringにして返す
                    returnValue = stringBuilderObj.toString();
                }
                // リダイレクトの場合
                else {
                    // The body has already been read in full before the header is taken;
                    // getHeaders matches the name regardless of case.
                    Header[] sHeaders =  httpResponseObj.getHeaders("location");
                    if (sHeaders != null && sHeaders.length > 0) {
                        returnValue = sHeaders[0].getValue();
                    }
                }

            }
        } catch (Throwable e) {
            // 非同期タスク実行中フラグを解除
            if (asyncTaskName.equals(mContext.getString(R.string.jsg_async))) {
                WebviewActivity.isJoshigeAsyncTask = false;
            } else if (asyncTaskName.equals(mContext.getString(R.string.site_async))) {
                WebviewActivity.isSiteAsyncTask = false;
            }
        } finally {
            // 非同期タスク実行中フラグを解除
            if (asyncTaskName.equals(mContext.getString(R.string.jsg_async))) {
                // Any name other than the two resource strings clears no flag.
                WebviewActivity.isJoshigeAsyncTask = false;
            } else if (asyncTaskName.equals(mContext.getString(R.string.site_async))) {
                WebviewActivity.isSiteAsyncTask = false;
            }
        }

        try {
            if (bufferedReaderObj != null) {
                // Runs after the flags are cleared; a failed close is ignored and leaves the
                // result unchanged.
                bufferedReaderObj.close();
            }
            if (inputStreamObj != null) {
                inputStreamObj.close();
            }
            if (inputStreamReaderObj != null) {
                inputStreamReaderObj.close();
            }
        } catch (IOException e) {
            // データクローズ失敗
        }

        return returnValue;
    }

    /**
     * Follows the same flow and return rules as sendGetHttpRequest, but sends params as a UTF-8
     * form body and ends each body line with \r\n.
     */
    public String sendPostHttpRequest(String url, String userVoltageAgentString, String asyncTaskName,
                                      boolean isCookie, boolean isJson, ArrayList<NameValuePair> params) {

        final HttpPost httpPostObj = new HttpPost(url);
        final DefaultHttpClient httpClientObj = new DefaultHttpClient();
        final HttpParams httpParamsObj = httpClientObj.getParams();
        InputStream inputStreamObj = null;
        InputStreamReader inputStreamReaderObj = null;
        BufferedReader bufferedReaderObj = null;
        String returnValue = null;

        // With redirects off, a 3xx status keeps its Location header for the caller.
        httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects",false);

        // Expectヘッダを送信しない
        HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

        // タイムアウト設定
        HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
        HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);

        // User Agent 設定
        httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);

        if (isCookie) {
            String cookieStr = CookieManager.getInstance().getCookie(url);
            httpPostObj.setHeader("Cookie", cookieStr);
        }

        try {
            // Pairs are form-encoded in list order, as k1=v1&k2=v2, with a form content type.
            httpPostObj.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If the encoding is refused, the request goes out with no body.
            e.printStackTrace();
        }

        // Only Exception is caught here. An Error still runs the finally block and then leaves the
        // method without reaching the stream closing below.
        try {
            // Httpリクエストの開始
            HttpResponse httpResponseObj =  httpClientObj.execute(httpPostObj);
            // サイトと通信できた?
            if (httpResponseObj.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
                // データ待ち
                inputStreamObj =  httpResponseObj.getEntity().getContent();
                inputStreamReaderObj = new InputStreamReader(inputStreamObj);
                bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
                StringBuilder stringBuilderObj = new StringBuilder();
                String sLine = null;

                // 行ごとレスポンスを取得する
                while ((sLine = bufferedReaderObj.readLine()) != null) {
                    // Each line gets \r\n appended, so a\nb becomes a\r\nb\r\n, trailing break
                    // included.
                    stringBuilderObj.append(sLine + "\r\n");
                }

                // jsonレスポンスの場合
                if (isJson) {
                    // レスポンスをStringにして返す
                    returnValue = stringBuilderObj.toString();
                }
                // リダイレクトの場合
                else {
                    Header[] sHeaders =  httpResponseObj.getHeaders("location");
                    if (sHeaders != null && sHeaders.length > 0) {
                        returnValue = sHeaders[0].getValue();
                    }
                }
            }

        } catch (Exception e) {
            // 非同期タスク実行中フラグを解除
            if (asyncTaskName.equals(mContext.getString(R.string.jsg_async))) {
                WebviewActivity.isJoshigeAsyncTask = false;
            } else if (asyncTaskName.equals(mContext.getString(R.string.site_async))) {
                WebviewActivity.isSiteAsyncTask = false;
            }
        } finally {
            // 非同期タスク実行中フラグを解除
            if (asyncTaskName.equals(mContext.getString(R.string.jsg_async))) {
                WebviewActivity.isJoshigeAsyncTask = false;
            } else if (asyncTaskName.equals(mContext.getString(R.string.site_async))) {
                WebviewActivity.isSiteAsyncTask = false;
            }
        }
        // Closing the BufferedReader also closes the reader and stream beneath it; a failed close
        // is ignored.
        try {
            if (bufferedReaderObj != null) {
                bufferedReaderObj.close();
            }
            if (inputStreamObj != null) {
                inputStreamObj.close();
            }
            if (inputStreamReaderObj != null) {
                inputStreamReaderObj.close();
            }
        } catch (IOException e) {
            // データクローズ失敗
        }

        return returnValue;
    }

}
