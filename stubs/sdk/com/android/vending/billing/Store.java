/*
 * Stand-in for the app store's in-app billing service, which can't be had here. Product details
 * come from the catalogue file store-catalogue.txt beside this folder (on the class path); a
 * purchase asks the buyer, and the buyer here never pays, so every purchase ends as cancelled.
 * Only test code sets another buyer. A paid item stays owned until it is consumed.
 */
package com.android.vending.billing;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Store {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Decides whether the person at the store's payment sheet pays. */
    public interface Buyer {
        boolean pays(String productId);
    }

    /** The buyer who always cancels. */
    public static final Buyer CANCELLING_BUYER = new Buyer() {
        @Override
        public boolean pays(String productId) {
            return false;
        }
    };

    public static Buyer buyer = CANCELLING_BUYER;

    /** purchase token -> purchase data of the items bought and not yet consumed */
    private static final Map<String, String> owned = new HashMap<String, String>();

    /** The store's answer to a purchase. */
    public static class Purchase {
        public final int responseCode;
        public final String purchaseData;
        public final String signature;

        Purchase(int responseCode, String purchaseData, String signature) {
            this.responseCode = responseCode;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    private static Map<String, String[]> catalogue() throws Exception {
        Map<String, String[]> products = new HashMap<String, String[]>();
        InputStream stream = Store.class.getResourceAsStream("/store-catalogue.txt");
        if (stream == null) {
            throw new IllegalStateException("store catalogue missing");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals < 0) {
                continue;
            }
            products.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim().split("\\s+"));
        }
        reader.close();
        return products;
    }

    /**
     * @return one JSON object a known product: productId, price (formatted), price_amount_micros,
     *         price_currency_code; unknown ids are left out
     */
    public static List<String> getSkuDetails(List<String> productIds) throws Exception {
        Map<String, String[]> products = catalogue();
        List<String> details = new ArrayList<String>();
        for (String productId : productIds) {
            String[] price = products.get(productId);
            if (price == null) {
                continue;
            }
            Currency currency = Currency.getInstance(price[0]);
            BigDecimal amount = new BigDecimal(price[1]);
            JSONObject json = new JSONObject();
            json.put("productId", productId);
            json.put("price", currency.getSymbol(Locale.US) + amount.toPlainString());
            json.put("price_amount_micros", String.valueOf(amount.movePointRight(6).longValueExact()));
            json.put("price_currency_code", currency.getCurrencyCode());
            details.add(json.toString());
        }
        return details;
    }

    public static synchronized Purchase purchase(String packageName, String productId) throws Exception {
        if (!catalogue().containsKey(productId)) {
            return new Purchase(RESULT_ITEM_UNAVAILABLE, "", "");
        }
        for (String data : owned.values()) {
            if (new JSONObject(data).getString("productId").equals(productId)) {
                return new Purchase(RESULT_ITEM_ALREADY_OWNED, "", "");
            }
        }
        if (!buyer.pays(productId)) {
            return new Purchase(RESULT_USER_CANCELED, "", "");
        }
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        data.put("orderId", "ORDER." + token.substring(0, 8));
        data.put("packageName", packageName);
        data.put("productId", productId);
        data.put("purchaseTime", System.currentTimeMillis());
        data.put("purchaseToken", token);
        owned.put(token, data.toString());
        return new Purchase(RESULT_OK, data.toString(), sign(data.toString()));
    }

    /** @return the purchase data of the owned, unconsumed item, or null */
    public static synchronized String getOwnedPurchase(String productId) throws Exception {
        for (String data : owned.values()) {
            if (new JSONObject(data).getString("productId").equals(productId)) {
                return data;
            }
        }
        return null;
    }

    public static String sign(String purchaseData) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes("UTF-8"));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    public static synchronized int consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
