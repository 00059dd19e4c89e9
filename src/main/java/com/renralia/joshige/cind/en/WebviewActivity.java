/*
 * Hosts the app's main WebView and the native controls around it: three footer buttons, a slide-in
 * support menu, and toggles for BGM and local push. onCreate builds the start URL, which is either
 * the transfer start request or the stored start URL plus the app id, then wires every view and
 * loads that URL. CustomWebViewClient watches each navigation. It sends charge URLs into a
 * resumable purchase flow (startJsgChargeFlow, ChargeActivity and SiteChargeAsyncTask), link-key
 * URLs into native actions, and app-control scheme URLs into WebServiceController. Background
 * AsyncTasks send app-start, terminal registration, popup banner, ad-id and user-status requests.
 * They coordinate with the UI and with other screens through public static flags such as
 * isJoshigeAsyncTask, isSiteAsyncTask, transfer and incompleteSettlementing. Page start and page
 * finish show or hide a loading overlay, lock or release the footer and menu, and restart BGM.
 */
package com.renralia.joshige.cind.en;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renralia.joshige.cind.en.adv.AdvHelper;
import com.renralia.joshige.cind.en.adv.VLinkHelper;
import com.renralia.joshige.cind.en.async.BaseHttpRequest;
import com.renralia.joshige.cind.en.async.BaseHttpRequestTask;
import com.renralia.joshige.cind.en.async.HttpRequestUrlType;
import com.renralia.joshige.cind.en.async.RequestMethod;
import com.renralia.joshige.cind.en.bgm.Bgm;
import com.renralia.joshige.cind.en.bgm.BgmHelper;
import com.renralia.joshige.cind.en.task.FCMTokenRegisterTask;
import com.renralia.joshige.cind.en.util.JsgChargeHelper;
import com.renralia.joshige.cind.en.util.UriWrapper;
import com.renralia.joshige.cind.en.webapi.WebApiStatus;
import com.renralia.joshige.cind.en.webapi.WebDTO;
import com.renralia.joshige.cind.en.webapi.WebServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The lint suppression covers the setJavaScriptEnabled call in onCreate. topUrl, jsgPfUrl,
 * siteUrl, appId, displayWidth and the m-prefixed helpers are used here without being declared, so
 * they are inherited from BaseActivity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseActivity{

	/**
	 * Read in onResume. When it is false, that resume skips the app-start task and sets the flag
	 * back to true, so a false value suppresses exactly one round of start notification.
	 */
	public static boolean startNotify = true;

	//----------------------------------------------------------------
	//	Popup banner
	//----------------------------------------------------------------
	public static boolean popupBannerActive = false;
	/**
	 * popupBannerActive is copied and cleared in onResume, and the copy reaches JoshigeAsyncTask.
	 * When either that copy or popupRestart is true, the popup banner request is skipped, and
	 * popupRestart is cleared at that point.
	 */
	public static boolean popupRestart = false;

	//-----------------------------------------

    public static boolean mypageFlag = false;
    /**
     * The five release flags are first cleared and then filled from the user-status response in
     * sendGetUserStatus. onPageFinished forces all of them to true once the footer helper reports
     * that every button is released. When all five are true, the footer helper is told to save
     * that state.
     */
    public static boolean battleFlag = false;
    public static boolean closetFlag = false;
    public static boolean roomFlag = false;
    public static boolean interiorgachaFlag = false;
    //-----------------------------------------
	private static final String POPUP_BANNER_STATUS_OK = "0";
	/**
	 * Only the OK value is compared against, in sendGetRequestPopupBanner; any other status leaves
	 * the stored popup ids untouched.
	 */
	private static final String POPUP_BANNER_STATUS_PARAM_ERROR = "1";
	private static final String POPUP_BANNER_STATUS_JSG_ERROR = "2";

    //----------------------------------------------------------------
	// 再開機能
	//----------------------------------------------------------------

	// 決済処理中フラグ
	public static boolean incompleteSettlementing = false;

	//再決済処理中フラグ
	public static boolean retryProcess = true;

	//再決済確認ポップアップフラグ
	public static boolean retryMessage = true;

    //----------------------------------------------------------------
	// 引き継ぎ機能
	//----------------------------------------------------------------

	// 引き継ぎ処理中フラグ
	public static boolean transfer = false;

	/**
	 * The one mode JoshigeAsyncTask acts on. onResume passes it, and both doInBackground and
	 * onPostExecute do nothing for other values.
	 */
	private static final int JSG_ASYNC_MODE_APP_START = 0;

	// 決済のレスポンス再送回数
	private static final int JSG_CHARGE_RESPONSE_COUNT = 3;

	// 端末登録のリトライ回数
	private static final int RETRY_COUNT = 5;

	// 署名データ未取得時のリトライ回数
	private static final int SIGNATURE_RETRY_COUNT = 5;

	//----------------------------------------------------------------
	// サイト通信非同期モード
	//----------------------------------------------------------------
	private static final int SITE_ASYNC_MODE_AD_ID = 1;

	//ユーザー状態取得
	private static final int SITE_ASYNC_MODE_GET_USER_STATUS = 3;

	//----------------------------------------------------------------
	//	フッター固定定数
	//----------------------------------------------------------------
    private static final int FOOTER_NUMBER_FIRST = 1;
    /**
     * Footer slot numbers passed to mFooterHelper. Slot three is also repointed at the recommend
     * URL each time the support menu opens.
     */
    private static final int FOOTER_NUMBER_SECOND = 2;
    private static final int FOOTER_NUMBER_THIRD = 3;

    //----------------------------------------------------------------
	//	メニューの固定定数
	//----------------------------------------------------------------
	private static final int MENU_SELECT_A = 0;
	/**
	 * Item ids for the options menu. onPrepareOptionsMenu and onOptionsItemSelected look items up
	 * by these same ids, so the values must stay distinct.
	 */
	private static final int MENU_SELECT_B = 1;

	//サポートボタンの表示・非表示フラグ
	private static boolean isSupportOpen = false;

	/**
	 * Only read and reset in this class, in onPageFinished. Values 0 and 1 show nothing, 7 shows a
	 * dialog linking the billing help page, and any other value shows one linking the contact
	 * page. It is set back to 0 after a dialog so the dialog appears once.
	 */
	public static int chargeErrorReponseCode = 0;

	/**
	 * Guards against overlapping JoshigeAsyncTasks. onResume sets it before execute and
	 * doInBackground clears it when done. While it is true, onPageStarted also skips the problem
	 * report.
	 */
	public static boolean isJoshigeAsyncTask = false;
	/**
	 * Set before starting a SiteAsyncTask, for either ad-id registration or user status. In this
	 * class it is cleared only in the finally block of SiteChargeAsyncTask's request. While it
	 * stays true, onPageFinished takes its else branch and updates the footer itself.
	 */
	public static boolean isSiteAsyncTask = false;
	/**
	 * JSON key of the ad-id registration reply; a value of "1" counts as success.
	 */
	private static final String AD_ID_REGIST_PARAM_RESULT = "result";

	/**
	 * When non-empty at onResume, it is shown as a toast and the saved charge state is reset.
	 * Inside ACTION_FINISH it decides between reloading the page and only restoring the controls.
	 */
	public static String chargeErrorMessage = "";

	/**
	 * Static fields, so they point at the buttons of the most recently created instance of this
	 * activity.
	 */
	public static Button firstButton;
	public static Button secondButton;
	public static Button thirdButton;

	/**
	 * localPushButtonSetting follows the on/off buttons. localPushMasterSetting is not assigned in
	 * this class. onPause cancels every local push unless both are true, and onPageStarted
	 * schedules a push only when both are true.
	 */
	public static boolean localPushButtonSetting = true;
	public static boolean localPushMasterSetting = false;

	/**
	 * Resource-defined file names, resolved in onCreate and read from downloadDirectory.
	 */
	private String setting_file_name = "";
	private String local_push_message_file_name = "";
	/**
	 * The app's data directory with a trailing separator, so a file name can be joined to it
	 * directly.
	 */
	private String downloadDirectory = "";

	/**
	 * Set to null after destroy() in each path that tears the page down, which is why those paths
	 * check it for null first.
	 */
	private WebView webView;
	private Button reloadButton;
	private Button backButton;

	private Button menuButton;

	private ImageButton bgmOnButton;
	private ImageButton bgmOffButton;

	private ImageView imageMenuBackGround;
	private ImageButton localPushOnButton;
	private ImageButton localPushOffButton;

	private Button playMovieButton;
	private Button transferButton;
	private Button deviceavailableButton;
	private Button rulesButton;
	private Button purchasehistoryButton;
	private Button privacypolicyButton;
	private Button commercialtransactionButton;
	private ImageButton closeButton;
	private ImageButton aboutPlayButton;

	/**
	 * Set for connect, host lookup and timeout errors. While it is set, page start and finish show
	 * the error text and hide the WebView. The network dialog's OK clears it.
	 */
	private Boolean ErrorFlag = false;
	/**
	 * Set for unknown and redirect-loop errors. It blocks the back key, and onPageFinished clears
	 * it after hiding the transparent overlay and restoring its grey tint.
	 */
	private Boolean NotFoundErrorFlag = false;
	/**
	 * Keeps the error text visible through the next page start. It is cleared at the end of every
	 * onPageFinished.
	 */
	private Boolean textviewErrFlag = false;
	private Button contactButton;
	/**
	 * Each animation's end listener hides one view. inAnimation hides the WebView behind the
	 * opened menu, outAnimation hides the menu panel, and backviewOutAnimation hides the dimmed
	 * back view.
	 */
	private Animation inAnimation;
	private Animation outAnimation;
	private Animation backviewOutAnimation;

	/**
	 * True while the charge flow holds the screen. It blocks the back key and hides both options
	 * menu items unless NotFoundErrorFlag is set.
	 */
	private boolean isDisplayLock = false;

    private LinearLayout menuBarLayout;
    private RelativeLayout supportButtonLayout;
    private RelativeLayout menupopupLayout;
    private View menupopbackView;
    private View reloadView;
    private View textviewErr;
    private ProgressBar progressBar;
    /**
     * googleConnectionCount counts ChargeActivity retries while a platform response has no
     * signature data. jsgChargeResponseCount counts callback re-posts after an error status. Both
     * limits are compared with >=, so the count that first exceeds its limit triggers the give-up
     * branch.
     */
    private int googleConnectionCount = 0;
    private int jsgChargeResponseCount = 0;

	/**
	 * Kept as a field so the dialog listeners in onPageFinished can read the URL chosen for the
	 * error code.
	 */
	private String contactUrl;

	/**
	 * The start URL is worked out before setContentView. The dialogs raised here do not stop
	 * onCreate, so views are wired and the page loads behind them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		VLinkHelper.accessVLinkAPI();

		//----------------------------------------------------------------
        //	BGMの再生
        //----------------------------------------------------------------
		App.getBgmPlayer().setBgm(Bgm.BASE);

		//local setting file name
		setting_file_name = getString(R.string.setting_file);
		local_push_message_file_name = getString(R.string.local_push_message_file);

		// /data/data/<package>/
		downloadDirectory = getApplicationInfo().dataDir+File.separator;

		//----------------------------------------------------------------
		//	起動URLの取得
		//----------------------------------------------------------------
		if(transfer){
			// In transfer mode the page starts at the transfer start request.
			// checkExceptionalTransition blocks that same URL whenever transfer is false.
			topUrl = jsgPfUrl + getString(R.string.jsg_transfer_start_request_url)  + appId;
		}else{
			topUrl = mJoshigeCommonIf.getStartUrl();
			// The dialog cannot be cancelled, so the user's only way out is the exit button, which
			// finishes the activity.
			if(topUrl.equals("") && !transfer){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage("Unknown URL.");
				alertDialogBuilder.setPositiveButton("App Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				alertDialogBuilder.setCancelable(false);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}

			// The app id is added as the only query parameter: start URL + "?" + the app id
			// parameter name + appId.
			topUrl = topUrl + "?" + getString(R.string.jsg_access_param_app_id) + appId;

			// A start URL containing the test path asks for confirmation. OK just dismisses the
			// dialog and lets the load continue, while App Exit finishes.
			if(UriWrapper.containsPath(topUrl, getString(R.string.joshige_test_url)) && !transfer){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage("Connect to sandbox?");
				alertDialogBuilder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				alertDialogBuilder.setNegativeButton("App Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				alertDialogBuilder.setCancelable(false);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}

		// The layout must be set before findViews and every findViewById below, since they all
		// look up views in it.
		setContentView(R.layout.activity_webview);

		findViews();

		// The client is installed before any load, so the first page already goes through
		// onPageStarted and shouldOverrideUrlLoading.
		webView.setWebViewClient(new CustomWebViewClient());

		menupopbackView = findViewById(R.id.menupopbackView);
		// Both overlay views start hidden, so the check just below makes the WebView visible at
		// creation.
		menupopbackView.setVisibility(View.GONE);
		menupopupLayout = (RelativeLayout) findViewById(R.id.menupopupLayout);
		menupopupLayout.setVisibility(View.GONE);

		//----------------------------------------------------------------
		//	DomStorageの使用可能設定
		//----------------------------------------------------------------
		String databasePath = getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
		// DOM storage is enabled and given a private app directory as its database path.
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabasePath(databasePath);
		if(menupopbackView.getVisibility() == View.VISIBLE || menupopupLayout.getVisibility() == View.VISIBLE){
			webView.setVisibility(View.GONE);
		}else{
			webView.setVisibility(View.VISIBLE);
		}

		// Returning true consumes every touch while the menu overlay or panel is visible, so the
		// page underneath cannot be tapped.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(menupopbackView.getVisibility() == View.VISIBLE || menupopupLayout.getVisibility() == View.VISIBLE){
					return true;
				}
				return false;
			}
		});
		//----------------------------------------------------------------
		//	サポートボタンのサイズ設定
		//----------------------------------------------------------------
		int supportButtonHeight = (int) (displayWidth / SUPPORT_BUTTON_WIDTH * SUPPORT_BUTTON_HEIGHT);
		// The height scales with screen width to keep the design's proportions. If displayWidth is
		// twice SUPPORT_BUTTON_WIDTH, the bar is twice SUPPORT_BUTTON_HEIGHT.
		RelativeLayout.LayoutParams supportParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, supportButtonHeight);
		supportButtonLayout = (RelativeLayout) findViewById(R.id.supportBottomLayout);
		supportParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		supportButtonLayout.setLayoutParams(supportParams);

		//----------------------------------------------------------------
		//	メニューバーのサイズ設定
		//----------------------------------------------------------------
		int menubarHeight = (int) (displayWidth / FOOTER_WIDTH * FOOTER_HEIGHT);
		// The menu bar and its background image use the same width-based scaling, with
		// FOOTER_HEIGHT and FOOTER_BACKGROUND_HEIGHT as the design heights.
		RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, menubarHeight);
		menuBarLayout = (LinearLayout) findViewById(R.id.menuBarLayout);
		menuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menuBarLayout.setLayoutParams(menuParams);

		int menuBackGroundHeight = (int) (displayWidth / FOOTER_WIDTH * FOOTER_BACKGROUND_HEIGHT);
		imageMenuBackGround = (ImageView) findViewById(R.id.imageMenuBackGround);
		RelativeLayout.LayoutParams imageMenuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, menuBackGroundHeight);
		imageMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imageMenuBackGround.setLayoutParams(imageMenuParams);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The progress bar, reload view and error text start hidden. setLoading, onPageStarted and
		// onPageFinished show and hide them from here on.
		progressBar.setVisibility(View.GONE);
		reloadView = findViewById(R.id.reloadView);
		reloadView.setVisibility(View.GONE);
		textviewErr = findViewById(R.id.textViewError);
		textviewErr.setVisibility(View.GONE);

		reloadButton = (Button)findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ReloadButton_OnClick();
			}
		});

		backButton = (Button)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BackButton_OnClick();
			}
		});
		// The footer buttons go into the static fields declared above, so other code reaches these
		// instances.
		firstButton = (Button)findViewById(R.id.firstButton);
		firstButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				FirstButton_OnClick();
			}
		});
		secondButton = (Button)findViewById(R.id.secondButton);
		secondButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SecondButton_OnClick();
			}
		});
		//お勧めボタン追加
		thirdButton = (Button)findViewById(R.id.thirdButton);
		thirdButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ThirdButton_OnClick();
			}
		});
		//----------------------------------------------------------------
		//	フッター機能の無効化
		//----------------------------------------------------------------
		mFooterHelper.setFooterEnable(false, false, false);

		menuButton = (Button)findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MenuButton_OnClick();
			}
		});

		// Attached in MenuButton_OnClick and menupopClose. The end listeners finish each
		// transition by hiding the view that slid away.
		inAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein_anim);
		inAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation arg0) {}
			public void onAnimationRepeat(Animation arg0) {}
			public void onAnimationEnd(Animation arg0) {
				webView.setVisibility(View.GONE);
			}
        });
		outAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout_anim);
		outAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation arg0) {}
			public void onAnimationRepeat(Animation arg0) {}
			public void onAnimationEnd(Animation arg0) {
				menupopupLayout.setVisibility(View.GONE);
			}
    	});
		backviewOutAnimation = AnimationUtils.loadAnimation(this, R.anim.backview_slideout_anim);
		backviewOutAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation arg0) {}
			public void onAnimationRepeat(Animation arg0) {}
			public void onAnimationEnd(Animation arg0) {
				menupopbackView.setVisibility(View.GONE);
			}
    	});

		// Square close button sized with the same width ratio as the support bar and aligned to
		// the end of its row.
		int closeButtonSize = (int) (displayWidth / SUPPORT_BUTTON_WIDTH * CLOSE_BUTTON_SIZE);
		closeButton = (ImageButton)findViewById(R.id.closeButton);
		LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(closeButtonSize, closeButtonSize);
		closeParams.gravity = Gravity.END;
		closeButton.setLayoutParams(closeParams);
		closeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CloseButton_OnClick();
			}
		});
		aboutPlayButton = (ImageButton)findViewById(R.id.playButton);
		aboutPlayButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AboutplayButton_OnClick();
			}
		});
		bgmOnButton = (ImageButton)findViewById(R.id.bgmOnButton);
		bgmOffButton = (ImageButton)findViewById(R.id.bgmOffButton);
		// Both BGM buttons share one handler, which picks the direction from whichever button is
		// visible.
		bgmOnButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BgmButton_OnClick();
			}
		});
		bgmOffButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BgmButton_OnClick();
			}
		});
		localPushOnButton = (ImageButton)findViewById(R.id.localPushOnButton);
		localPushOnButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				LocalPushOnButton_OnClick();
			}
		});
		localPushOffButton = (ImageButton)findViewById(R.id.localPushOffButton);
		// The off button starts hidden. Which button is visible reflects localPushButtonSetting:
		// the on button means true.
		localPushOffButton.setVisibility(View.GONE);
		localPushOffButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				LocalPushOffButton_OnClick();
			}
		});

		//	ローカルプッシュの有効フラグが有効でなければ、プッシュを無効化
		if(!mLocalPushHelper.checkLocalPushFlag()){
			// When the helper's saved flag is not set, this acts like tapping the on button. That
			// shows the off state and sets localPushButtonSetting to false.
			LocalPushOnButton_OnClick();
		}

		contactButton = (Button)findViewById(R.id.contactButton);
		contactButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ContactButton_OnClick();
			}
		});
		playMovieButton = (Button)findViewById(R.id.playMovieButton);
		playMovieButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PlayMovieButton_OnClick();
			}
		});

		//引き継ぎ用ボタン　
		transferButton = (Button)findViewById(R.id.transferButton);
		transferButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TransferButton_OnClick();
			}
		});
		deviceavailableButton = (Button)findViewById(R.id.deviceavailableButton);
		deviceavailableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceAvailableButton_OnClick();
			}
		});
		rulesButton = (Button)findViewById(R.id.rulesButton);
		rulesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RulesButton_OnClick();
			}
		});

		commercialtransactionButton = (Button)findViewById(R.id.commercialtransactionButton);
		commercialtransactionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommercialTransactionButton_OnClick();
			}
		});
		privacypolicyButton = (Button)findViewById(R.id.privacypolicyButton);
		privacypolicyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PrivacyPolicyButton_OnClick();
			}
		});

		purchasehistoryButton = (Button)findViewById(R.id.purchaseHistoryButton);
		purchasehistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PurchaseHistoryButton_OnClick();
			}
		});
		//----------------------------------------------------------------
		//	フッター機能の無効化
		//----------------------------------------------------------------
		mFooterHelper.setFooterEnable(false, false, false);
		//----------------------------------------------------------------
		//	各種設定ファイル読み込み
		//----------------------------------------------------------------
		settingFileRead(setting_file_name);
		// Read after all views exist. settingFileRead passes the local push setting from the
		// setting file, then the push messages and the footer configuration are loaded.
		mLocalPushHelper.localPushMessageFileRead(local_push_message_file_name);
		mFooterHelper.FooterConfFileRead();
		//----------------------------------------------------------------
    	//	BGMの表示・非表示
    	//----------------------------------------------------------------
    	if (mJoshigeCommonIf.getBgmOnOff()) {
    		// Exactly one of the two BGM buttons is shown, matching the saved on/off preference.
    		bgmOnButton.setVisibility(View.VISIBLE);
    		bgmOffButton.setVisibility(View.GONE);
    	} else {
    		bgmOnButton.setVisibility(View.GONE);
    		bgmOffButton.setVisibility(View.VISIBLE);
    	}
		//----------------------------------------------------------------
        //	User Agent を設定
        //----------------------------------------------------------------
        String userVoltageAgentString = mJoshigeCommonIf.getUA();
        // The app's UA suffix is appended to the WebView's default agent. Later calls to
        // getUserAgentString on this WebView return the combined string.
        String userAgentString = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgentString + userVoltageAgentString);

		//----------------------------------------------------------------
        //	起動時の処理
        //----------------------------------------------------------------
        Intent intent = getIntent();
        String action = intent.getAction();
        if ( Intent.ACTION_VIEW.equals(action) ) {
            intent.getData();
        }

        // Saved cookies are restored for the start URL before the first load, in case the WebView
        // holds none for it.
        loadCookie(topUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        // The cache is cleared right before loading, so the start page is fetched fresh on each
        // creation.
        webView.clearCache(true);
        webView.setVerticalScrollbarOverlay(true);

        // SC-04E, L-05E ではソフトウェアレイヤーを使用
        if ("SC-04E".equals(Build.MODEL)) {
            // Fix LayerType softwareLayer(1)
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);

        } else if ("L-05E".equals(Build.MODEL)) {
            // Fix LayerType softwareLayer(1)
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
        }

        webView.loadUrl(topUrl);

		// An advertisement_flag of "0" enables the AdvHelper calls. The same check guards them in
		// onResume and onPageStarted.
		if(getString(R.string.advertisement_flag).equals("0")){
			AdvHelper adv = new AdvHelper();
			adv.registerInstall();
		}
	}

	@Override
	public void onRestart(){
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();

    	// The flag is copied and cleared at once, so it affects only this resume. The copy tells
    	// JoshigeAsyncTask to skip the popup banner request.
    	boolean popupBannerActiveFlag = popupBannerActive;

		popupBannerActive = false;

    	if(startNotify){
			// Prevents a second app-start task while one is still running, for example on quick
			// repeated resumes.
			if(!isJoshigeAsyncTask){
				// アプリ起動通知/端末登録/ポップアップバナーチェック
				isJoshigeAsyncTask = true;
				new JoshigeAsyncTask(JSG_ASYNC_MODE_APP_START, popupBannerActiveFlag).execute("");

				if(getString(R.string.advertisement_flag).equals("0")){
					AdvHelper adv = new AdvHelper();
					adv.registerAppStart();
				}
			}
    	}else{
    		// startNotify が false の場合は通信せずにフラグを戻す
			startNotify = true;
    	}

    	NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted, on each resume.
		notificationManager.cancelAll();

		// A pending charge error is shown once and then cleared. The saved charge state gets the
		// same reset as the give-up branch of startJsgChargeFlow: not resuming, empty request URL,
		// ACTION_NONE, saved.
		if(!chargeErrorMessage.equals("")){
			Toast toast = Toast.makeText(getApplicationContext(), chargeErrorMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			chargeErrorMessage = "";
			isDisplayLock = false;
			backButton.setEnabled(false);
			menupopbackView.setVisibility(View.GONE);
			// 決済処理情報のリセット
        	incompleteSettlementing = false;
        	mJoshigeChargeIf.saveRequestUrl("");
        	mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_NONE);
        	mJoshigeChargeIf.saveData();
        	mJoshigeChargeIf.saveSiteResultData();
			setResult(RESULT_CANCELED, null);
		}
    }

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();

		// Every local push is cancelled unless both the button setting and the master setting are
		// on. The helper's flag is saved on every pause either way.
		if(!localPushMasterSetting || !localPushButtonSetting){
			//	ローカルプッシュを全解除
			mLocalPushHelper.cancelAllLocalPush();
		}
		mLocalPushHelper.saveLocalPushFlag();
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onStop(){
		super.onStop();
	}

	/**
	 * Reloads the current page and closes the support menu if it is open.
	 */
	private void ReloadButton_OnClick() {
		webView.reload();
		menupopClose();
	}
	/**
	 * Goes back in WebView history when possible. With no history during a transfer, it clears all
	 * cookies, destroys the WebView and returns to NonmemberActivity. With no history outside a
	 * transfer, it does nothing.
	 */
	private void BackButton_OnClick() {
		if (webView.canGoBack()) {
			webView.goBack();
			menupopClose();
		}else if (transfer){
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			if(webView != null){
				webView.clearCache(true);
				webView.clearHistory();
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
				webView.destroy();
				webView = null;
			}
			Intent intent =
					new Intent(this, NonmemberActivity.class);
			startActivity(intent);
			finish();
		}
	}
	/**
	 * フッター1番目のボタン押下時の処理
	 */
	private void FirstButton_OnClick(){
		// 引き継ぎ中は戻る処理と同じ
		if(transfer){
			// While a transfer is in progress the first footer button behaves exactly like the
			// back button.
			if (webView.canGoBack()) {
				webView.goBack();
				menupopClose();
			}else if (transfer){
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				if(webView != null){
					webView.clearCache(true);
					webView.clearHistory();
					webView.stopLoading();
					webView.setWebChromeClient(null);
					webView.setWebViewClient(null);
					webView.destroy();
					webView = null;
				}
				Intent intent =
						new Intent(this, NonmemberActivity.class);
				startActivity(intent);
				finish();
			}
		}else {
			// Otherwise it loads the URL the footer helper holds for slot one and shows the
			// loading overlay until onPageFinished.
			webView.loadUrl(mFooterHelper.getFooterUrl(FOOTER_NUMBER_FIRST));
			setLoading();
			menupopClose();
		}
	}
	/**
	 * フッター2番目のボタン押下時の処理
	 */
	private void SecondButton_OnClick(){
		webView.loadUrl(mFooterHelper.getFooterUrl(FOOTER_NUMBER_SECOND));
		setLoading();
		menupopClose();
	}
	/**
	 * フッター3番目のボタン押下時の処理
	 */
	private void ThirdButton_OnClick(){
		webView.loadUrl(mFooterHelper.getFooterUrl(FOOTER_NUMBER_THIRD));
		setLoading();
		menupopClose();
	}
	/**
	 * The button toggles the menu. Opening it repoints footer slot three at the recommend image
	 * and a URL built with appId, and enables that button. It also sets isSupportOpen, which later
	 * setFooter calls pass on. The WebView is hidden when inAnimation ends.
	 */
	private void MenuButton_OnClick() {
		if(menupopupLayout.getVisibility() == View.VISIBLE){
			menupopClose();
		}else{
			menupopbackView.setVisibility(View.VISIBLE);
			menupopupLayout.setVisibility(View.VISIBLE);
			mFooterHelper.setFooterImage(FOOTER_NUMBER_THIRD, R.drawable.btn_recomend_andr);
			mFooterHelper.setFooterUrl(FOOTER_NUMBER_THIRD, getString(R.string.jsg_recommend_url) + appId, true);
			thirdButton.setEnabled(true);
			isSupportOpen = true;

			menupopbackView.startAnimation(inAnimation);
			menupopupLayout.startAnimation(inAnimation);
		}
	}
	private void CloseButton_OnClick() {
		menupopClose();
	}

	/**
	 * During a transfer this option shows the unavailable alert, as do the transfer and
	 * purchase-history options; contact, device, rules and policy pages stay reachable.
	 */
	private void AboutplayButton_OnClick() {
		if(transfer){
			unavailableOptionAlert();
		}else {
			// setSiteUrl builds the full site address from the resource path before loading it.
			webView.loadUrl(mJoshigeCommonIf.setSiteUrl(getString(R.string.aboutplay_url)));
			setLoading();
			menupopClose();
		}
	}

	/**
	 * A visible on button means BGM is playing. Tapping it stops playback and saves false.
	 * Otherwise true is saved and playback restarts with whatever Bgm the player currently holds.
	 */
	private void BgmButton_OnClick() {
		if (bgmOnButton.getVisibility() == View.VISIBLE) {
			bgmOnButton.setVisibility(View.GONE);
			bgmOffButton.setVisibility(View.VISIBLE);
			App.getBgmPlayer().stopPlay();
			mJoshigeCommonIf.saveBgmOnOff(false);
		} else {
			bgmOffButton.setVisibility(View.GONE);
			bgmOnButton.setVisibility(View.VISIBLE);
			mJoshigeCommonIf.saveBgmOnOff(true);
			Bgm bgm = App.getBgmPlayer().getBgm();
			App.getBgmPlayer().startPlay(bgm);
		}
	}
	/**
	 * The on button displays the enabled state, so tapping it turns local push off; the off button
	 * does the reverse.
	 */
	private void LocalPushOnButton_OnClick() {
		localPushOnButton.setVisibility(View.GONE);
		localPushOffButton.setVisibility(View.VISIBLE);
		localPushButtonSetting = false;
	}
	private void LocalPushOffButton_OnClick() {
		localPushOffButton.setVisibility(View.GONE);
		localPushOnButton.setVisibility(View.VISIBLE);
		localPushButtonSetting = true;
	}
	private void ContactButton_OnClick() {
		menupopClose();
		webView.loadUrl(jsgPfUrl + getString(R.string.jsg_contact_url)  + appId);
	}
	/**
	 * playMode is a static field read by MoviePlayerActivity, so it has to be set before starting
	 * that activity.
	 */
	private void PlayMovieButton_OnClick() {
		MoviePlayerActivity.playMode = getString(R.string.playmode_member);
		menupopClose();
		Intent intent =
				new Intent(this, MoviePlayerActivity.class);
		startActivity(intent);
	}
	/**
	 * 会員ID引き継ぎURL遷移
	 */
	private void TransferButton_OnClick() {
		// Blocked while already transferring; otherwise it opens the transfer top page built from
		// jsgPfUrl and appId.
		if(transfer){
			unavailableOptionAlert();
		}else {
			menupopClose();
			webView.loadUrl(jsgPfUrl + getString(R.string.jsg_transfer_top_url) + appId);
		}
	}
	/**
	 * 動作確認端末URL遷移
	 */
	private void DeviceAvailableButton_OnClick() {
		menupopClose();
		webView.loadUrl(jsgPfUrl + getString(R.string.jsg_device_available_url) + appId);
	}

	/**
	 * ご利用規約URL遷移
	 */
	private void RulesButton_OnClick() {
		menupopClose();
		webView.loadUrl(jsgPfUrl + getString(R.string.jsg_rules_url) + appId);
	}
	/**
	 * 商取法表記URL遷移
	 */
	private void CommercialTransactionButton_OnClick() {
		menupopClose();
		webView.loadUrl(jsgPfUrl + getString(R.string.jsg_commercial_transaction_url) + appId);
	}
	/**
	 * プライバシーポリシーURL遷移
	 */
	private void  PrivacyPolicyButton_OnClick() {
		menupopClose();
		webView.loadUrl(jsgPfUrl + getString(R.string.jsg_privacy_policy_url) + appId);
	}
	/**
	 * 購入歴URL遷移
	 */
	private void PurchaseHistoryButton_OnClick() {
		if(transfer){
			unavailableOptionAlert();
		}else {
			webView.loadUrl(mJoshigeCommonIf.setSiteUrl(getString(R.string.purchasehistory_url)));
			setLoading();
			menupopClose();
		}
	}

	/**
	 * 利用できない機能のアラートを表示
	 */
	private void unavailableOptionAlert(){
		// Shared by the options that are blocked during a transfer. OK only dismisses the dialog,
		// and it cannot be cancelled with back.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("This option is not available at the moment.");
		alertDialogBuilder.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				;
			}
		});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void findViews(){

    	// The initial scale is a percentage that treats 320 as the page width: a 640-pixel display
    	// gives 640 / 320 * 100 = 200, which shows the page at double size.
    	webView = (WebView)findViewById(R.id.webView);

    	float scaleRate = (displayWidth  / 320f) * 100;
		webView.getSettings().setSupportZoom(true);
		webView.setInitialScale((int) scaleRate);
	}

	/**
	 * Back always returns true, so the system never closes the activity with it. Navigation
	 * happens only with no not-found error, no display lock and the back button enabled. Other
	 * keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){

			if((!NotFoundErrorFlag) && (!isDisplayLock) && backButton.isEnabled()){
				if (webView.canGoBack()) {
					webView.goBack();
					menupopClose();
				}else if(transfer){
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					if(webView != null){
						webView.clearCache(true);
						webView.clearHistory();
						webView.stopLoading();
						webView.setWebChromeClient(null);
						webView.setWebViewClient(null);
						webView.destroy();
						webView = null;
					}
					Intent intent =
						new Intent(this, NonmemberActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}else{
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,MENU_SELECT_A,0,"Reload");
		menu.add(0,MENU_SELECT_B,0,"App Exit");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the charge flow locks the screen, both items are hidden, unless the lock came with
		// a not-found error.
		if (isDisplayLock && !NotFoundErrorFlag) {
			menu.findItem(MENU_SELECT_A).setVisible(false);
			menu.findItem(MENU_SELECT_B).setVisible(false);
		} else {
			menu.findItem(MENU_SELECT_A).setVisible(true);
			menu.findItem(MENU_SELECT_B).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reload leaves the menu open state to the WebView. Exit tears the WebView down and finishes,
	 * then reports false because it shares the default branch.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()){
		case MENU_SELECT_A:
			webView.reload();

			break;
		case MENU_SELECT_B:
			if(webView != null){
				webView.clearCache(true);
				webView.clearHistory();
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
				webView.destroy();
				webView = null;
			}

			finish();
			// default へフォールスルー
		default:
			ret = false;
			break;
		}
		return ret;
	}

	public boolean IsNetwork(){
		// Returns true when either the mobile or the Wi-Fi network reports CONNECTED; other
		// network types are not checked.
		ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State Mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		NetworkInfo.State Wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

		return Mobile == NetworkInfo.State.CONNECTED || Wifi == NetworkInfo.State.CONNECTED;
	}
	/**
	 * OK clears ErrorFlag but sets textviewErrFlag, so the error text stays up during the retry.
	 * It then reloads and shows the loading overlay.
	 */
	public void onNetworkErrorDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(R.drawable.icon_push);
		alertDialog.setTitle("Connection Error");
		alertDialog.setMessage("Check your signal and try again.");
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ErrorFlag = false;
				textviewErrFlag = true;
				webView.reload();
				setLoading();
			}
		});

		alertDialog.show();
	}

	/**
	 * The confirmation appears only when retryMessage is set and the saved response code is 0. The
	 * message carries the charge info id. OK unlocks the UI before restarting the flow, and every
	 * other case restarts the flow directly.
	 */
	private void reStartConfirmDialog(){
		if(retryMessage){
			if(mJoshigeChargeIf.getResponseCode() == 0){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage("Processing of your previous purchase will resume." + "(-" + mJoshigeChargeIf.getChargeInfoId() + ")");
	 			alertDialogBuilder.setPositiveButton("OK",
	 					new DialogInterface.OnClickListener() {
	 						public void onClick(DialogInterface arg0,int arg1) {
	 							isDisplayLock = false;
	 		        			menupopbackView.setVisibility(View.GONE);
	 		        			backButton.setEnabled(true);
								mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
	 		        			menuButton.setEnabled(true);
	 		        			startJsgChargeFlow();
	 						}
	 					});
	 			alertDialogBuilder.setCancelable(false);

	 			AlertDialog alertDialog = alertDialogBuilder.create();
	 			alertDialog.show();
			}else{
				startJsgChargeFlow();
			}
		}else{
			startJsgChargeFlow();
		}
	}
	/**
	 * Retry unlocks the UI and re-enters the flow. Cancel unlocks the UI and loads the site
	 * callback URL, or the start URL when there is none. Cancel also empties the saved request
	 * URL, so the next top-page visit does not resume this charge.
	 */
	private void errorConfirmDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("An error has occured."+ "(-" + mJoshigeChargeIf.getChargeInfoId() + ")");
		alertDialogBuilder.setPositiveButton("Retry",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0,int arg1) {
							isDisplayLock = false;
				   			menupopbackView.setVisibility(View.GONE);
				   			backButton.setEnabled(true);
				   			menuButton.setEnabled(true);
							mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
							startJsgChargeFlow();
						}
					});
		alertDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0,int arg1) {
							// キャンセルボタン時の処理
							isDisplayLock = false;
				   			menupopbackView.setVisibility(View.GONE);
				   			backButton.setEnabled(true);
							mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
				   			menuButton.setEnabled(true);
				   			if(!mJoshigeChargeIf.getSiteCallBackUrl().equals("")){
								webView.loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
				   			}else{
				   				// topUrl is reset to the normal start URL, which replaces a
				   				// transfer URL if one was in use.
				   				topUrl = mJoshigeCommonIf.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + appId;
								webView.loadUrl(mJoshigeCommonIf.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + appId);
				   			}
							mJoshigeChargeIf.saveRequestUrl("");
						}
				});
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	/**
	 * State machine driven by the saved charge action; each pass reads state back from storage.
	 * Saved charge data is reloaded for every action except ACTION_SITE, and the response and site
	 * result data are always reloaded.
	 */
	private void startJsgChargeFlow(){

		if(JsgChargeHelper.ACTION_SITE != mJoshigeChargeIf.getAction()){
			mJoshigeChargeIf.loadData();
		}
		mJoshigeChargeIf.loadResponseData();
		mJoshigeChargeIf.loadSiteResultData();

		switch(mJoshigeChargeIf.getAction()){
		// Buy and consume hand off to ChargeActivity. onActivityResult calls back into this
		// method, so the loop continues until the stored action changes.
		case JsgChargeHelper.ACTION_BUY:{
			startChargeActivity();
			break;
		}

		case JsgChargeHelper.ACTION_PLATFORM: {
			// A zero response with empty signature data is retried through ChargeActivity up to
			// SIGNATURE_RETRY_COUNT times. With a limit of 5, counts 1 to 5 retry and count 6
			// gives up. Giving up reloads the site callback (or the page) and unlocks the UI
			// without resetting the saved charge state.
			if(mJoshigeChargeIf.getResponseCode() == 0 && mJoshigeChargeIf.getSignatureData() == ""){
				googleConnectionCount++;
				if(SIGNATURE_RETRY_COUNT >= googleConnectionCount){
					startChargeActivity();
				}else{
					//サイトに再度通信
		   			if(!mJoshigeChargeIf.getSiteCallBackUrl().equals("")){
						webView.loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
		   			}else{
		   				webView.reload();
		   			}
		   			isDisplayLock = false;
		   			menupopbackView.setVisibility(View.GONE);
		   			backButton.setEnabled(true);
		   			menuButton.setEnabled(true);
					mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
				}
			}else{
				// Locks the whole screen (overlay, back, footer, menu) while the result is posted
				// to the site callback.
				isDisplayLock = true;
				menupopbackView.setVisibility(View.VISIBLE);
				backButton.setEnabled(false);
				mFooterHelper.setFooterEnable(false, false, false);
				menuButton.setEnabled(false);
				if(mJoshigeChargeIf.getErrorStatus() == 1){
					// Error status 1 allows up to JSG_CHARGE_RESPONSE_COUNT re-posts. With 3,
					// counts 1 to 3 post again and count 4 gives up: it unlocks, zeroes the
					// counter and wipes the saved charge state.
					jsgChargeResponseCount++;
					if(JSG_CHARGE_RESPONSE_COUNT >= jsgChargeResponseCount){
						mJoshigeChargeIf.setErrorStatus(0);
						// The error status is cleared before posting, and the body is
						// returnParamList() converted to bytes with the platform default charset.
						webView.postUrl(mJoshigeChargeIf.getCallBackUrl(), mJoshigeChargeIf.returnParamList().getBytes());
					}else{
						//サイトに再度通信
			   			if(!mJoshigeChargeIf.getSiteCallBackUrl().equals("")){
							webView.loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
			   			}else{
			   				webView.reload();
			   			}
			   			isDisplayLock = false;
			   			menupopbackView.setVisibility(View.GONE);
			   			backButton.setEnabled(true);
						mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
			   			menuButton.setEnabled(true);

			   			jsgChargeResponseCount = 0;
			        	// 決済処理情報のリセット
			        	incompleteSettlementing = false;
			        	mJoshigeChargeIf.saveRequestUrl("");
			        	mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_NONE);
			        	mJoshigeChargeIf.saveData();
			        	mJoshigeChargeIf.saveSiteResultData();
						setResult(RESULT_CANCELED, null);
					}
				}else{
					mJoshigeChargeIf.setErrorStatus(0);
					webView.postUrl(mJoshigeChargeIf.getCallBackUrl(), mJoshigeChargeIf.returnParamList().getBytes());
				}
			}
			break;
		}
		case JsgChargeHelper.ACTION_SITE: {
			// 決済処理が中断された場合、サイトに問い合わせ
			String defaultUserAgent = webView.getSettings().getUserAgentString();

			new SiteChargeAsyncTask( defaultUserAgent).execute("");

			break;
		}
		case JsgChargeHelper.ACTION_CONSUME:{
			startChargeActivity();
			break;
		}
		case JsgChargeHelper.ACTION_FINISH:{
        	// 決済処理情報のリセット
        	mJoshigeChargeIf.saveRequestUrl("");
			// Outside a resume, the page is refreshed when there is no error message, and the
			// controls are only restored when there is one.
			if(!incompleteSettlementing){
				if(chargeErrorMessage.equals("")){
					if(!mJoshigeChargeIf.getSiteCallBackUrl().equals("")){
						webView.loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
		   			}else{
		   				webView.reload();
		   			}
				}else{
		   			menupopbackView.setVisibility(View.GONE);
		   			menuButton.setEnabled(true);
		   			backButton.setEnabled(true);
					mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
				}
			}
        	mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_NONE);
        	mJoshigeChargeIf.saveData();
        	mJoshigeChargeIf.saveSiteResultData();
			// For a resumed charge, the completion dialog appears only with response code 0 and no
			// error message; its OK goes back to topUrl. incompleteSettlementing is cleared in
			// every resumed case.
			if(incompleteSettlementing && mJoshigeChargeIf.loadRequestUrl().equals("")){
				if(mJoshigeChargeIf.getResponseCode() == 0){
					if(!chargeErrorMessage.equals("")){
						menupopbackView.setVisibility(View.GONE);
						backButton.setEnabled(true);
						mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
						menuButton.setEnabled(true);
					}else{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder.setMessage("Undownloaded items have downloaded.");
			 			alertDialogBuilder.setPositiveButton("OK",
			 					new DialogInterface.OnClickListener() {
			 						public void onClick(DialogInterface arg0,int arg1) {
			 							isDisplayLock = false;
			 		        			menupopbackView.setVisibility(View.GONE);
			 		        			backButton.setEnabled(true);
										mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
			 		        			menuButton.setEnabled(true);
										// トップページへ遷移
							            webView.loadUrl(topUrl);
							            setLoading();
			 						}
			 					});
			 			alertDialogBuilder.setCancelable(false);

			 			AlertDialog alertDialog = alertDialogBuilder.create();
			 			alertDialog.show();
					}
				}
				// 復帰処理完了のリセット
				incompleteSettlementing = false;
			}
			break;
		}
		default:
			break;
		}
	}
	/**
	 * The action is used as the request code, so onActivityResult can tell buy from consume.
	 */
	private void startChargeActivity(){
		Intent intent = new Intent(this, ChargeActivity.class);
		startActivityForResult(intent, mJoshigeChargeIf.getAction());
	}
	/**
	 * resultCode and data are ignored; the request code alone decides whether the flow continues,
	 * and any other request code ends it here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(JsgChargeHelper.ACTION_BUY == requestCode){
			startJsgChargeFlow();
		}else if (JsgChargeHelper.ACTION_CONSUME == requestCode) {
			startJsgChargeFlow();
		}
	}

	class CustomWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
			// When checkExceptionalTransition has redirected a blocked URL, this callback does
			// nothing else for that load.
			if(!checkExceptionalTransition(url)){
				loadCookie(url);
				progressBar.setVisibility(View.VISIBLE);
				reloadView.setVisibility(View.VISIBLE);
				// The footer stays disabled until onPageFinished or the user-status task calls
				// setFooter again.
				mFooterHelper.setFooterEnable(false, false, false);
				webView.scrollTo(0,0);

				// In error mode the page stays hidden behind the error text. Otherwise the error
				// text shows only when textviewErrFlag carries over from the network dialog.
				if(ErrorFlag){
					textviewErr.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
				}else{
					progressBar.setVisibility(View.VISIBLE);
					reloadView.setVisibility(View.VISIBLE);
					if(textviewErrFlag){
						textviewErr.setVisibility(View.VISIBLE);
					}else{
						textviewErr.setVisibility(View.GONE);
					}
					webView.setVisibility(View.VISIBLE);
				}
				// Back mirrors the menu button, so the locks that disable the menu during a charge
				// also disable back.
				if(menuButton.isEnabled()){
					backButton.setEnabled(true);
				}else{
					backButton.setEnabled(false);
				}

				if(getString(R.string.advertisement_flag).equals("0")){
					AdvHelper adv = new AdvHelper();
					adv.registerUserEvent(url);
				}

				//----------------------------------------------------------------
		    	//	URLに応じたBGMの設定
		    	//----------------------------------------------------------------
	        	BgmHelper.getInstance().setBgmMode(url);

	        	//----------------------------------------------------------------
	        	//	SNSIDの取得
	        	//----------------------------------------------------------------
				if(UriWrapper.containsPath(url, siteUrl)){

		    		// On site pages the stored start data is reloaded. The token task runs
		    		// whenever an sns id exists. Ad-id registration runs only when the ad id, sns
		    		// id and start time are all non-empty, no site task is running and no success
		    		// has been saved yet.
		    		String adId = VLinkHelper.getVLinkAccd();
		        	mJoshigeCommonIf.loadAppStartData();
		        	String snsId = mJoshigeCommonIf.getAppSnsId();
		        	String appStartTime = mJoshigeCommonIf.getAppStartTime();

		        	if(!snsId.equals("")){
		        		new FCMTokenRegisterTask().execute();
		        	}
		        	if(!adId.equals("") &&
		        	   !snsId.equals("") &&
		        	   !appStartTime.equals(""))

		        	{
		            	if(!isSiteAsyncTask && !checkAdIdRegist()){

		            		isSiteAsyncTask = true;

		            		String defaultUserAgent = webView.getSettings().getUserAgentString();
		            		new SiteAsyncTask(SITE_ASYNC_MODE_AD_ID, defaultUserAgent, "").execute("");

		            	}
		        	}
		        	if(localPushButtonSetting && localPushMasterSetting){
			        	// Local push is scheduled per URL only when both the button setting and
			        	// the master setting are on.
			        	mLocalPushHelper.setLocalPush(url);
		        	}
				}
				//----------------------------------------------------------------
	        	//	決済再開処理
	        	//----------------------------------------------------------------
				if( !incompleteSettlementing && UriWrapper.containsPath(url, topUrl) ||
				    UriWrapper.containsPath(url, siteUrl  + getString(R.string.mypage_url)))
				{
		        	// && binds tighter than ||, so this runs for (not resuming and URL under
		        	// topUrl) or any URL under the mypage path. A saved request URL marks an
		        	// interrupted charge: the retry counter is reset and the URL is replayed as if
		        	// it had just been intercepted.
		        	if(!mJoshigeChargeIf.loadRequestUrl().equals("")){
			        	incompleteSettlementing = true;
			        	googleConnectionCount = 0;
			        	int result = mJoshigeChargeIf.handlingJsgUrl(mJoshigeChargeIf.loadRequestUrl());
						switch(result){
		            	case JsgChargeHelper.RESULT_FLOW:{
		            		startJsgChargeFlow();
		            		break;
		            	}
		    			case JsgChargeHelper.RESULT_ERROR: {
		               		errorConfirmDialog();
		        			break;
		        		}
		    			case JsgChargeHelper.RESULT_RESTART: {
		    				reStartConfirmDialog();
		        			break;
		        		}
		    			default:
		    				break;
						}
		        	}
				}
				//----------------------------------------------------------------
				//	問題レポートの送信
				//----------------------------------------------------------------
                if(!incompleteSettlementing && !transfer ){
                    // The problem report is sent only outside a charge resume, outside a transfer
                    // and while no app-start task is running.
                    if(!isJoshigeAsyncTask) {
                        mJoshigeLogIf.ProblemReport();
                    }
				}

			}
        }
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True cancels the WebView's own load and false lets it proceed. Charge URLs, link-key
			// URLs and app-control URLs are always consumed; only the final fallback returns
			// false.
			boolean bRet = true;

			if(mJoshigeChargeIf.checkJsgUrl(url)){
				// Any intercepted charge URL resets the signature retry counter, so each new
				// request starts with a full set of retries.
				googleConnectionCount = 0;
	        	if (url.startsWith("http://joshige/chargeRequest?send_data=")){

	        		int index = url.indexOf("?");
	        		if (index != -1) {
	    	    		// The value after the first '=' is taken, '_' is turned back into '+', and
	    	    		// the text is Base64-decoded. Braces and quotes are then stripped, leaving
	    	    		// key:value pairs for get_json_parameter. For example
	    	    		// {"product_id":"p1","u_charge_info_id":"9"} becomes
	    	    		// product_id:p1,u_charge_info_id:9. If the Base64 is invalid, the
	    	    		// undecoded value is parsed instead.
	    	    		int url_end = url.indexOf('=');
	    	    		String urlParam = url.substring(url_end + 1);
	    	    		urlParam = urlParam.replace("_", "+");

	    	    		try {
	    	    			byte[] outParamStrByte = Base64.decode(urlParam, Base64.NO_WRAP);
	    	    			urlParam = new String(outParamStrByte);
	    	    			urlParam = urlParam.replace("{", "");
	    	    			urlParam = urlParam.replace("}", "");

	    	    			urlParam = urlParam.replaceAll("\"", "");
	    	    		} catch(IllegalArgumentException e) {
	    	    			;
	    	    		} catch (Exception e) {
	    	    			throw new RuntimeException(e);
	    	    		}

		    	        String productId = mJoshigeCommonIf.get_json_parameter(urlParam, "product_id");
		    			String uChargeInfoId = mJoshigeCommonIf.get_json_parameter(urlParam, "u_charge_info_id");

						mJoshigeLogIf.saveChargeRequestData(productId,uChargeInfoId);
					}
		        }

				// The helper classifies the URL. A flow result marks a retry and enters the state
				// machine, error and restart results open their dialogs, and the load is consumed
				// in every case.
				int result = mJoshigeChargeIf.handlingJsgUrl(url);
				switch(result){
            	case JsgChargeHelper.RESULT_FLOW: {
            		retryProcess = true;
            		startJsgChargeFlow();
            		break;
            	}
    			case JsgChargeHelper.RESULT_ERROR: {
               		errorConfirmDialog();
        			break;
        		}
    			case JsgChargeHelper.RESULT_RESTART: {
    				reStartConfirmDialog();
        			break;
        		}
    			default: {
    				bRet = true;
    			}
				}

		    }else if(url.startsWith(getString(R.string.link_key))){
		    	// After the prefix is removed, each action key is looked up independently, so one
		    	// link can trigger several native actions in sequence.
		    	String s = url.replace(getString(R.string.link_key), "");

		    	//他アプリ起動
		    	String startPackageName = mJoshigeCommonIf.get_link_value(s, getString(R.string.app_start_access_key));
		    	if(startPackageName!=""){

		    		try {
						PackageManager pm = getPackageManager();
						// getApplicationInfo throws NameNotFoundException when the package is
						// missing. That sends the user to the market details page for that
						// package. An installed package is launched at its .LogoActivity class in
						// a new task.
						pm.getApplicationInfo(startPackageName,
		                		PackageManager.GET_META_DATA);
						Intent intent = new Intent();
						intent.setClassName(startPackageName, startPackageName + ".LogoActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
			    	} catch(PackageManager.NameNotFoundException e) {

			    		// 起動アプリが未インストールの場合、マーケットへ遷移
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + startPackageName));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

		        		bRet = true;
			    	}
		    	}

		    	String urlScheme = mJoshigeCommonIf.get_link_value(s, getString(R.string.url_scheme_access_key));
		    	if(urlScheme != ""){
		    		// Opens the given URI with any app that handles it. A failure to start an
		    		// activity is swallowed and the load is still consumed.
		    		try {
		    			Intent intent = new Intent(Intent.ACTION_VIEW);
		    			intent.setData(Uri.parse(urlScheme));
		    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			startActivity(intent);
		    		} catch(Exception e) {

						bRet = true;
					}
		    	}

		    	String saveImageUrl = mJoshigeCommonIf.get_link_value(s, getString(R.string.save_image_access_key));
		    	if(saveImageUrl != ""){
		    		// The download and save run off the UI thread, and the result is reported in a
		    		// dialog when done.
		    		new SaveImageAsyncTask(saveImageUrl).execute();
		    	}

		    	String accessWebUrl = mJoshigeCommonIf.get_link_value(s, getString(R.string.web_access_key));
		    	if(accessWebUrl != ""){
            		Uri uri = Uri.parse(accessWebUrl);
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            		startActivity(intent);
		    	}

		        String playMovieUrl = mJoshigeCommonIf.get_link_value(s, getString(R.string.play_movie));
				if(playMovieUrl != ""){
					MoviePlayerActivity.playMode = getString(R.string.playmode_member);
		            Intent intent =
		            		new Intent(WebviewActivity.this, MoviePlayerActivity.class);
		            startActivity(intent);
				}

				bRet = true;
		    }else{

				WebServiceController service = null;
				Uri uri = Uri.parse(url);
				try {
					// Only app-control scheme URLs produce a controller. Running it consumes the
					// load, and a failure while building it also returns true, so the URL is never
					// loaded in the page.
					service = createWebServiceController(uri);
					if(service != null){
						service.run();

			    		return true;
					}
				} catch (Exception e) {
					return bRet;
				}

				if(url.startsWith(getString(R.string.jsg_transfer_start_response_url))){
					//------------------------------------------------------------
					//	移行したユーザーの確認処理
					//------------------------------------------------------------
					String s = url.replace(getString(R.string.jsg_transfer_start_response_url), "");
					// The transfer response carries status, call_back and sns_id. Status "0" means
					// the account was confirmed; anything else offers a retry or a return to
					// NonmemberActivity.
					String paraStatus = mJoshigeCommonIf.get_parameter(s, "status");
					String paraCallback = mJoshigeCommonIf.get_parameter(s, "call_back");
					String snsId = mJoshigeCommonIf.get_parameter(s, "sns_id");

					if(paraStatus.equals("0")){
						try{
							// 成功時
							paraCallback = URLDecoder.decode(paraCallback,"UTF-8");
						}catch(UnsupportedEncodingException e){
							// 該当なし
						}
						// ユーザーの設定
						mJoshigeCommonIf.saveCallbackUrl(paraCallback);
						mJoshigeCommonIf.saveWebviewCookie(paraCallback);

						mJoshigeCommonIf.setAppSnsId(snsId);
						// The start time is emptied, so the ad-id registration in onPageStarted
						// stays skipped until a new start time is stored.
						mJoshigeCommonIf.setAppStartTime("");
			        	mJoshigeCommonIf.saveAppStartData();

						// VLINK付加
						VLinkHelper.accessVLinkAPI();

						// Posts a session check with call kind 1 and the saved cookie. The
						// anonymous task subclass does nothing with the response.
						BaseHttpRequest request = new BaseHttpRequest(RequestMethod.POST, HttpRequestUrlType.JOSHIGE, App.getInstance().getString(R.string.session_check_url));
			        	request.addParams("call_kind", "1");
			        	request.setAddCookie();
				    	BaseHttpRequestTask task = new BaseHttpRequestTask(){};
				    	task.execute(request);

						// メッセージ設定
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
						alertDialog.setTitle("User Confirmation Complete");
						alertDialog.setMessage("Data Transfer Complete");
						alertDialog.setCancelable(false);
						// transfer is cleared as soon as the dialog is built, before OK is
						// pressed. OK then loads the normal start URL and makes it topUrl.
						transfer = false;
						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								topUrl = mJoshigeCommonIf.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + appId;
								webView.loadUrl(mJoshigeCommonIf.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + appId);
							}
						});
						alertDialog.show();

					}else{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
						alertDialog.setTitle("Confirmation Error");
						alertDialog.setMessage("Incorrect ID or Password. Retry?");
						alertDialog.setCancelable(false);
						alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {


								// topUrl still holds the transfer start request here, so YES
								// restarts the confirmation.
								webView.loadUrl(topUrl);
							}
						});
						alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0,int arg1) {
								CookieManager cookieManager = CookieManager.getInstance();
								cookieManager.removeAllCookie();
								if(webView != null){
									webView.clearCache(true);
									webView.clearHistory();
									webView.stopLoading();
									webView.setWebChromeClient(null);
									webView.setWebViewClient(null);
									webView.destroy();
									webView = null;
								}
								Intent intent =
									new Intent(WebviewActivity.this, NonmemberActivity.class);
								startActivity(intent);
								finish();
							}
						});
						alertDialog.show();
					}

		    		bRet = true;

					//------------------------------------------------------------
					//	移行したユーザーの確認処理
					//------------------------------------------------------------
				}else if(mMailHelper.checkMailUrl(url)){
					// Mail URLs are handed to the mail helper instead of loading in the page.
					mMailHelper.startMail(url);
		    		bRet = true;
	    		}else{
	    			// Any other URL loads normally inside the WebView.
	    			bRet = false;
	    		}

		    }
			return bRet;
		}

		@Override
        public void onLoadResource(WebView view, String url){

        }
		@Override
        public void onPageFinished(final WebView view, String url){
			// Site result data is reloaded so the page URL can be compared with the latest charge
			// callback URL.
			mJoshigeChargeIf.loadSiteResultData();
			String chargeFinishUrl = mJoshigeChargeIf.getSiteCallBackUrl();

			// Until every footer button is released, each page finish asks the site for the user's
			// status, unless a site task is marked running. In that case the footer is refreshed
			// from the flags already held.
			if(!mFooterHelper.checkReleaseAllButton()){
				if(!isSiteAsyncTask){
					isSiteAsyncTask = true;
					String defaultUserAgent = webView.getSettings().getUserAgentString();
	    			new SiteAsyncTask(SITE_ASYNC_MODE_GET_USER_STATUS, defaultUserAgent, url).execute("");
				}else{
		    		mFooterHelper.checkFooterUrl(url);
					mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
					menuButton.setEnabled(true);
		    		progressBar.setVisibility(View.GONE);
		    		reloadView.setVisibility(View.GONE);
				}
			}else{
				// Once the helper reports every button released, no request is made and all five
				// flags are set to true.
				mypageFlag = true;
				closetFlag = true;
				battleFlag = true;
				roomFlag = true;
				interiorgachaFlag = true;
				mFooterHelper.checkFooterUrl(url);
				mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
				menuButton.setEnabled(true);
	    		progressBar.setVisibility(View.GONE);
	    		reloadView.setVisibility(View.GONE);
			}

			// The maintenance page unlocks the screen but keeps back disabled.
			if(UriWrapper.containsPath(url, jsgPfUrl + getString(R.string.maintenance_url))){
	    		isDisplayLock = false;
	   			menupopbackView.setVisibility(View.GONE);
	   			backButton.setEnabled(false);
	   			menuButton.setEnabled(true);
			}else if(!chargeFinishUrl.equals("") && UriWrapper.containsPath(url, chargeFinishUrl) ||
					url.startsWith("http://joshige/charge/chargeResponseError")){
	    		// A charge finish page or the response-error page unlocks the screen. The stored
	    		// error code then picks which help dialog, if any, to show.
	    		isDisplayLock = false;
	   			menupopbackView.setVisibility(View.GONE);
	   			backButton.setEnabled(false);
	   			menuButton.setEnabled(true);

	   			// 課金エラー
	   			if(chargeErrorReponseCode == 0 || chargeErrorReponseCode == 1){
	   				; // 何もしない

	   			}else if(chargeErrorReponseCode == 7){

	   				// Code 7 points the dialog's Information button at the billing help page;
	   				// other non-zero codes point it at the contact page.
	   				contactUrl = jsgPfUrl + getString(R.string.jsg_billing_help_url) + appId;
			        AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
			        alertDialog.setTitle("Billing Error");
			        alertDialog.setMessage("Unable to Make Additional Purchase.\nPlease refer to the FAQ/Help section and open a support inquiry for further assistance.");
			        alertDialog.setCancelable(false);
			        alertDialog.setPositiveButton("Information", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			        		webView.loadUrl(contactUrl);
			        	}
			        });
			        alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface arg0, int arg1) { ; }
			        });
			    	alertDialog.show();

			    	chargeErrorReponseCode = 0;
		    	}else{

		    		contactUrl = jsgPfUrl + getString(R.string.jsg_contact_url) + appId;
			        AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
			        alertDialog.setTitle("Billing Error");
			        alertDialog.setMessage("Unable to Make Additional Purchase.\nPlease refer to the FAQ/Help section and open a support inquiry for further assistance.");
			        alertDialog.setCancelable(false);
			        alertDialog.setPositiveButton("Information", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			        		webView.loadUrl(contactUrl);
			        	}
			        });
			        alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface arg0, int arg1) { ; }
			        });
			    	alertDialog.show();

			    	chargeErrorReponseCode = 0;
		    	}
	   		}

	    	// Error mode keeps the page hidden. Otherwise the page stays hidden only while the
	    	// support menu covers it.
	    	if(ErrorFlag){
	    		progressBar.setVisibility(View.GONE);
	    		reloadView.setVisibility(View.GONE);
	    		textviewErr.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
	    	}else{
	    		progressBar.setVisibility(View.GONE);
	    		reloadView.setVisibility(View.GONE);
	    		textviewErr.setVisibility(View.GONE);
	    		if(menupopbackView.getVisibility() == View.VISIBLE || menupopupLayout.getVisibility() == View.VISIBLE){
	    			webView.setVisibility(View.GONE);
	    		}else{
					webView.setVisibility(View.VISIBLE);
	    		}
	        }
	    	textviewErrFlag = false;

	    	// Undoes the transparent overlay that onReceivedError raised for unknown or
	    	// redirect-loop errors, restoring its semi-transparent grey tint.
	    	if(NotFoundErrorFlag){
	   			menupopbackView.setVisibility(View.GONE);
	   			menupopbackView.setBackgroundColor(Color.argb(127,128,128,128));
				NotFoundErrorFlag = false;
	    	}

	    	Bgm bgm = App.getBgmPlayer().getBgm();
	    	// Playback restarts after every finished page with the Bgm the player currently holds.
	    	App.getBgmPlayer().startPlay( bgm );

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        	// Connection-type errors switch to error mode and offer a reload. Unknown and
        	// redirect-loop errors raise a transparent overlay that blocks touches and the back
        	// key, then go back in history or to topUrl.
        	switch (errorCode) {
        	case WebViewClient.ERROR_CONNECT:
        	case WebViewClient.ERROR_HOST_LOOKUP:
        	case WebViewClient.ERROR_TIMEOUT:
        		ErrorFlag = true;
        		textviewErrFlag = true;
				onNetworkErrorDialog();
        		break;
        	case WebViewClient.ERROR_UNKNOWN:
        	case WebViewClient.ERROR_REDIRECT_LOOP:
        		menupopbackView.setBackgroundColor(Color.argb(0,128,128,128));
        		menupopbackView.setVisibility(View.VISIBLE);
        		NotFoundErrorFlag = true;
        		if(webView.canGoBack()){
        			webView.goBack();
        		}else{
        			webView.loadUrl(topUrl);
        		}
        		break;
        	default:
        		break;
        }
        }
        /**
         * 遷移制御
         * @param url	遷移先URL
         * @return		遷移を抑止した場合 true
         */
        private boolean checkExceptionalTransition(String url){

			// 引き継ぎ中でなければ引き継ぎ開始URLへは遷移しない
			if(!transfer){
				// Outside a transfer, the transfer start URL is refused by stepping forward in
				// history, and true tells onPageStarted to skip its work.
				if(UriWrapper.containsPath(url, jsgPfUrl + getString(R.string.jsg_transfer_start_request_url) + appId)){

					webView.goForward();
					return true;
				}
			}

            return false;
        }
    }

    //設定ファイル読み込み（スマートフォン版）
	private void settingFileRead(String fileName){

		// The value stays empty when the file is missing or no line matches, and the helper still
		// receives it.
		String localPushSetting = "";

		try {
			FileInputStream inputStream = new FileInputStream(new File(downloadDirectory, fileName));
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

			for (String keyWords = bufferedReader.readLine(); keyWords != null; keyWords = bufferedReader.readLine()) {// データを読み込む
				// 要求されたキーワードかどうか
				if (keyWords.startsWith(getString(R.string.local_push))) {
					// The last line that starts with the key wins. Its value is the line with the
					// key text removed.
					localPushSetting = keyWords.replace(getString(R.string.local_push), "");
				}
			}
			bufferedReader.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		mLocalPushHelper.setLocalPushNotice(localPushSetting);
	}

	/**
	 * Returns null for any scheme other than the app-control one. A constructor failure sends
	 * PARAM_ERROR to the page and rethrows, and the caller treats that as a consumed load.
	 */
	private WebServiceController createWebServiceController(Uri uri) throws Exception {
		WebServiceController controller = null;

		// LocalWebServiceの対応(スキームチェック)
		if (!(uri.getScheme()).equals(getString(R.string.app_controll)) ) return null;

		try {
			controller = new WebServiceController(webView, uri);
		} catch (Exception e) {
			WebDTO.sendError(webView, WebApiStatus.PARAM_ERROR);
			throw e;
		}

		return controller;
	}

    /**
     * Used only when the WebView has no cookie for the URL. The saved "Cookie" preference is split
     * on "; " and each piece is set separately: "a=1; b=2" becomes setCookie(url, "a=1; ") and
     * then setCookie(url, "b=2; "), with a sync after each.
     */
    private void loadCookie(String url){

    	// CookieSyncマネージャ取得
    	CookieSyncManager.createInstance(this);

    	// createInstance must run before getInstance, so it is called on every use.
    	CookieSyncManager.getInstance().startSync();

    	String cookie = CookieManager.getInstance().getCookie(url);

    	if(cookie == null || cookie.equals("")){
    		SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_name_login), MODE_PRIVATE);
    		String loadCookie = prefs.getString("Cookie", "");
    		if (loadCookie.length() != 0) {

    			// ローカルストレージに保持しているCookieをセットする
    			String saveCookie[] = loadCookie.split("; ", 0);
    			for (int i = 0; i < saveCookie.length; i++) {
    				CookieManager.getInstance().setCookie(url, saveCookie[i] + "; ");
    				CookieSyncManager.getInstance().sync();
    			}
    		}
    	}
    }

	/**
	 * Hides the page and shows the progress views and error text view, with the footer disabled
	 * until the next onPageFinished.
	 */
	private void setLoading(){
		textviewErr.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		reloadView.setVisibility(View.VISIBLE);
		mFooterHelper.setFooterEnable(false, false, false);
		webView.setVisibility(View.GONE);
	}

	/**
	 * Does nothing while the menu is closed. Otherwise the footer is restored without the support
	 * state, and the page is shown immediately while both overlays animate out and hide
	 * themselves.
	 */
	private void menupopClose(){
		// オプションアイコンメニューの閉じる処理
		if(menupopbackView.getVisibility() == View.VISIBLE || menupopupLayout.getVisibility() == View.VISIBLE){
			isSupportOpen = false;
			mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
			menuButton.setEnabled(true);

			webView.setVisibility(View.VISIBLE);
			menupopbackView.startAnimation(backviewOutAnimation);
			menupopupLayout.startAnimation(outAnimation);
		}
	}

	// 広告用idの送信が済んでいるかどうか
	private boolean checkAdIdRegist(){
		// False until saveAdIdRegistResult has stored a success, so registration is retried on
		// later site pages.
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name_ad_id_regist), MODE_PRIVATE);
		return pref.getBoolean(getString(R.string.preference_key_ad_id_regist_result), false);
	}

    //サイトJOSHIGE通信処理
    public class SiteAsyncTask extends AsyncTask<String, Integer, Long>
    {
    	String chargeResponseData = "";
    	String defaultUserAgent = "";
    	String pageUrl = "";
    	int asyncMode = 0;

    	/**
    	 * The mode selects which request doInBackground sends. The page URL is used only in
    	 * user-status mode, where it picks the footer state.
    	 */
    	public SiteAsyncTask(int _asyncMode, String _defaultUserAgent, String _url){
    		asyncMode = _asyncMode;
    		defaultUserAgent = _defaultUserAgent;
    		pageUrl = _url;
    	}

    	protected void onPreExecute() {}

		@Override
		protected Long doInBackground(String... unused)
		{

			if(SITE_ASYNC_MODE_GET_USER_STATUS == asyncMode){
				sendGetUserStatus();

				// 広告用idを送る
			}else if(SITE_ASYNC_MODE_AD_ID == asyncMode){
				Boolean goodData = false;
                try {
                	// Only a success is written, so a failed or thrown attempt leaves the flag
                	// unset for a later retry.
                	goodData = sendGetRequestAdIdRegist();
                    if(goodData){
                 	   saveAdIdRegistResult(goodData);
                    }
    			} catch (Exception e) {
    				;
    			}
			}

			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... unused)
		{
		}

		@Override
		protected void onPostExecute(Long unused)
		{
			// Only user-status mode updates the UI. It re-enables the menu and footer and hides
			// the loading views that onPageStarted showed.
			if(SITE_ASYNC_MODE_GET_USER_STATUS == asyncMode){
	    		mFooterHelper.checkFooterUrl(pageUrl);
				menuButton.setEnabled(true);
				mFooterHelper.setFooter(mFooterHelper.getFooterType(), isSupportOpen);
	    		progressBar.setVisibility(View.GONE);
	    		reloadView.setVisibility(View.GONE);

			}
		}

        /**
         *	広告用idの送信
         */
        protected Boolean sendGetRequestAdIdRegist(){
        	Boolean returnValue = false;

        	Date date = new Date();
			// The timestamp format has no separators, so a time of 14:05:09 ends in 140509.
			SimpleDateFormat dateFormat = mJoshigeCommonIf.getDateFormat("yyyyMMddHHmmss");
			String timeStamp = dateFormat.format(date);

			// パラメータを作成
			mJoshigeCommonIf.loadAppStartData();
			String getParamSnsId = getString(R.string.ad_id_regist_param_sns_id) + mJoshigeCommonIf.getAppSnsId();
			String getParamAdId = getString(R.string.ad_id_regist_param_ad_id) + VLinkHelper.getVLinkAccd();
			String getParamTerminalKey = getString(R.string.ad_id_regist_param_terminal_key) + VLinkHelper.getUniqueID();
			String getParamInstallDate = getString(R.string.ad_id_regist_param_install_date) + mJoshigeCommonIf.getAppStartTime();
			// Query order is sns id, ad id, terminal key and install date, each with its
			// resource-defined prefix, followed by the timestamp parameter.
			String getParams = getParamSnsId + "&" + getParamAdId + "&" + getParamTerminalKey + "&" + getParamInstallDate;
	    	String url = siteUrl + getString(R.string.ad_id_regist_request_url) +
	    			  		getParams + "&" +
	    			  		getString(R.string.site_param_timestamp) + timeStamp;
	    	String userVoltageAgentString = defaultUserAgent + mJoshigeCommonIf.getUA();

			// HTTP通信
	    	String json = mAsyncTaskHelper.sendGetHttpRequest(url, userVoltageAgentString, getString(R.string.site_async), true, true);

			if( json != null) {
				String result = mJoshigeCommonIf.get_json_parameter(json, AD_ID_REGIST_PARAM_RESULT);
				// Only a result of exactly "1" counts as registered; a missing or null reply gives
				// false.
				if(result.equals("1")){
					// 送信OK
					returnValue = true;
				}
			}

    		return returnValue;
        }

        /**
         * 広告用id送信結果の書き込み
         * @param result
         */
        private void saveAdIdRegistResult(boolean result){

		 	SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name_ad_id_regist), MODE_PRIVATE);
		 	SharedPreferences.Editor editor = pref.edit();
		 	editor.putBoolean(getString(R.string.preference_key_ad_id_regist_result), result);
	 		// commit writes synchronously, which is acceptable here because this runs on the
	 		// background thread.
	 		editor.commit();
        }
        /**
         * ユーザーの利用状況の取得
         */
        public void sendGetUserStatus(){
			// All flags are cleared first, so a failed request leaves every button locked.
			mypageFlag = false;
			battleFlag = false;
            closetFlag = false;
			roomFlag = false;
			interiorgachaFlag = false;

        	mJoshigeCommonIf.loadAppStartData();
			String snsId = mJoshigeCommonIf.getAppSnsId();

			String getParams = getString(R.string.site_param_sns_id) + "=" + snsId;

			Date date = new Date();
			SimpleDateFormat dateFormat = mJoshigeCommonIf.getDateFormat("yyyyMMddHHmmss");
			String timeStamp = dateFormat.format(date);

	    	String url = siteUrl + getString(R.string.get_user_status) +
	    			  		getParams + "&" +
	    			  		getString(R.string.site_param_timestamp) + timeStamp;
	    	String userVoltageAgentString = defaultUserAgent + mJoshigeCommonIf.getUA();
			// HTTP通信
	    	String json = mAsyncTaskHelper.sendGetHttpRequest(url, userVoltageAgentString, getString(R.string.site_async), true, true);

			if( json != null) {
				String status = mJoshigeCommonIf.get_json_parameter(json, getString(R.string.status));
				String mypage_release_flag = mJoshigeCommonIf.get_json_parameter(json, getString(R.string.mypage_release_flag));
				String battle_release_flag = mJoshigeCommonIf.get_json_parameter(json, getString(R.string.battle_release_flag));
				String closet_release_flag = mJoshigeCommonIf.get_json_parameter(json, getString(R.string.closet_release_flag));
				String room_release_flag = mJoshigeCommonIf.get_json_parameter(json, getString(R.string.room_release_flag));
				String interiorgacha_release_flag = mJoshigeCommonIf.get_json_parameter(json, getString(R.string.interiorgacha_release_flag));
				// Flags are assigned only when the status is "1", and each one becomes true only
				// for the literal text "true".
				if(status.equals("1")){
					mypageFlag = mypage_release_flag.equals("true");
					battleFlag = battle_release_flag.equals("true");
	                closetFlag = closet_release_flag.equals("true");
					roomFlag = room_release_flag.equals("true");
					interiorgachaFlag = interiorgacha_release_flag.equals("true");
				}
				if(mypageFlag && closetFlag && roomFlag && battleFlag && interiorgachaFlag) {
					// Saved only when all five are released, through the footer helper.
					mFooterHelper.saveReleaseAllButton(true);
				}
			}
        }
    }

    // Joshige通信処理
    public class JoshigeAsyncTask extends AsyncTask<String, Integer, Long>
    {
    	/**
    	 * The mode and the banner flag are captured at creation, because onResume clears the
    	 * static flag right after starting this task.
    	 */
    	int asyncMode = 0;
    	boolean popupBannerActiveFlag = false;

    	public JoshigeAsyncTask(int _asyncMode, boolean _popupBannerActiveFlag){
    		asyncMode = _asyncMode;
    		popupBannerActiveFlag = _popupBannerActiveFlag;
    	}
    	protected void onPreExecute() {}

		@Override
		protected Long doInBackground(String... unused)
		{

			// The app-start sequence is the popup banner check (unless suppressed), the app-start
			// notice, and then terminal registration outside a transfer.
			if(asyncMode == JSG_ASYNC_MODE_APP_START){
		    	try {

		    		//------------------------------------------------------------
		    		//	popupBannerがアクティブ状態でリスタートされた場合、フラグを取得してポップアップバナーの呼び出しを抑制
		    		//------------------------------------------------------------
		    		String activityName = "";
				 	Intent intent = getIntent();
				 	if(intent != null)
				 	{
				 		// An activity_name extra of "popupBanner" means the activity was reached
				 		// from the banner screen, which suppresses another banner request.
				 		activityName = intent.getStringExtra("activity_name");
				 		if(activityName == null){
				 			activityName = "";
				 		}
				 	}

		    		if(activityName.equals("popupBanner") ||
		    		   popupBannerActiveFlag ||
		    		   popupRestart ||
		    		   transfer){

		    			// ポップアップがアクティブだった箇所はリセット
		    			popupRestart = false;

		    		}else{
			    		// ポップアップバナー情報を取得
		    			if(mJoshigeCommonIf.checkPopupBannerRead()){
		    				sendGetRequestPopupBanner();
			    		}
		    		}

		    		// ActivityNameの削除
		    		if(!activityName.equals("")){
					 	// The extra is blanked so later resumes are not mistaken for returns from
					 	// the banner screen.
					 	intent.putExtra( "activity_name", "" );
		    		}

		    		// アプリ起動情報の送信処理
		    		sendGetRequestAppStart();

		    		if(!transfer){
		    			// 端末登録
		    			Boolean returnValue = false;
		    			int connectionCount = 0;
		    			// 端末キーを取得
		    			String terminalKey = mJoshigeCommonIf.getTerminalKey();

		    			// With a terminal key, registration is retried back to back until it
		    			// succeeds or RETRY_COUNT attempts have run. With 5, a fifth failure
		    			// forces the loop to end.
		    			if(terminalKey != ""){
		    				while(returnValue == false){
		    					returnValue = sendGetRequestTerminalRegist(terminalKey);
		    					connectionCount++;
		    					if(RETRY_COUNT <= connectionCount){
		    						returnValue = true;
		    					}
		    				}
		    			}else{
		    				isJoshigeAsyncTask = false;
		    			}
		    		}
		    	} catch (Exception e) {
		    		// Any exception ends the sequence early, and the running flag is still cleared
		    		// right after.
		    		;
		    	}
		    	// 起動通知の処理が終わったのでフラグを戻す
		    	isJoshigeAsyncTask = false;
         	    }

			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... unused)
		{
		}

		@Override
		protected void onPostExecute(Long unused)
		{
			if(asyncMode == JSG_ASYNC_MODE_APP_START){
			    // The stored popup ids decide this, not the latest request, so ids saved on an
			    // earlier start also open PopupbannerActivity.
			    if(!mJoshigeCommonIf.getPopupIds().equals("")){

			    	Intent intent = new Intent(WebviewActivity.this, PopupbannerActivity.class);
					intent.putExtra( "activity_name", "webview" );
					startActivity(intent);
			    }
			}
		}

        /**
         *	アプリ起動情報の送信処理
         */
        protected void sendGetRequestAppStart(){
        	String snsId = null;
	    	String url = jsgPfUrl + getString(R.string.jsg_app_start_url)  + appId;

	    	String userVoltageAgentString = mJoshigeCommonIf.getUA();

			// HTTP通信
	    	String json = mAsyncTaskHelper.sendGetHttpRequest(url, userVoltageAgentString, "", true, true);
			// The sns id and log flag from the reply are passed to the log helper.
			if( json != null) {
				snsId = mJoshigeCommonIf.get_json_parameter(json, "sns_id");
				String logFlag = mJoshigeCommonIf.get_json_parameter(json, "log_flag");
				mJoshigeLogIf.saveJoshigeLog(snsId, logFlag);
			}

		    //	インストール時のSNSIDが未保存の場合は保存する
        	mJoshigeCommonIf.loadAppStartData();
        	String installSnsId = mJoshigeCommonIf.getAppSnsId();
        	String installDate = mJoshigeCommonIf.getAppStartTime();

        	// Install data is written only while no sns id is stored, keeping the first recorded
        	// id. The start time is written back with its current value.
        	if(installSnsId.equals("")){
        		mJoshigeCommonIf.setAppSnsId(snsId);
        		mJoshigeCommonIf.setAppStartTime(installDate);
        		mJoshigeCommonIf.saveAppStartData();
        	}
        }

    	/**
         * 端末登録
         * @param terminalKey	jsg登録用registerID
         * @return	true:成功、false：失敗
         */
        protected Boolean sendGetRequestTerminalRegist(String terminalKey){
        	Boolean returnValue = false;
	    	String url = jsgPfUrl + getString(R.string.terminal_regist_request_url);
	    	String userVoltageAgentString = mJoshigeCommonIf.getUA();

	    	// Sent as POST form fields: terminal key, app id and the VLinkHelper unique id.
	    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("terminal_key", terminalKey));
			params.add(new BasicNameValuePair("app_id", appId));
			params.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));

			// HTTP通信
	    	String statusCode = mAsyncTaskHelper.sendPostHttpRequest(url, userVoltageAgentString, getString(R.string.jsg_async), true, false,
	    																params);

			if(statusCode != null){
				//プレフィックス除去
				statusCode = statusCode.replace(getString(R.string.terminal_regist_response_url), "");

				//先頭が「status=0」なら成功
				if(statusCode.startsWith("status=") && statusCode.substring(7,8).equals("0")){
					returnValue = true;
				}

			}
            return returnValue;
        }

        /**
         *	ポップアップバナー情報の取得
         */
        protected void sendGetRequestPopupBanner(){

    		// The reply has a resource-defined prefix, which is stripped before its status is
    		// read.
    		String url = jsgPfUrl + getString(R.string.pop_up_banner_request_url);
	    	String userVoltageAgentString = mJoshigeCommonIf.getUA();

	    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("app_id", appId));

			// HTTP通信
	    	String json = mAsyncTaskHelper.sendPostHttpRequest(url, userVoltageAgentString, getString(R.string.jsg_async), true, false,
															params);
			if(json != null){
				//プレフィックス除去
				json = json.replace(getString(R.string.pop_up_banner_response_url), "");

				String status = mJoshigeCommonIf.get_json_parameter(json, "status");

		 		if (status.equals(POPUP_BANNER_STATUS_OK)) { // status(0)

		 			// popupIds が存在するか確認する
		 			String popupBannerData =  "";
		 			String popupIds = "";

		 			// Everything after the first '[' is taken, and braces, quotes and ']' are
		 			// removed. For example [{"id":"3"},{"id":"5"}] becomes id:3,id:5, the form
		 			// savePopupIds receives.
		 			int index = json.indexOf("[");
		 			if (index != -1) {
		 				popupBannerData = json.substring(index + 1);

		 				// JSON読み込み
		 				try {
		 					popupBannerData = popupBannerData.replace("{", "");
		 					popupBannerData = popupBannerData.replace("}", "");

		 					// " と ] を除去
		 					popupBannerData = popupBannerData.replaceAll("\"","");
		 					popupBannerData = popupBannerData.replace("]", "");

		 					popupIds = popupBannerData;
		 				} catch(IllegalArgumentException e) {
		 	    			;
		 	    		} catch (Exception e) {
		 	    			throw new RuntimeException(e);
		 	    		}
					}

					// Ids are saved only when non-empty, so an empty list keeps the previously
					// stored ids.
					if(!popupIds.equals("")){
						mJoshigeCommonIf.savePopupIds(popupIds);
					}
				}
			}

        }

    }

    // サイト決済通知処理
    public class SiteChargeAsyncTask extends AsyncTask<String, Integer, Long>
    {
    	String chargeResponseData = "";
    	String defaultUserAgent = "";

    	public SiteChargeAsyncTask(String _defaultUserAgent){
    		defaultUserAgent = _defaultUserAgent;
    	}

    	protected void onPreExecute() {}

		@Override
		protected Long doInBackground(String... unused)
		{
    		// Runs off the UI thread. It yields an empty string when there is no URL or the
    		// request fails.
    		chargeResponseData = sendGetChargeSiteRequest();

			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... unused)
		{
		}

		@Override
		protected void onPostExecute(Long unused)
		{
			// chargeNotice turns the site's reply into the same result codes as handlingJsgUrl,
			// and they are dispatched the same way.
			int resultNotice = mJoshigeChargeIf.chargeNotice(chargeResponseData);
			switch(resultNotice){
        	case JsgChargeHelper.RESULT_FLOW: {
        		retryProcess = true;
        		startJsgChargeFlow();
        		break;
        	}
			case JsgChargeHelper.RESULT_ERROR: {
           		errorConfirmDialog();
    			break;
    		}
			case JsgChargeHelper.RESULT_RESTART: {
				reStartConfirmDialog();
    			break;
    		}
			default:
				break;
			}
		}

      //************************************************************
        //		サイトに決済結果を問い合わせ
        //************************************************************
        protected String sendGetChargeSiteRequest(){
        	String returnValue = "";

        	String url = getResponseNextUrl();
        	// An empty URL skips the request, and the empty reply then goes to chargeNotice.
        	if(!url.equals("")){
        		// URI情報の作成
        		HttpGet httpGetObj = new HttpGet(url);

            	String userVoltageAgentString = defaultUserAgent + mJoshigeCommonIf.getUA();

            	DefaultHttpClient httpClientObj = new DefaultHttpClient();
            	HttpParams httpParamsObj = httpClientObj.getParams();

            	InputStream inputStreamObj = null;
            	InputStreamReader inputStreamReaderObj = null;
            	BufferedReader bufferedReaderObj = null;

    	    	// Redirects are not followed and expect-continue is off. Connect and read timeouts
    	    	// are 5 and 10 seconds, and the request carries the combined user agent.
    	    	httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
            	HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
            	// if connection is established within time, nothing happen
            	HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5 * 1000);
            	// if data fragment is received within time, nothing happen
            	HttpConnectionParams.setSoTimeout(httpParamsObj, 10 * 1000);
            	httpParamsObj.setParameter("http.useragent", userVoltageAgentString);

            	String cookie = CookieManager.getInstance().getCookie(url);

            	// The WebView's cookies for the URL are copied into the request, so the site sees
            	// the same session as the page.
            	httpGetObj.setHeader("Cookie", cookie);

            	try {
                	// request is sent
            		HttpResponse httpResponseObj = httpClientObj.execute(httpGetObj);
                	// check if the result code is an error code
                	if(httpResponseObj.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
                		// Get input stream of data fragment
                		inputStreamObj = httpResponseObj.getEntity().getContent();
                		// Any status below 400 has its body read, including 3xx replies, since
                		// redirects are not followed.
                		inputStreamReaderObj = new InputStreamReader(inputStreamObj);
                		bufferedReaderObj = new BufferedReader(inputStreamReaderObj);

                		StringBuilder stringBuilderObj = new StringBuilder();
                		while (true) {
                			String sLine = bufferedReaderObj.readLine();
                			if (sLine != null) {
                				stringBuilderObj.append(sLine + "\r\n");
                			}else{
                				break;
                			}
                		}

                		returnValue = stringBuilderObj.toString();
                		// Lines are joined with CRLF and then every CRLF is removed, so the body
                		// ends up as its lines joined with no separator.
                		returnValue = returnValue.replace("\r\n", "");
                	}
            	} catch(Exception e) {
            	} finally{
                	// The site task flag is cleared whether or not the request succeeded, before
                	// the streams are closed.
                	isSiteAsyncTask = false;
                    try {
                    	if (bufferedReaderObj != null) {
                    		bufferedReaderObj.close();
                    	}
                    	if (inputStreamObj != null) {
                    		inputStreamObj.close();
                    	}
                    	if (inputStreamReaderObj != null) {
                    		inputStreamReaderObj.close();
                    	}
                    } catch (IOException ie) {}
            	}
        	}

        	return returnValue;
    	}

        // 次のURLを作成する
		private String getResponseNextUrl(){

			String getParam = "";
			StringBuilder sb = new StringBuilder();

			Date date = new Date();
			SimpleDateFormat dateFormat = mJoshigeCommonIf.getDateFormat("yyyyMMddHHmmss");
			String timeStamp = dateFormat.format(date);

			try {
				sb.append(mJoshigeChargeIf.getResponseNextUrl());
	 			// The separator depends on whether the next URL already has a query: "…/p" gets
	 			// "?", and "…/p?x=1" gets "&" before send_data.
	 			if (Uri.parse(mJoshigeChargeIf.getResponseNextUrl()).getQuery() != null) {
	 				sb.append("&");
	 			} else {
	 				sb.append("?");
	 			}

				// The site parameter list is URL-encoded as UTF-8 and followed by the timestamp.
				// Any other exception returns an empty URL, which skips the request.
				getParam = URLEncoder.encode(mJoshigeChargeIf.returnSiteParamList(), "utf-8");
				sb.append("send_data=" + getParam);
				sb.append("&" + getString(R.string.site_param_timestamp) + timeStamp);
				return new String(sb);
			} catch (UnsupportedEncodingException e) {
				sb.append("send_data=" + getParam);
				sb.append("&" + getString(R.string.site_param_timestamp) + timeStamp);
				return new String(sb);
			}catch(Exception e){
			}
			return  "";
		}
	}

    // 画像の保存
    public class SaveImageAsyncTask extends AsyncTask<String, Integer, Long>
    {
    	String _dlImageUrl;
    	boolean _saveImage;
    	public SaveImageAsyncTask(String dlImageUrl){
    		_dlImageUrl = dlImageUrl;
    	}

    	protected void onPreExecute() {}

		@Override
		protected Long doInBackground(String... params) {
			// The result is kept in a field, since onPostExecute reports it in a dialog.
			_saveImage = saveImage();
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... unused)
		{
		}

		@Override
		protected void onPostExecute(Long unused)
		{
			String alertMessage = "";
			if(_saveImage){
				alertMessage = "Image saved.";
			}else{
				alertMessage = "Image saving failed.";
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebviewActivity.this);
			alertDialogBuilder.setMessage(alertMessage);
			alertDialogBuilder.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					;
				}
			});
			alertDialogBuilder.setCancelable(false);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

		}

		private boolean saveImage() {
	    	Bitmap saveImage = null;
	    	boolean returnValue = false;

	    	try {
	    		saveImage = getBitmapImage();

	    		// Saving needs both a decoded bitmap and mounted external storage; otherwise the
	    		// result is false.
	    		if(saveImage != null && sdcardWriteReady()){
	    			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/images/");
	    			if(!file.exists()){
	    			file.mkdir();
	    			}
	    			// The file is named from the current millisecond time and written as JPEG at
	    			// quality 100 into the images directory of external storage.
	    			String saveImagePath = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
	    			FileOutputStream out = new FileOutputStream(saveImagePath);

	    			saveImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

	    			out.flush();
	    			out.close();

	    			String[] paths = {saveImagePath};
	    			String[] mimeTypes = {"image/jpeg"};

	    			// The media scanner is told about the new file, so other apps can list it.
	    			MediaScannerConnection.scanFile(getApplicationContext(),
	    								  paths, mimeTypes,
	    			                      null);
	    			returnValue = true;
	    		}
	    	} catch(Exception e) {
	    		;
	    	}

	    	return returnValue;
		}

		private Bitmap getBitmapImage(){
	    	Bitmap bmp =null;

	    	try{
	    		DefaultHttpClient httpClient = new DefaultHttpClient();
	    		HttpGet hg = new HttpGet(_dlImageUrl);
	    		HttpResponse httpResponse = httpClient.execute(hg);

	    		// Only a 200 reply is decoded. abort() then releases the connection, and any other
	    		// status or an I/O error yields null.
	    		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	    			bmp = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());
	    			hg.abort();
	    		}
	    	} catch(ClientProtocolException e) {
	    		bmp = null;
	    	} catch(IOException e) {
	    		bmp = null;
	    	}
	    	return bmp;
		}

		private boolean sdcardWriteReady(){
	    	// Writing is possible only when external storage reports itself mounted.
	    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

    }

}
