/*
 * Maps product ids to their JSON detail objects and reads price fields from them; each getter
 * walks the keys looking for an exact id match.
 */
package com.renralia.joshige.cind.en.util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class ItemInfo extends Hashtable<String, JSONObject> {

    //価格 
    public int getItemPrice(String productID) throws Exception {
        String tmpPrice;
        int price = 0;
        Enumeration<String> keys = keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (key.equals(productID)) {
                JSONObject item = get(key);
                // getString throws when the field is missing, and the exception leaves the method
                // through its throws clause.
                tmpPrice = item.getString("price_amount_micros");
                // Micros are divided by 1000000 with integer division, so 2500000 gives 2; an id
                // that is not present returns 0.
                price = (int)(Long.parseLong(tmpPrice) / 1000000);
                break;
            }
        }
        return price;
    }

    //通貨コード
    public String getPriceCurrencyCode(String productID) throws Exception {
        // Stays an empty string when the id is not present.
        String code = "";
        Enumeration<String> keys = keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (key.equals(productID)) {
                JSONObject item = get(key);
                code = item.getString("price_currency_code");
                break;
            }
        }
        return code;
    }
}
