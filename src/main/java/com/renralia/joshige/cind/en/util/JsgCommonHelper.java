/*
 * Stores a WebView-based Android client's state in several SharedPreferences files and builds the
 * strings it sends to its servers. Recovery data, download and config versions, and app-start data
 * are held in instance fields. Setters fill those fields, each save method writes one group in a
 * single commit, and each load method empties its group before reading it back. So callers must
 * load before reading a group through its getters, and set fields before saving them. Other
 * methods parse query, link and brace-wrapped key/value strings, decide whether the popup banner
 * has been read against 4:00 and 16:00 resets, and build user-agent and URL strings from resources
 * and device data.
 */
package com.renralia.joshige.cind.en.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsgCommonHelper{
	// ポップアップバナーのリセット時刻(時)
	private static final int POP_UP_BANNER_FIRST_RESET = 4;
	/**
	 * Hours of the local day used by checkPopupBannerRead as the two daily reset points for the
	 * popup banner's read state.
	 */
	private static final int POP_UP_BANNER_SECOND_RESET = 16;

	// Preferencesの指定定義
	public static final String PREFERENCE_KEY_COOKIE = "Cookie";
	/**
	 * Whether this key holds a non-empty value in the login preference file is what
	 * checkFirstLogin uses to tell a first launch from later ones.
	 */
	public static final String PREFERENCE_KEY_CALLBACKURL = "CallbackUrl";
	
	/**
	 * Has the same string as PREFERENCE_KEY_RECOVERY_SNSID, but the two are written to different
	 * preference files, so their values never overwrite each other.
	 */
	private static final String PREFERENCE_KEY_APP_SNS_ID = "SnsId";
	private static final String PREFERENCE_KEY_APP_START_TIME = "AppStartTime";
	
	private static final String PREFERENCE_KEY_RECOVERY_STATUS = "Status";
	private static final String PREFERENCE_KEY_RECOVERY_CONFIRM = "ConfirmStatus";
	private static final String PREFERENCE_KEY_RECOVERY_SNSID = "SnsId";
	
	private static final String PREFERENCE_KEY_DOWNLOAD_VERSION = "DownloadVersion";
	private static final String PREFERENCE_KEY_SETTING_VERSION = "SettingVersion";
	private static final String PREFERENCE_KEY_BATTLE_BGM_CONF_VERSION = "BattleBgmConfVersion";
	private static final String PREFERENCE_KEY_ROOM_BGM_CONF_VERSION = "RoomBgmConfVersion";
	private static final String PREFERENCE_KEY_ALBUM_BGM_COF_VERSION = "AlbumBgmConfVersion";
	private static final String PREFERENCE_KEY_STOP_BGM_CONF_VERSION = "StopBgmConfVersion";
	/**
	 * Stored values are looked up by this exact string, so changing it would leave values already
	 * saved on devices unreadable.
	 */
	private static final String PREFERENCE_KEY_FOOTER_CONF_VERSION = "FooterBonfVersion";
	private static final String PREFERENCE_KEY_LOCAL_PUSH_MESSAGE_VERSION = "LocalPushMessageVersion";

	// popup保存キー
	private static final String PREFERENCE_KEY_POPUP_ID = "PopupIds";
	private static final String PREFERENCE_KEY_POPUP_READ_DATE = "PopupReadDate";

	// BGMON/OFF
	private static final String PREFERENCE_KEY_BGM_ONOFF = "AppliBgmVolume";

	/**
	 * Used for every preference, resource and system-service lookup in this class; set only by the
	 * constructor.
	 */
	Context mContext = null;

	// データ復旧データ保持領域
	String mDataRecoveryStatus = "";
	String mDataRecoveryConfirmStatus = "";
	String mDataRecoverySnsId = "";
	String mDataRecoveryConfirmResult = "";		// データ復旧確認APIのレスポンス保持領域
	
	// ダウンロードバージョンデータ保持領域
	String mDownloadVersion = "";
	String mSettingVersion = "";
	String mBattleBgmConfVersion = "";
	String mRoomBgmConfVersion = "";
	String mAlbumBgmConfVersion = "";
	String mStopBgmConfVersion = "";
	String mFooterConfVersion = "";
	String mLocalPushMessageVersion = "";

	String mSnsId = "";
	String mAppStartTime = "";

	/**
	 * コンストラクタ
	 * @param context
	 * 
	 */
	public JsgCommonHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * 初回起動時か判断します
	 * @return true:初回 / false:初回以外
	 */
	public boolean checkFirstLogin() {
		// Defaults to first launch; only a non-empty stored callback URL turns it off.
		boolean returnValue = true;
		// 保存されたコールバックURLがあるかチェック
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);
        String callbackUrl = preferences.getString(PREFERENCE_KEY_CALLBACKURL, "");
        if (callbackUrl.length() != 0) {
        	// 保存されたCallbackURLがあれば初回起動ではない
        	returnValue = false;
        }
        return returnValue;
	}
	
	/**
	 * コールバックURLを取得します
	 * @return 保存されたコールバックURL(未保存時は空文字)
	 */
	public String getStartUrl(){
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_KEY_CALLBACKURL, "");
	}
	
	/**
	 * コールバックURLを保存します
	 * @param url WebViewで取得したCookieに含まれるコールバックURL
	 */
	public void saveCallbackUrl(String url) {
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);
        // An empty default stands for a missing value, so a stored empty string also counts as
        // missing and will be replaced by a later call.
        String callbackUrl = preferences.getString(PREFERENCE_KEY_CALLBACKURL, "");
        if(callbackUrl.length() == 0) {	// 保存されたCallbackURLがなければ保存(初回起動時のみ保存)
        	SharedPreferences.Editor editor = preferences.edit();
        	editor.putString(PREFERENCE_KEY_CALLBACKURL, url);
        	editor.commit();
        }
	}
	
	/**
	 * Gatewayへのアクセスで取得したCookieを保存します
	 * @param cookie レスポンスヘッダに含まれるCookieの内容
	 */
	public void saveCookie(String cookie) {
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);
        // Write-once rule: after a non-empty cookie is stored, later calls to this method and to
        // saveWebviewCookie leave it unchanged.
        String loadCookie = preferences.getString(PREFERENCE_KEY_COOKIE, "");
        if(loadCookie.length() == 0) {	// 保存されたCookieがなければ保存(初回起動時のみ保存)
        	SharedPreferences.Editor editor = preferences.edit();
        	editor.putString(PREFERENCE_KEY_COOKIE, cookie);
        	editor.commit();
        }
	}
	
	/**
	 * WebViewで取得したCookieを保存します
	 * @param url WebViewでロードしたURL
	 */
	public void saveWebviewCookie(String url) {
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);
        String loadCookie = preferences.getString(PREFERENCE_KEY_COOKIE, "");
        if(loadCookie.length() == 0) {	// 保存されたCookieがなければ保存(初回起動時のみ保存)
        	// The cookie is read from the WebView CookieManager for this URL at the moment of the
        	// call, so it must run after the page has set its cookies.
        	String saveCookie = CookieManager.getInstance().getCookie(url);
        	SharedPreferences.Editor editor = preferences.edit();
        	editor.putString(PREFERENCE_KEY_COOKIE, saveCookie);
        	editor.commit();
        }
	}
	
	/**
	 * データ復旧データの初期化
	 * 
	 */
	private void init() {
		// Called by loadRecoveryData before the fields are overwritten from preferences, where
		// missing keys give empty strings.
		mDataRecoveryStatus = "";
		mDataRecoveryConfirmStatus = "";
		mDataRecoverySnsId = "";
	}
	
	/**
	 * ダウンロードバージョンデータの初期化
	 * 
	 */
	private void downloadInit() {
		// Called by loadDownloadVersion so a failed or partial read never leaves versions from an
		// earlier load.
		mDownloadVersion = "";
		mSettingVersion = "";
		mBattleBgmConfVersion = "";
		mRoomBgmConfVersion = "";
		mAlbumBgmConfVersion = "";
		mStopBgmConfVersion = "";
		mFooterConfVersion = "";
		mLocalPushMessageVersion = "";
	}
	
	/**
	 * ゲーム再起動時のアプリ保存データの初期化
	 */
	private void appStartDataInit(){
		// Called by loadAppStartData; any value set through setAppSnsId or setAppStartTime but not
		// yet saved is discarded here.
		mSnsId = "";
		mAppStartTime = "";
	}
	
	/**
	 * データ保存するステータスを返却する
	 * 
	 * @return ステータス
	 */
	public String getStatus() {	
		return mDataRecoveryStatus;
	}

	/**
	 * データ保存先から取ってきた確認ステータスを返却する
	 * 
	 * @return 確認ステータス
	 */
	public String getConfirmStatus() {
		return mDataRecoveryConfirmStatus;
	}

	/**
	 * データ保存先から取ってきたSnsIDを返却する
	 * 
	 * @return SnsID
	 */
	public String getRecoverySnsId() {
		return mDataRecoverySnsId;
	}
	
	/**
	 * データ保存先から取ってきたダウンロードバージョンを返却する
	 * @return ダウンロードバージョン
	 */
	public String getDownloadVersion() {
		return mDownloadVersion;
	}
	
	/**
	 * @return 設定バージョン
	 */
	public String getSettingVersion() {
		return mSettingVersion;
	}
	
	/**
	 * @return バトルBGM設定バージョン
	 */
	public String getBattleBgmConfVersion() {
		return mBattleBgmConfVersion;
	}
	
	/**
	 * @return ルームBGM設定バージョン
	 */
	public String getRoomBgmConfVersion() {
		return mRoomBgmConfVersion;
	}
	
	/**
	 * @return アルバムBGM設定バージョン
	 */
	public String getAlbumBgmConfVersion() {
		return mAlbumBgmConfVersion;
	}
	
	/**
	 * @return 停止中BGM設定バージョン
	 */
	public String getStopBgmConfVersion() {
		return mStopBgmConfVersion;
	}
	
	/**
	 * @return フッター設定バージョン
	 */
	public String getFooterConfVersion() {
		return mFooterConfVersion;
	}
	
	/**
	 * @return ローカルプッシュメッセージ設定バージョン
	 */
	public String getLocalPushMessageVersion() {
		return mLocalPushMessageVersion;
	}
	
	public String getAppSnsId(){
		return mSnsId;
	}
	
	public String getAppStartTime(){
		return mAppStartTime;
	}

	/**
	 * アプリ用SnsIdをセット
	 * @param snsId
	 */
	public void setAppSnsId(String snsId){
		mSnsId	= snsId;
	}
	
	/**
	 * アプリ起動時間をセット
	 * @param appStartTime
	 */
	public void setAppStartTime(String appStartTime){
		mAppStartTime = appStartTime;
	}

	/**
	 * データ保存するステータスを保持する
	 * 
	 * @param status ステータス
	 */
	public void setStatus(String status) {
		mDataRecoveryStatus = status;
	}

	/**
	 * データ保存先から取ってきた確認ステータスを保持する
	 * 
	 * @param confirmStatus 確認ステータス
	 */
	public void setConfirmStatus(String confirmStatus) {
		mDataRecoveryConfirmStatus = confirmStatus;
	}

	/**
	 * データ保存先から取ってきたSnsIDを保持する
	 * 
	 * @param recoverySnsId SnsId
	 */
	public void setRecoverySnsId(String recoverySnsId) {
		mDataRecoverySnsId = recoverySnsId;
	}
	
	/**
	 * データ保存先から取ってきたダウンロードバージョンを保持する
	 * @param downloadVersion ダウンロードバージョン
	 */
	public void setDownloadVersion(String downloadVersion) {
		mDownloadVersion = downloadVersion;
	}
	
	/**
	 * 設定バージョンを保持する
	 * @param settingVersion 設定バージョン
	 */
	public void setSettingVersion(String settingVersion) {
		mSettingVersion = settingVersion;
	}
	
	/**
	 * バトルBGM設定バージョンを保持する
	 * @param battleBgmConfVersion バトルBGM設定バージョン
	 */
	public void setBattleBgmConfVersion(String battleBgmConfVersion) {
		mBattleBgmConfVersion = battleBgmConfVersion;
	}
	
	/**
	 * ルームBGM設定バージョンを保持する
	 * @param roomBgmConfVersion ルームBGM設定バージョン
	 */
	public void setRoomBgmConfVersion(String roomBgmConfVersion) {
		mRoomBgmConfVersion = roomBgmConfVersion;
	}
	
	/**
	 * アルバムBGM設定バージョンを保持する
	 * @param albumBgmConfVersion アルバムBGM設定バージョン
	 */
	public void setAlbumBgmConfVersion(String albumBgmConfVersion) {
		mAlbumBgmConfVersion = albumBgmConfVersion;
	}
	
	/**
	 * 停止中BGM設定バージョンを保持する
	 * @param stopBgmConfVersion 停止中BGM設定バージョン
	 */
	public void setStopBgmConfVersion(String stopBgmConfVersion) {
		mStopBgmConfVersion = stopBgmConfVersion;
	}
	
	/**
	 * フッター設定バージョンを保持する
	 * @param footerConfVersion フッター設定バージョン
	 */
	public void setFooterConfVersion(String footerConfVersion) {
		mFooterConfVersion = footerConfVersion;
	}
       
	/**
	 * ローカルプッシュメッセージ設定バージョンを保持する
	 * @param localPushMessageVersion ローカルプッシュメッセージ設定バージョン
	 */
	public void setLocalPushMessageVersion(String localPushMessageVersion) {
		mLocalPushMessageVersion = localPushMessageVersion;
	}

	/**
	 * プリファレンスにデータを保存する<br>
	 * データ復旧、SnsId、確認ステータス
	 * 
	 */
	public void saveRecoveryData() {
		// データ保存先のPreferenceを取得
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_recovery), Context.MODE_PRIVATE);
		// All three values come from the in-memory fields, so they must be set or loaded first;
		// fields never set are written as empty strings.
		SharedPreferences.Editor editor = preferences.edit();
		// 各種データを保存
		editor.putString(PREFERENCE_KEY_RECOVERY_STATUS, getStatus());
		editor.putString(PREFERENCE_KEY_RECOVERY_CONFIRM, getConfirmStatus());
		editor.putString(PREFERENCE_KEY_RECOVERY_SNSID, getRecoverySnsId());
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}
	
	/**
	 * プリファレンスにダウンロードバージョンを保存する
	 * 
	 */
	public void saveDownloadVersion() {
		// データ保存先のPreferenceを取得
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_download), Context.MODE_PRIVATE);
		// Writes all eight version fields together, so any version not set or loaded beforehand
		// overwrites the stored one with an empty string.
		SharedPreferences.Editor editor = preferences.edit();
		// ダウンロードバージョンを保存
		editor.putString(PREFERENCE_KEY_DOWNLOAD_VERSION, getDownloadVersion());
		editor.putString(PREFERENCE_KEY_SETTING_VERSION, getSettingVersion());
		editor.putString(PREFERENCE_KEY_BATTLE_BGM_CONF_VERSION, getBattleBgmConfVersion());
		editor.putString(PREFERENCE_KEY_ROOM_BGM_CONF_VERSION, getRoomBgmConfVersion());
		editor.putString(PREFERENCE_KEY_ALBUM_BGM_COF_VERSION, getAlbumBgmConfVersion());
		editor.putString(PREFERENCE_KEY_STOP_BGM_CONF_VERSION, getStopBgmConfVersion());
		editor.putString(PREFERENCE_KEY_FOOTER_CONF_VERSION, getFooterConfVersion());
		editor.putString(PREFERENCE_KEY_LOCAL_PUSH_MESSAGE_VERSION, getLocalPushMessageVersion());

		editor.commit();
	}
	
	/**
	 * プリファレンスからデータを取得する<br>
	 * データ復旧、SnsId、確認ステータス
	 * 
	 */
	public void loadRecoveryData() {
		// Reset and then reload, so the getters reflect only what is stored in the recovery
		// preference file.
		init();
		// データ保存先のPreferenceを取得
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_recovery), Context.MODE_PRIVATE);
		mDataRecoveryStatus = preferences.getString(PREFERENCE_KEY_RECOVERY_STATUS, "");
		mDataRecoveryConfirmStatus = preferences.getString(PREFERENCE_KEY_RECOVERY_CONFIRM, "");
		mDataRecoverySnsId = preferences.getString(PREFERENCE_KEY_RECOVERY_SNSID, "");
	}
	
	/**
	 * プリファレンスからデータを取得する<br>
	 * ダウンロードバージョン
	 * 
	 */
	public void loadDownloadVersion() {
		// Each missing key reads as an empty string, so callers can treat "" as no version
		// downloaded yet.
		downloadInit();
		// データ保存先のPreferenceを取得
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_download), Context.MODE_PRIVATE);
		mDownloadVersion = preferences.getString(PREFERENCE_KEY_DOWNLOAD_VERSION, "");
		mSettingVersion = preferences.getString(PREFERENCE_KEY_SETTING_VERSION, "");
		mBattleBgmConfVersion = preferences.getString(PREFERENCE_KEY_BATTLE_BGM_CONF_VERSION, "");
		mRoomBgmConfVersion = preferences.getString(PREFERENCE_KEY_ROOM_BGM_CONF_VERSION, "");
		mAlbumBgmConfVersion = preferences.getString(PREFERENCE_KEY_ALBUM_BGM_COF_VERSION, "");
		mStopBgmConfVersion = preferences.getString(PREFERENCE_KEY_STOP_BGM_CONF_VERSION, "");
		mFooterConfVersion = preferences.getString(PREFERENCE_KEY_FOOTER_CONF_VERSION, "");
		mLocalPushMessageVersion = preferences.getString(PREFERENCE_KEY_LOCAL_PUSH_MESSAGE_VERSION, "");
	}
	
	/**
	 * プリファレンスにアプリ再起動時に必要なデータを保存する<br>
	 */
	public void saveAppStartData(){
		// データ保存先のPreferenceを取得
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_app_start_data), Context.MODE_PRIVATE);
		// Values are taken from the fields set through setAppSnsId and setAppStartTime and written
		// in one commit.
		SharedPreferences.Editor editor = preferences.edit();
		
		//アプリ用SnsId,アプリ起動時間を保存
		editor.putString(PREFERENCE_KEY_APP_SNS_ID, getAppSnsId());
		editor.putString(PREFERENCE_KEY_APP_START_TIME, getAppStartTime());

		editor.commit();
	}
	
	/**
	 * プリファレンスからアプリ再起動時に必要なデータを取得する<br>
	 */
	public void loadAppStartData(){
		// getUA calls this method, so the SNS ID in the user agent is always the saved value, not
		// one only held in memory.
		appStartDataInit();
		// データ保存先のPreferenceを取得
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_app_start_data), Context.MODE_PRIVATE);
		
		//アプリ用SnsId,アプリ起動時間を取得
		mSnsId = preferences.getString(PREFERENCE_KEY_APP_SNS_ID, "");
		mAppStartTime = preferences.getString(PREFERENCE_KEY_APP_START_TIME, "");
	}

	/**
	 * 表示したポップアップのIDを保存します
	 * @param popupIds
	 */
	public void savePopupIds(String popupIds) {
		// The IDs are stored as a single string in whatever format the caller uses; this class
		// does not parse it.
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_popup_bannaer), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_KEY_POPUP_ID, popupIds);
		editor.commit();
	}

	/**
	 * 保存したポップアップのIDを取得します
	 * @return popupIds
	 */
	public String getPopupIds() {
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_popup_bannaer), Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_KEY_POPUP_ID, "");
	}

	/**
	 * 既読日時を保存します
	 * @param readDate
	 */
	public void savePopupReadDate(String readDate) {
		// checkPopupBannerRead parses this value with Long.parseLong as epoch milliseconds, so it
		// must be a plain decimal millisecond count.
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_popup_bannaer), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_KEY_POPUP_READ_DATE, readDate);
		editor.commit();
	}

	/**
	 * 既読日時を取得します
	 * @return readDate
	 */
	public String getPopupReadDate() {
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_popup_bannaer), Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCE_KEY_POPUP_READ_DATE, "");
	}

	/**
	 * BgmON/OFFを保存します
	 * @param bgmOnOff
	 */
	public void saveBgmOnOff(Boolean bgmOnOff) {
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_bgm), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFERENCE_KEY_BGM_ONOFF, bgmOnOff);
		editor.commit();
	}

	/**
	 * BgmON/OFFを取得します
	 * @return bgmOnOff
	 */
	public Boolean getBgmOnOff() {
		SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_bgm), Context.MODE_PRIVATE);
		// Defaults to true, so BGM counts as on until a value has been saved.
		Boolean bgmOnOff = preferences.getBoolean(PREFERENCE_KEY_BGM_ONOFF, true);
		return bgmOnOff;
	}

	/*************************
	 * その他共通関数
	 *************************/
	/**
	 * //パラメーターの分解
	 * @param value リクエストURL
	 * @param key_name Key名調査
	 * @return Key対応名
	 */
	public String get_parameter( String value, String key_name ){
		String returnValue = "";												//返却値
		String item = "&";														//item
		String text[];															//Key、Value
		// Counts the '&'-separated pieces minus one; e.g. "?a=1&b=2" splits into two pieces,
		// giving 1 and taking the multi-parameter branch.
		int key_count = value.split(item).length - 1;							//Key数の取得
		// Drops the first character, expected to be a leading '?'; an empty value makes
		// substring(1) throw StringIndexOutOfBoundsException.
		String param = value.substring(1);

		if (key_count != 0) {
			//パラメーターが複数の場合
			text = param.split(item);
			//パラメーター内を検索
			for(int i = 0; i < text.length; i++){
				// Matching is by "key=" prefix and the first hit wins. The "key=" text is then
				// removed to leave the value, e.g. "b=2" with key "b" gives "2".
				if(text[i].startsWith( key_name + "=" )){
					returnValue = text[i].replace(key_name + "=", "" );
					break;
				}
			}
		}
		else{
			//パラメーターが単体の場合
			if(-1 != param.indexOf(key_name)){
				// Unlike the multi-parameter branch, this uses a substring test rather than a
				// prefix test; e.g. "?a=1" with key "a" gives param "a=1", which becomes "1".
				returnValue = param.replace(key_name + "=", "" );
			}
		}
		return returnValue;
	}
	
	
	/**
	 * JSON解析
	 * @param value
	 * @param key_name
	 * @return
	 */
	public String get_json_parameter(String value, String key_name){
		String returnValue = "";	//返却値
		String[] text;				// Key、Value
		
		// Braces and double quotes are stripped, so {"id":"5","name":"x"} becomes id:5,name:x
		// before splitting; nested objects or values containing commas are split as well.
		try {
			value = value.replace("{", "");
			value = value.replace("}", "");
			value = value.replaceAll("\"", "");
		} catch(IllegalArgumentException e) {
		
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
			
		//パラメーターが複数か、単体かチェック
		if (-1 != value.indexOf(',')){
			//パラメーターが複数の場合
			text = value.split(",");
			
			//一致するパラメーターを取り出す
			for(int i = 0; i < text.length; i++){
				// There is no break, so when several items start with "key:", the last one wins.
				if(text[i].startsWith(key_name + ":")){
					// Skips the key and the following colon; e.g. "id:5" with key "id" gives "5".
					returnValue = text[i].substring(key_name.length()+1);
				}
		    }
			    
		} else {
			//パラメーターが単体の場合
			if(value.startsWith(key_name)){
				// The single-item case checks only the key prefix, not the colon, and then skips
				// one more character; e.g. "id:5" gives "5".
				returnValue = value.substring(key_name.length()+1);
			}
		}
		return returnValue;
	}

	/**
	 *  ユーザーエージェント文字列
	 * @return UserAgent(文字列)
	 */
	public String getUA(){
		// Reloads the stored app-start data so that OpensocialOwnerId below uses the persisted SNS
		// ID.
		loadAppStartData();
		String android_ver = Build.VERSION.RELEASE; //Android バージョン
		String devicetype;
		String appid;

		//タブレット判定
		if(checkIsTablet()){
			devicetype = "Tablet";
		}else{
			devicetype = "Mobile";
		}

		// デバッグ判定
		String debugflg = mContext.getString(R.string.debug_flag);
		// A debug_flag resource equal to "1" selects the test app ID; setJsgUrl and setSiteUrl use
		// the same switch for their base URLs.
		if (debugflg.equals("1")){	// デバッグ版
			appid = mContext.getString(R.string.test_app_id);
		}else{						// 製品版
			appid = mContext.getString(R.string.app_id);
		}

		// The string starts with "; " and each field is written as Name/value ending in ";", so
		// getUserAgent can append it straight after the WebView's default user agent.
		String ua = "; Android " + android_ver + "; VoltageWebviewAndroid/" + getVersionCode() + "; DeviceName/" + Build.MODEL + "; DeviceType/" + devicetype + 
				"; TelService/" + getTelephonyService()+ "; OpensocialOwnerId/" + getAppSnsId() + "; AppId/" + appid + "; Locale/" + getLocale() + "; CountryCode/" + getCountry() + ";";
		
		return ua;
	}

	/**
	 *  端末のバージョンコードを取得
	 * @return バージョンコード(文字列)
	 */	
	public String getVersionCode(){
		// Stays 0 when the package lookup fails, so the user agent then reports "0".
		int versionCode = 0;
		PackageManager packageManager = mContext.getPackageManager();
		PackageInfo packageInfo;
		try {
			// Only versionCode is read from the result; the GET_ACTIVITIES flag does not affect
			// that field.
			packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return String.valueOf(versionCode);
	}
	
	/**
	 * // SIMのオペレータ情報を取得
	 * @return TelService(文字列)
	 */
	public String getTelephonyService(){
		TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// getSimOperator gives the SIM's MCC+MNC digits, or an empty string when no SIM operator
		// is available.
		return telManager.getSimOperator();
	}
	
	/**
	 * // 端末固有の文字列を生成
	 * @return TerminalKey(imsi + imei + serial + android_id)
	 */
	public String getTerminalKey(){
		final TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = manager.getSubscriberId();			//ＳＩＭのIMSI
		String imei = manager.getDeviceId();				//IMEI
		String serial = android.os.Build.SERIAL;			//SERIAL
		String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);	//android_id

		// Null values are replaced with empty strings so the joins below never add the text
		// "null".
		if (imsi == null) {
			imsi = "";
		}
		if (imei == null) {
			imei = "";
		}
		if (serial == null) {
			serial = "";
		}
		if (android_id == null) {
			android_id = "";
		}

		// 空でなければ"_"区切りで連結する
		String terminalKey = imsi;																		//ターミナルキー
		// Parts are joined with "_"; e.g. a null IMSI and an IMEI of "X" give "X", then "X_" plus
		// serial, then "X_serial_" plus android_id.
		if (terminalKey == "") {
			terminalKey = imei;
		} else {
			terminalKey = terminalKey + "_" + imei;
		}
		if (terminalKey == "") {
			terminalKey = serial;
		} else {
			terminalKey = terminalKey + "_" + serial;
		}
		if (terminalKey == "") {
			terminalKey = android_id;
		} else {
			terminalKey = terminalKey + "_" + android_id;
		}
		return terminalKey;
	}
	
	/**
	 * //パラメーターの分解
	 * @param value リクエストURL
	 * @param key_name Key名調査
	 * @return Key対応名
	 */
	public String get_link_value( String value, String key_name ){
		// Works like get_parameter but with '@' separators; any '@' in the key is removed first,
		// so "@b" and "b" both match.
		key_name = key_name.replace("@", "");
		String returnValue = "";		//返却値
		String item = "@";			//item
		String text[];				//Key、Value
		// E.g. "@a=1@b=2" splits into three pieces, giving a count of 2; param becomes "a=1@b=2"
		// and key "b" returns "2".
		int key_count = value.split(item).length - 1;				//Key数の取得

		//先頭1文字以降を取得
		String param = value.substring(1);

		//パラメーターが複数か、単体かチェック
		if(0 != key_count) {
			//パラメーターが複数の場合
			text = param.split(item);

			//パラメーター内を検索
			for(int i = 0; i < text.length; i++){
				if(text[i].startsWith( key_name + "=" )){
					returnValue = text[i].replace(key_name + "=", "" );
					break;
				}
			}
		}
		else{
			//パラメーターが単体の場合
			if( -1 != param.indexOf( key_name ) )
			{
				returnValue = param.replace(key_name + "=", "" );
			}
		}
		
		return returnValue;
	}
	
	/**
	 * ポップアップバナーが既読がどうかを日付で判断
	 */
	public boolean checkPopupBannerRead() {
		// Returns true for unread: either no read date is stored, or the stored date is not later
		// than the most recent reset point.
		boolean returnValue = true;

		// 既読時間を取得
		String readDate = getPopupReadDate();

		// 初めてのリクエストの場合は未読
		if(!readDate.equals("")) {
			long lDate = Long.parseLong(readDate);

			// 既読日時
			Date date = new Date();
			date.setTime(lDate);
			Calendar readDateCal = Calendar.getInstance();
			readDateCal.setTime(date);

			// 現在時刻
			date = new Date();
			Calendar nowDateCal = Calendar.getInstance();
			nowDateCal.setTime(date);

			// Two calendars are built for today at 4:00:00 and 16:00:00 local time, taken from the
			// current date.
			Calendar fourHourAge = Calendar.getInstance();
			Calendar sixteenHourAge = Calendar.getInstance();
			Calendar resetTime = Calendar.getInstance();

			fourHourAge.set(nowDateCal.get(Calendar.YEAR),
					nowDateCal.get(Calendar.MONTH), nowDateCal.get(Calendar.DATE),
					POP_UP_BANNER_FIRST_RESET, 0, 0);
			sixteenHourAge.set(nowDateCal.get(Calendar.YEAR),
					nowDateCal.get(Calendar.MONTH), nowDateCal.get(Calendar.DATE),
					POP_UP_BANNER_SECOND_RESET, 0, 0);

			// The most recent reset is chosen by the current time; e.g. 10:00 uses today's 4:00,
			// 20:00 uses today's 16:00, and 2:00 uses yesterday's 16:00.
			if (nowDateCal.after(fourHourAge) && nowDateCal.before(sixteenHourAge)) {
				resetTime = fourHourAge;
			} else {
				resetTime = sixteenHourAge;
				if (nowDateCal.before(fourHourAge)) {
					// resetTime refers to the same object as sixteenHourAge, so this moves that
					// reset point back one day.
					resetTime.add(Calendar.DATE, -1);
				}
			}

			// 直近のリセット時間より後に既読になっていれば既読扱い
			if (readDateCal.after(resetTime)) {
				returnValue = false;
			}
		}
		return returnValue;
	}
	
	/**
	 * タブレット判定
	 * @return true:タブレット / false:モバイル
	 */
	public boolean checkIsTablet(){
		boolean returnValue = false;
		//画面サイズ情報の取得
		Resources res = mContext.getResources();
	
		// Uses a 600dp smallest-width threshold; e.g. a 360dp phone reports Mobile and a 600dp or
		// wider device reports Tablet.
		if(600 <= res.getConfiguration().smallestScreenWidthDp){
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * JOSHIGEのURLを設定する
	 * @param params
	 * @return
	 */
	public String setJsgUrl(String params){
		String debugFlg = mContext.getString(R.string.debug_flag);
		String setUrl = "";
				
		if (debugFlg.equals("1")) {	// デバッグ時
			setUrl = mContext.getString(R.string.joshige_test_url);
		}else{						// 製品版
			setUrl = mContext.getString(R.string.joshige_url);
		}
		// params is appended with no separator added, so it must begin with whatever the base URL
		// needs after it.
		setUrl += params;
		return setUrl;
	}
	
	/**
	 * サイトのURLを設定する
	 * @param params
	 * @return
	 */
	public String setSiteUrl(String params){
		String debugFlg = mContext.getString(R.string.debug_flag);
		String setUrl;
		Date date = new Date();
		// Formats local time as 14 digits; getDateFormat uses Locale.ENGLISH, so the digits do not
		// depend on the device locale.
		SimpleDateFormat sdf = getDateFormat("yyyyMMddHHmmss");
		String timeStamp = sdf.format(date);
		
		if (debugFlg.equals("1")) {	// デバッグ時
			setUrl = mContext.getString(R.string.site_test_url);
		} else {					// 製品版
			setUrl = mContext.getString(R.string.site_url);
		}
		// A "?" is always added before the timestamp parameter, so params is expected to be a path
		// with no query string of its own.
		setUrl += params + "?" + mContext.getString(R.string.site_param_timestamp) + timeStamp;
		return setUrl;
	}
	
	/**
	 * プリファレンスのクリアを行う
	 * @param prefName 削除対象の名前
	 */
	public void clearPreferences(String prefName) {
		try {
			// データ保存先のPreferenceを取得
			SharedPreferences preferences = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Removes every key in the named file; any exception is swallowed, so callers get no
			// signal on failure.
			editor.clear();
			editor.commit();
		} catch (Exception ex) {
			
		}
	}
	/**
	 * キーワードリストがURLに含まれているかどうかを判定する
	 * @param keyList
	 * @param check_url
	 * @return 含まれている：True 含まれていない：False
	 */
	public boolean checkKeyWordList(ArrayList<String> keyList, String check_url) {
		boolean result = false;
		if (keyList != null) {
			Iterator<String> iter = keyList.iterator();
			String keyword = "";
			while (iter.hasNext()) {
				keyword = iter.next();
				// An entry equal to "NULL" in any case ends the scan, so keywords after it are
				// never checked and the result stays false unless an earlier one matched.
				if (keyword.equalsIgnoreCase("NULL")) {
					break;
				} else if (checkKeyword(keyword, check_url)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * キーワードがURLに含まれているかどうか確認する
	 * @param keyword
	 * @param check_url
	 * @return 含まれている：True 含まれていない：False
	 */
	private boolean checkKeyword(String keyword, String check_url) {
		// The keyword is compiled as a regular expression, so characters such as '.' or '?' keep
		// their regex meaning, and an invalid pattern throws PatternSyntaxException.
		Pattern pattern = Pattern.compile(keyword);  
		Matcher match = pattern.matcher(check_url);
		return match.find();
	}
	
	public SimpleDateFormat getDateFormat(String dateFormat) {
		// Builds a new formatter on each call, so no instance is shared between callers;
		// Locale.ENGLISH keeps the output independent of device language.
		SimpleDateFormat result = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
		return result;
	}
	
	
	public String getLocale() {
		// 端末の言語設定取得
		Resources r = mContext.getResources();
		Configuration c = r.getConfiguration();
		Locale loc = c.locale;
		// Locale.toString gives a language_COUNTRY form such as "ja_JP", while getCountry below
		// gives only the country part, such as "JP".
		String retStr = loc.toString();
		return retStr;
	}
	
	public String getCountry() {
		// 端末の言語設定取得
		Resources r = mContext.getResources();
		Configuration c = r.getConfiguration();
		Locale loc = c.locale;
		String retStr = loc.getCountry();
		return retStr;
	}

	public String getDeviceTime() {
		Date date = new Date();
		// The quoted separators produce output in the form yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat sdf = getDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss");
		String timeStamp = sdf.format(date);
		return timeStamp;
	}
	
	public String getTimeStamp() {
		Date date = new Date();
		// Same 14-digit local-time format as the timestamp that setSiteUrl adds to site URLs.
		SimpleDateFormat sdf = getDateFormat("yyyyMMddHHmmss");
		String timeStamp = sdf.format(date);
		return timeStamp;
	}
	public String getUserAgent() {
		String userVoltageAgentString = getUA();
		// A WebView is created from the application instance only to read its default user-agent
		// string; WebView construction must happen on the UI thread.
		WebView wv = new WebView(App.getInstance());
		String userAgentString = wv.getSettings().getUserAgentString();
		
		// The default user agent comes first, and the suffix from getUA supplies the leading "; "
		// between them.
		return userAgentString + userVoltageAgentString;
	}

}
