/*
 * Carries one web API request: the page's callback name and JSON params in, a status and
 * accumulated callback params out; call renders them into a javascript: URL evaluated in the
 * WebView.
 */
package com.renralia.joshige.cind.en.webapi;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDTO {
  private WebApiStatus status = WebApiStatus.SUCCESS;
  private JSONArray callbackParams = new JSONArray();
  private JSONObject params = new JSONObject();
  private final String callback;

  public WebDTO(String callback, JSONObject params) {
    this.callback = callback;
    this.params = params;
  }

  /**
   * WebViewからJavascriptを呼び出し
   * @param webview
   */
  public void call(WebView webview) {
    // With no callback name nothing is sent to the page, even when the status is an error.
    if (callback == null || callback.isEmpty()) {
      return;
    }

    // コールバック名はエスケープ済みの文字列リテラルとして渡す
    webview.loadUrl("javascript:NativeApi.call(" + status.getStatusCode() + "," + JSONObject.quote(callback) + "," + callbackParams + ");");
  }

  /**
   * コールバックのパラメータ追加
   * @param obj
   */
  public void addParamas(Object obj) {
    callbackParams.put(obj);
  }

  public void setStatus(WebApiStatus status) {
    this.status = status;
  }

  public JSONObject getParams(){
    return this.params;
  }

  /**
   * エラー返却
   * @param status
   */
  public static void sendError(WebView webview, WebApiStatus status) {
    JSONArray callbackParams = new JSONArray();
    // Unlike call, this needs no instance and always sends an empty callback name with an empty
    // param array.
    webview.loadUrl("javascript:NativeApi.call(" + status.getStatusCode() + ",'',"+callbackParams+");");
  }
}
