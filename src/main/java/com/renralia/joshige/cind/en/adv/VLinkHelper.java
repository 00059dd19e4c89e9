/*
 * Static wrappers around VLinkManager that pass it the current activity from App. accessVLinkAPI
 * loads the app start data and calls the API only when a non-empty SNS ID is stored, passing
 * platform and contents IDs from resources. getUniqueID and getVLinkAccd return VLinkManager's
 * stored values. deleteVLinkData removes both the access result and the Accd value.
 */
package com.renralia.joshige.cind.en.adv;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;
import com.renralia.vlink.sdk.VLinkManager;

/**
 * VLinkと連携する
 * 
 */
public class VLinkHelper {

	/**
	 * VLink APIにアクセスする
	 */
	public static void accessVLinkAPI() {

		JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
		jsgCommonHelper.loadAppStartData();

		// SNS IDがある場合にVLinkにアクセスする
		String appSnsId = jsgCommonHelper.getAppSnsId();

		// An empty SNS ID skips the call entirely.
		if (appSnsId.length() > 0) {

			VLinkManager.accessVLinkAPI(App.getActivity(), App.getInstance()
					.getString(R.string.plat_form_id), App.getInstance()
					.getString(R.string.contents_id), jsgCommonHelper
					.getAppSnsId());

		}
	}

	/**
	 * VLinkユニークIDの取得
	 * 
	 */
	public static String getUniqueID() {
		return VLinkManager.getUniqueID(App.getActivity());
	}

	/**
	 * VLinkアカウント可取得
	 * 
	 */
	public static String getVLinkAccd() {
		return VLinkManager.getVLinkAccd(App.getActivity());
	}

	/**
	 * VLink情報の削除処理
	 * 
	 */
	public static void deleteVLinkData() {
		//VLinkアカウント可削除
		VLinkManager.deleteAccessVLinkAPIResult(App.getActivity());
		//VLinkアカウント可IDの削除
		VLinkManager.deleteVLinkAccd(App.getActivity());
	}
}
