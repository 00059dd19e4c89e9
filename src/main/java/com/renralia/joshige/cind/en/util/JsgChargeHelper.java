package com.renralia.joshige.cind.en.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.renralia.joshige.cind.en.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * State of an in-app purchase between the page, the store, the platform and the site. The next
 * step is the action: 1 buy in the store, 2 post the store's result to the platform, 3 tell the
 * site, 4 consume the item, 5 finish. Everything is kept in the charge preferences, so an
 * interrupted purchase resumes from its step.
 */
public class JsgChargeHelper {

	/** handlingJsgUrl / chargeNotice answers */
	public static final int RESULT_NONE = 0;
	public static final int RESULT_FLOW = 1;
	public static final int RESULT_ERROR = 2;
	public static final int RESULT_RESTART = 3;

	public static final int ACTION_NONE = 0;
	public static final int ACTION_BUY = 1;
	public static final int ACTION_PLATFORM = 2;
	public static final int ACTION_SITE = 3;
	public static final int ACTION_CONSUME = 4;
	public static final int ACTION_FINISH = 5;

	private static final String CHARGE_REQUEST_URL = "http://joshige/chargeRequest?send_data=";
	private static final String CHARGE_RESPONSE_URL = "http://joshige/charge/chargeResponse?";

	private static final String KEY_REQUEST_URL = "RequestUrl";
	private static final String KEY_ACTION = "Action";
	private static final String KEY_PRODUCT_ID = "ProductId";
	private static final String KEY_CHARGE_INFO_ID = "ChargeInfoId";
	private static final String KEY_CALLBACK_URL = "CallbackUrl";
	private static final String KEY_ERROR_STATUS = "ErrorStatus";
	private static final String KEY_RESPONSE_CODE = "ResponseCode";
	private static final String KEY_PURCHASE_DATA = "PurchaseData";
	private static final String KEY_SIGNATURE = "Signature";
	private static final String KEY_SITE_CALLBACK_URL = "SiteCallbackUrl";
	private static final String KEY_RESPONSE_NEXT_URL = "ResponseNextUrl";

	private Context mContext;
	private String mAppId;

	private int action = ACTION_NONE;
	private String productId = "";
	private String chargeInfoId = "";
	private String callBackUrl = "";
	private int errorStatus = 0;
	private int responseCode = 0;
	private String purchaseData = "";
	private String signatureData = "";
	private String siteCallBackUrl = "";
	private String responseNextUrl = "";

	public JsgChargeHelper(Context context, String appId, String advertisementFlag, String advertisementType) {
		mContext = context;
		mAppId = appId;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
	}

	/**
	 * @return true for the platform's charge URLs: the page's charge request and the platform's
	 *         answer to a posted result
	 */
	public boolean checkJsgUrl(String url) {
		return url != null && (url.startsWith(CHARGE_REQUEST_URL) || url.startsWith(CHARGE_RESPONSE_URL));
	}

	/**
	 * Reads a charge request or the platform's answer and sets the next action.
	 * 
	 * @return 0 nothing to do, 1 go on with the flow, 2 error dialog, 3 restart dialog
	 */
	public int handlingJsgUrl(String url) {
		if (url == null) {
			return RESULT_NONE;
		}
		if (url.startsWith(CHARGE_REQUEST_URL)) {
			JSONObject request;
			try {
				String sendData = url.substring(CHARGE_REQUEST_URL.length()).replace("_", "+");
				request = new JSONObject(new String(Base64.decode(sendData, Base64.NO_WRAP), "UTF-8"));
			} catch (Exception e) {
				return RESULT_ERROR;
			}
			String requestChargeInfoId = request.optString("u_charge_info_id");
			loadData();
			// The same request with a step still open is an interrupted purchase.
			if (action != ACTION_NONE && requestChargeInfoId.equals(chargeInfoId) && url.equals(loadRequestUrl())) {
				return RESULT_RESTART;
			}
			productId = request.optString("product_id");
			chargeInfoId = requestChargeInfoId;
			callBackUrl = request.optString("call_back");
			siteCallBackUrl = request.optString("site_call_back");
			responseNextUrl = "";
			errorStatus = 0;
			if (productId.equals("") || callBackUrl.equals("")) {
				return RESULT_ERROR;
			}
			saveRequestUrl(url);
			setResponseData(0, "", "");
			setAction(ACTION_BUY);
			saveData();
			saveSiteResultData();
			return RESULT_FLOW;
		}
		if (url.startsWith(CHARGE_RESPONSE_URL)) {
			Uri uri = Uri.parse(url);
			loadData();
			loadSiteResultData();
			if ("0".equals(uri.getQueryParameter("status"))) {
				String next = uri.getQueryParameter("response_next_url");
				responseNextUrl = next == null ? "" : next;
				errorStatus = 0;
				setAction(ACTION_SITE);
			} else {
				// The flow posts the result again, up to its own limit.
				errorStatus = 1;
				setAction(ACTION_PLATFORM);
			}
			saveData();
			saveSiteResultData();
			return RESULT_FLOW;
		}
		return RESULT_NONE;
	}

