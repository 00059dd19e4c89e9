/*
 * Registers the device's locale context with the site: run builds a GET request to the
 * register_location path on the SITE URL type, attaches device time, locale and country code as
 * query parameters named by string resources, marks it to carry cookies, and executes it on a
 * request task.
 */
package com.renralia.joshige.cind.en.webapi;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.async.BaseHttpRequest;
import com.renralia.joshige.cind.en.async.BaseHttpRequestTask;
import com.renralia.joshige.cind.en.async.HttpRequestUrlType;
import com.renralia.joshige.cind.en.async.RequestMethod;
import com.renralia.joshige.cind.en.delegate.ServiceControllDelegate;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;

public class LocationRegisterService extends BaseService {

  public LocationRegisterService(WebDTO dto, ServiceControllDelegate serviceControllDelegate) throws Exception {
    super(dto, serviceControllDelegate);
  }

  @Override
  public void run() {
    // 共通処理をラップしているクラスのインスタンス
    final JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper( App.getInstance() );

    // サーバーリクエストの実行
    BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.SITE, App.getInstance().getString(R.string.register_location));
    // 端末時刻
    request.addParams(App.getInstance().getString(R.string.site_param_device_time), mJoshigeCommonIf.getDeviceTime());
    // ロケール
    request.addParams(App.getInstance().getString(R.string.site_param_locale), mJoshigeCommonIf.getLocale());
    // 国コード
    request.addParams(App.getInstance().getString(R.string.site_param_country_code), mJoshigeCommonIf.getCountry());
    // クッキー追加
    request.setAddCookie();

    // The anonymous subclass has an empty body, so the task's own response handling is used
    // unchanged; the request is the single execute argument.
    BaseHttpRequestTask task = new BaseHttpRequestTask() {
    };
    task.execute(request);
  }
}
