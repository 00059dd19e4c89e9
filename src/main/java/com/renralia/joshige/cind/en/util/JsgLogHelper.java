/*
 * Keeps the platform's log flag and SNS id, and the product and charge ids of the last charge
 * request, in the joshigelog preferences, then turns them into a problem report. saveJoshigeLog
 * and saveChargeRequestData only write. ProblemReport reads whatever they last saved, with empty
 * strings for keys never written. The post runs on an AsyncTask through AsyncTaskHelper, and
 * nothing waits for its answer.
 */
package com.renralia.joshige.cind.en.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.renralia.joshige.cind.en.R;

/**
 * Keeps the platform's log flag from the app start notice and the last charge request, and sends
 * the problem report when the flag asks for one.
 */
public class JsgLogHelper {

	private static final String PROBLEM_REPORT_URL = "/api/problem_report";
	private static final String LOG_FLAG_SEND = "1";

	private static final String PREFERENCE_KEY_SNS_ID = "SnsId";
	private static final String PREFERENCE_KEY_LOG_FLAG = "LogFlag";
	private static final String PREFERENCE_KEY_PRODUCT_ID = "ProductId";
	private static final String PREFERENCE_KEY_CHARGE_INFO_ID = "ChargeInfoId";

	private Context mContext;
	private String mJsgPfUrl;
	private String mAppId;

	public JsgLogHelper(Context context, String jsgPfUrl, String appId, String advertisementFlag, String advertisementType) {
		mContext = context;
		mJsgPfUrl = jsgPfUrl;
		mAppId = appId;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(mContext.getString(R.string.preference_name_joshigelog), Context.MODE_PRIVATE);
	}

	/**
	 * A null id or flag is stored as an empty string, which ProblemReport treats as "send
	 * nothing".
	 */
	public void saveJoshigeLog(String snsId, String logFlag) {
		getPreferences().edit()
				.putString(PREFERENCE_KEY_SNS_ID, snsId == null ? "" : snsId)
				.putString(PREFERENCE_KEY_LOG_FLAG, logFlag == null ? "" : logFlag)
				.commit();
	}

	public void saveChargeRequestData(String productId, String uChargeInfoId) {
		getPreferences().edit()
				.putString(PREFERENCE_KEY_PRODUCT_ID, productId)
				.putString(PREFERENCE_KEY_CHARGE_INFO_ID, uChargeInfoId)
				.commit();
	}

	/**
	 * Sends the report off the UI thread when the saved log flag is "1"; the flag is cleared
	 * first, so one request from the platform sends one report.
	 */
	public void ProblemReport() {
		final SharedPreferences preferences = getPreferences();
		// Only the exact string "1" sends a report; an empty or missing flag returns here.
		if (!LOG_FLAG_SEND.equals(preferences.getString(PREFERENCE_KEY_LOG_FLAG, ""))) {
			return;
		}
		// The flag is cleared whatever the post's result, so a failed upload is not sent again
		// until a new app start notice saves "1" once more.
		preferences.edit().putString(PREFERENCE_KEY_LOG_FLAG, "").commit();

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sns_id", preferences.getString(PREFERENCE_KEY_SNS_ID, "")));
		params.add(new BasicNameValuePair("app_id", mAppId));
		params.add(new BasicNameValuePair("device", Build.MANUFACTURER + " " + Build.MODEL));
		params.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("product_id", preferences.getString(PREFERENCE_KEY_PRODUCT_ID, "")));
		params.add(new BasicNameValuePair("u_charge_info_id", preferences.getString(PREFERENCE_KEY_CHARGE_INFO_ID, "")));

		// The helpers are built on the calling thread and captured by the task, which only makes
		// the request.
		final JsgCommonHelper commonHelper = new JsgCommonHelper(mContext);
		final AsyncTaskHelper asyncTaskHelper = new AsyncTaskHelper(mContext);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				// The URL is the platform base plus the report path, and the request's result is
				// dropped.
				asyncTaskHelper.sendPostHttpRequest(mJsgPfUrl + PROBLEM_REPORT_URL, commonHelper.getUA(), "", true, true, params);
				return null;
			}
		}.execute();
	}
}