	/**
	 * Reads the site's answer to the purchase notice: {"result":"1"} goes on to consume the item.
	 * 
	 * @return 1 go on with the flow, 2 error dialog
	 */
	public int chargeNotice(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.getString("result").equals("1")) {
				loadData();
				if (json.has("call_back")) {
					loadSiteResultData();
					siteCallBackUrl = json.getString("call_back");
					saveSiteResultData();
				}
				setAction(ACTION_CONSUME);
				saveData();
				return RESULT_FLOW;
			}
		} catch (Exception e) {
			// an empty or broken answer
		}
		return RESULT_ERROR;
	}

	/**
	 * @return the form body posted to the platform's callback URL
	 */
	public String returnParamList() {
		return "app_id=" + encode(mAppId) + "&u_charge_info_id=" + encode(chargeInfoId) + "&product_id=" + encode(productId)
				+ "&response_code=" + responseCode + "&purchase_data=" + encode(purchaseData) + "&signature=" + encode(signatureData);
	}

	/**
	 * @return the JSON sent to the site as send_data
	 */
	public String returnSiteParamList() {
		JSONObject json = new JSONObject();
		try {
			json.put("app_id", mAppId);
			json.put("u_charge_info_id", chargeInfoId);
			json.put("product_id", productId);
			json.put("response_code", responseCode);
		} catch (Exception e) {
			// keys and values are never null here
		}
		return json.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public void saveRequestUrl(String url) {
		getPreferences().edit().putString(KEY_REQUEST_URL, url).commit();
	}

	public String loadRequestUrl() {
		return getPreferences().getString(KEY_REQUEST_URL, "");
	}

	/** Saves the action and the request's ids and URLs. */
	public void saveData() {
		getPreferences().edit()
				.putInt(KEY_ACTION, action)
				.putString(KEY_PRODUCT_ID, productId)
				.putString(KEY_CHARGE_INFO_ID, chargeInfoId)
				.putString(KEY_CALLBACK_URL, callBackUrl)
				.putInt(KEY_ERROR_STATUS, errorStatus)
				.commit();
	}

	public void loadData() {
		SharedPreferences preferences = getPreferences();
		action = preferences.getInt(KEY_ACTION, ACTION_NONE);
		productId = preferences.getString(KEY_PRODUCT_ID, "");
		chargeInfoId = preferences.getString(KEY_CHARGE_INFO_ID, "");
		callBackUrl = preferences.getString(KEY_CALLBACK_URL, "");
		errorStatus = preferences.getInt(KEY_ERROR_STATUS, 0);
	}

	/** Saves the store's answer: response code, purchase data and signature. */
	public void saveResponseData() {
		getPreferences().edit()
				.putInt(KEY_RESPONSE_CODE, responseCode)
				.putString(KEY_PURCHASE_DATA, purchaseData)
				.putString(KEY_SIGNATURE, signatureData)
				.commit();
	}

	public void loadResponseData() {
		SharedPreferences preferences = getPreferences();
		responseCode = preferences.getInt(KEY_RESPONSE_CODE, 0);
		purchaseData = preferences.getString(KEY_PURCHASE_DATA, "");
		signatureData = preferences.getString(KEY_SIGNATURE, "");
	}

	/** Saves the site's URLs: the page after the purchase and the notice URL. */
	public void saveSiteResultData() {
		getPreferences().edit()
				.putString(KEY_SITE_CALLBACK_URL, siteCallBackUrl)
				.putString(KEY_RESPONSE_NEXT_URL, responseNextUrl)
				.commit();
	}

	public void loadSiteResultData() {
		SharedPreferences preferences = getPreferences();
		siteCallBackUrl = preferences.getString(KEY_SITE_CALLBACK_URL, "");
		responseNextUrl = preferences.getString(KEY_RESPONSE_NEXT_URL, "");
	}

	public void setResponseData(int responseCode, String purchaseData, String signatureData) {
		this.responseCode = responseCode;
		this.purchaseData = purchaseData == null ? "" : purchaseData;
		this.signatureData = signatureData == null ? "" : signatureData;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getSignatureData() {
		return signatureData;
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public String getProductId() {
		return productId;
	}

	public String getChargeInfoId() {
		return chargeInfoId;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public String getSiteCallBackUrl() {
		return siteCallBackUrl;
	}

	public String getResponseNextUrl() {
		return responseNextUrl;
	}
}
