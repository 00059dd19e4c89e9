/*
 * Routes a webapi URI from the WebView to a BaseService subclass chosen by name: the constructor
 * parses callback and params into a WebDTO and derives the class name, then run instantiates that
 * class reflectively and runs it, with a delegate that sends the DTO back to the page when done.
 */
package com.renralia.joshige.cind.en.webapi;

import android.net.Uri;
import android.webkit.WebView;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.delegate.ServiceControllDelegate;

import java.util.Locale;

import org.json.JSONObject;

public class WebServiceController {
  private WebView webview;
  private WebDTO dto;
  private String serviceClassName = null;


  public WebServiceController(WebView webview,Uri uri) throws Exception {
    this.webview = webview;

    // パラメータ処理
    dto = createWebDto(uri);

    // クラス名を取得。weapi://item/detailsの場合はItemDetailsServiceとなる
    this.serviceClassName = toPascal(uri.getHost()) +  toPascal(uri.getPath().replace("/",""))+"Service";
  }

  public void run(){
    String className = App.getInstance().getPackageName()+".webapi."+serviceClassName;
    try {
      // A class outside BaseService throws ClassCastException, and one without a (WebDTO,
      // ServiceControllDelegate) constructor fails in getConstructor; both end in UNHANDLED_ERROR,
      // as does an exception from the service constructor.
      Class<? extends BaseService> clazz = Class.forName(className).asSubclass(BaseService.class);
      ServiceControllDelegate delegate = new ServiceControllDelegate() {
        @Override
        public void onCompleted(WebDTO dto) {
          // WebApiStatusコードとコールバック実行
          dto.call(webview);
        }
      };
      BaseService service = clazz.getConstructor(new Class[]{WebDTO.class,ServiceControllDelegate.class}).newInstance(dto,delegate);
      service.run();
    } catch (ClassNotFoundException e) {
      // クラスが存在しない
      dto.setStatus(WebApiStatus.CLASS_NOT_FOUND_ERROR);
      dto.call(this.webview);
    } catch (Exception e){
      // ハンドリングされないエラー発生時
      dto.setStatus(WebApiStatus.UNHANDLED_ERROR);
      dto.call(this.webview);
    }

  }

  private String toPascal(String s){
    return s.substring(0, 1).toUpperCase(Locale.ENGLISH)  +  s.substring(1);
  }

  private WebDTO createWebDto(Uri uri) throws Exception {
    String callback = null;
    JSONObject params;

    //callback取得
    if (uri.toString().contains("callback")) {
      callback = uri.getQueryParameter("callback");
    }

    //パラメータ取得
    if (uri.toString().contains("params")) {
      params = new JSONObject(uri.getQueryParameter("params"));
    } else {
      params = new JSONObject();
    }
    // WebDTOにコールバック名とパラメータ設定
    return new WebDTO(callback, params);

  }

}
