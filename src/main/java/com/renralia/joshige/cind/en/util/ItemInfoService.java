package com.renralia.joshige.cind.en.util;

import android.os.AsyncTask;

import com.android.vending.billing.Store;
import com.renralia.joshige.cind.en.delegate.ItemInfoDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asks the store for the details of the given products off the UI thread and hands them to the
 * delegate on it, keyed by product id.
 */
public class ItemInfoService {

	private final ArrayList<String> productIds;

	public ItemInfoService(ArrayList<String> productIds) {
		this.productIds = productIds;
	}

	/**
	 * @return the store's details of productIds; throws when the store fails
	 */
	public static ItemInfo query(List<String> productIds) throws Exception {
		ItemInfo itemInfo = new ItemInfo();
		for (String detail : Store.getSkuDetails(productIds)) {
			JSONObject json = new JSONObject(detail);
			itemInfo.put(json.getString("productId"), json);
		}
		return itemInfo;
	}

	public void load(final ItemInfoDelegate delegate) {
		new AsyncTask<Void, Void, ItemInfo>() {
			@Override
			protected ItemInfo doInBackground(Void... unused) {
				try {
					return query(productIds);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(ItemInfo itemInfo) {
				if (itemInfo == null) {
					delegate.onError();
				} else {
					delegate.onLoaded(itemInfo);
				}
			}
		}.execute();
	}
}
