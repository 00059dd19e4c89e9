/*
 * Builds and sends Adjust SDK events. trackEvent takes an event token and an AdvInfo, attaches
 * revenue only when both price and currency are set, and passes the event to Adjust. purchace
 * finds the product's slot in the resource table and sends the token stored for that slot. Every
 * event carries callback parameters for the terminal key joined with the VLink unique ID, the
 * platform, contents and SNS IDs, and the token itself.
 */
package com.renralia.joshige.cind.en.adv;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.util.ItemInfo;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;
import com.renralia.joshige.cind.en.util.ResGetter;

/**
 * Adjust社へレポートする
 *
 */
public class ReportAdjust {
	
	private static String currencyCode = "";
	
	/**
	 * Adjust社にレポートする
	 * @param actionCode アクションコード
	 * @param advInfo　課金情報
	 */
	public static void trackEvent(String actionCode, AdvInfo advInfo) {

		double price = advInfo.getPrice();
		currencyCode = advInfo.getCurrencyCode();

		AdjustEvent event = getAdjustEvent(actionCode);

		// A price of 0 or below, or an empty currency code, sends the event without revenue.
		if (price > 0.0 && !currencyCode.equals("")) {
			event.setRevenue(price, currencyCode);
		}

		Adjust.trackEvent(event);
	}
	
	/**
	 * 購入した商品IDから商品購買情報を生成する
	 * @param productId 商品ID
	 * @param itemInfo 商品情報
	 * 
	 */
	public static void purchace(String productId, ItemInfo itemInfo) throws Exception {
		// Any exception from the AdvInfo constructor propagates to the caller before any event is
		// sent.
		AdvInfo advInfo = new AdvInfo(productId, itemInfo);
		/* Adjust */
    	int productQuantity = ResGetter.getInteger("product_quantity");
    	// Only the first matching slot is used; if no slot matches the product ID, no event is
    	// sent.
    	for (int i = 1; i <= productQuantity; i++) {
    		if (productId.equals(ResGetter.getStr("product_id_"+ String.valueOf(i)))) {
    			String actionCode = ResGetter.getStr("adjust_token"+ String.valueOf(i));
    			trackEvent(actionCode, advInfo);
    			break;
    		}
    	}
	}
	
	/**
	 * Adjustイベント情報の取得
	 * @return adjustEvent Adjustイベント情報
	 */
	private static AdjustEvent getAdjustEvent(String actionCode){
		
		JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
		// The app start data is loaded on every event, before the getters below read the terminal
		// key and SNS ID.
		mJoshigeCommonIf.loadAppStartData();
		String terminalKey = mJoshigeCommonIf.getTerminalKey();
		
		AdjustEvent adjustEvent = new AdjustEvent(actionCode);
		// The two parts are joined with two commas; for example, key "T1" and unique ID "U9" give
		// "T1,,U9".
		adjustEvent.addCallbackParameter("VID", terminalKey + ",," + VLinkHelper.getUniqueID());
		adjustEvent.addCallbackParameter("platform_id",App.getInstance().getString(R.string.plat_form_id));
		adjustEvent.addCallbackParameter("contents_id",App.getInstance().getString(R.string.contents_id));
		adjustEvent.addCallbackParameter("sns_id",mJoshigeCommonIf.getAppSnsId());
		adjustEvent.addCallbackParameter("token",actionCode);
		
		return adjustEvent;
		
	}
}
