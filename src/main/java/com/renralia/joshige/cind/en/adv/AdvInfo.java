/*
 * Holds the price and currency code for an Adjust revenue report. The two-argument constructor
 * asks ItemInfo first. It falls back to a price table in app resources, with the currency fixed to
 * JPY. The no-argument constructor leaves price 0 and an empty code, which ReportAdjust treats as
 * no revenue.
 */
package com.renralia.joshige.cind.en.adv;

import com.renralia.joshige.cind.en.util.ItemInfo;
import com.renralia.joshige.cind.en.util.ResGetter;

/**
 * 課金情報を保持する
 *
 */
public class AdvInfo {
    private int price = 0;
    private String currencyCode = "";
	
	public AdvInfo(String productId, ItemInfo itemInfo) throws Exception{
		
		price = itemInfo.getItemPrice(productId);
		currencyCode = itemInfo.getPriceCurrencyCode(productId);
		
		// Either a zero price or an empty currency triggers the fallback; if the product is not in
		// the resource table, the price stays 0.
		if(price == 0 || currencyCode.equals("")) {
			price = getAppItemData(productId);
			currencyCode = "JPY";
		}
	}

    public AdvInfo() {
        super();
    }

    public int getPrice(){
    	return this.price;
    }
    
    public String getCurrencyCode(){
    	return this.currencyCode;
    }
    
    /**
     * アプリ側で保持している商品情報の取得
     * @param productId
     * @return 商品情報・価額
     */
    public int getAppItemData(String productId){
    	int result = 0;
    	int productQuantity = ResGetter.getInteger("product_quantity");
    	for (int i = 1; i <= productQuantity; i++) {
    		// Example: with product_quantity 3 and the ID equal to product_id_2, the loop stops at
    		// i = 2 and reads product_price_2; when no slot matches, 0 is returned.
    		if (productId.equals(ResGetter.getStr("product_id_"+ String.valueOf(i)))) {
    			result = getItemPrice(i);
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * 商品価額の取得
     * @param productNum
     * @return 商品価額
     */
    private int getItemPrice(int productNum){
    	return ResGetter.getInteger("product_price_" + String.valueOf(productNum));
    }
}
