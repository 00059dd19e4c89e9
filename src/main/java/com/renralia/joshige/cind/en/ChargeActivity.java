package com.renralia.joshige.cind.en;

import android.os.Bundle;

import com.android.vending.billing.Store;
import com.renralia.joshige.cind.en.adv.AdvHelper;
import com.renralia.joshige.cind.en.util.ItemInfoService;
import com.renralia.joshige.cind.en.util.JsgChargeHelper;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Runs the store's part of a purchase for the game view: buys the product (action 1), fetches
 * the owned purchase again when its signature is missing (action 2) or consumes it (action 4),
 * records the outcome in the charge state, and goes back.
 */
public class ChargeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mJoshigeChargeIf.loadData();
		mJoshigeChargeIf.loadResponseData();
		switch (mJoshigeChargeIf.getAction()) {
		case JsgChargeHelper.ACTION_BUY:
			buy();
			break;
		case JsgChargeHelper.ACTION_PLATFORM:
			fetchOwnedPurchase();
			break;
		case JsgChargeHelper.ACTION_CONSUME:
			consume();
			break;
		default:
			break;
		}
		setResult(RESULT_OK);
		finish();
	}

	private void buy() {
		String productId = mJoshigeChargeIf.getProductId();
		Store.Purchase purchase;
		try {
			purchase = Store.purchase(getPackageName(), productId);
		} catch (Exception e) {
			purchase = null;
		}
		int responseCode = purchase == null ? Store.RESULT_ERROR : purchase.responseCode;
		if (responseCode == Store.RESULT_OK) {
			mJoshigeChargeIf.setResponseData(responseCode, purchase.purchaseData, purchase.signature);
			mJoshigeChargeIf.saveResponseData();
			mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_PLATFORM);
			mJoshigeChargeIf.saveData();
			WebviewActivity.retryProcess = false;
			if (getString(R.string.advertisement_flag).equals("0")) {
				try {
					new AdvHelper(productId, ItemInfoService.query(Collections.singletonList(productId))).registerPurchace();
				} catch (Exception e) {
					// the report is left out when the store's details can't be read
				}
			}
		} else {
			mJoshigeChargeIf.setResponseData(responseCode, "", "");
			mJoshigeChargeIf.saveResponseData();
			// A cancel is told with a toast when the game view comes back; other store errors
			// with the billing error dialog on the site's page.
			if (responseCode == Store.RESULT_USER_CANCELED) {
				WebviewActivity.chargeErrorMessage = "The purchase was cancelled.";
			}
			WebviewActivity.chargeErrorReponseCode = responseCode;
			mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_FINISH);
			mJoshigeChargeIf.saveData();
		}
	}

	private void fetchOwnedPurchase() {
		try {
			String purchaseData = Store.getOwnedPurchase(mJoshigeChargeIf.getProductId());
			if (purchaseData != null) {
				mJoshigeChargeIf.setResponseData(Store.RESULT_OK, purchaseData, Store.sign(purchaseData));
				mJoshigeChargeIf.saveResponseData();
			}
		} catch (Exception e) {
			// the flow asks again
		}
	}

	private void consume() {
		try {
			String token = new JSONObject(mJoshigeChargeIf.getPurchaseData()).getString("purchaseToken");
			Store.consume(token);
		} catch (Exception e) {
			// nothing owned to consume: the purchase is finished all the same
		}
		WebviewActivity.retryMessage = true;
		mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_FINISH);
		mJoshigeChargeIf.saveData();
	}
}
