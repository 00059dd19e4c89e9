/*
 * Looks up price details for a list of product ids and returns them to the web page. The
 * constructor reads the ids from the request params before run is called, run hands them to
 * ItemInfoService, and its delegate either adds the converted results and completes or reports
 * UNHANDLED_ERROR.
 */
package com.renralia.joshige.cind.en.webapi;

import com.renralia.joshige.cind.en.delegate.ItemInfoDelegate;
import com.renralia.joshige.cind.en.delegate.ServiceControllDelegate;
import com.renralia.joshige.cind.en.util.ItemInfo;
import com.renralia.joshige.cind.en.util.ItemInfoService;

import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductItemLoadDetailsService extends BaseService {

  ArrayList<String> requestItemList = new ArrayList<String>();

  public ProductItemLoadDetailsService(WebDTO dto, ServiceControllDelegate serviceControllDelegate) throws Exception {
    super(dto, serviceControllDelegate);
    // A missing or non-array itemList makes this throw, so the reflective construction in the
    // controller fails and the page gets UNHANDLED_ERROR.
    setItemList(dto);
  }

  @Override
  public void run() {

    try {
      ItemInfoService service = new ItemInfoService(requestItemList);
      service.load(new ItemInfoDelegate() {
        @Override
        public void onLoaded(ItemInfo itemInfo) {
          try {
            addParams(getAllItemInfo(itemInfo));
            onCompleted();
          }catch (Exception e){
            // Qualified because the delegate's own no-argument onError hides the base method of
            // that name inside this anonymous class.
            ProductItemLoadDetailsService.this.onError(WebApiStatus.UNHANDLED_ERROR);
          }
        }
        @Override
        public void onError() {
          ProductItemLoadDetailsService.this.onError(WebApiStatus.UNHANDLED_ERROR);
        }
      });
    } catch (Exception e) {
      onError(WebApiStatus.UNHANDLED_ERROR);
    }
  }

  private void setItemList(WebDTO dto) throws Exception {
    JSONArray jsonArray = new JSONArray(dto.getParams().getString("itemList"));
    for (int i = 0; i < jsonArray.length(); i++) {
      requestItemList.add(jsonArray.getString(i));
    }
  }

  /**
   * Each key becomes an object such as {"productId":"a","price":"p"}, and the whole array is added
   * as one callback param.
   */
  private JSONArray getAllItemInfo(ItemInfo itemInfo) throws Exception {
    JSONArray object = new JSONArray();
    Enumeration<String> keys = itemInfo.keys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      String price = itemInfo.get(key).getString("price");
      JSONObject jsObject = new JSONObject();
      jsObject.put("productId",key);
      jsObject.put("price",price);
      object.put(jsObject);
    }

    return object;
  }

}
