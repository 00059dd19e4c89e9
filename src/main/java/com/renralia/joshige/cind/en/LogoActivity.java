/*
 * Runs the launch screen. It shows the logo, checks a stored login session when one exists, then
 * asks the server for the version of each of seven configuration text files and brings the local
 * copies up to date before fading the logo and opening AttentionActivity. Control passes from
 * onCreate to sendGetCheckSession (only when an SNS id is stored) and on to
 * sendDownloadVersionRequest. That callback either fades out at once or starts AsyncFileDownload,
 * whose onPostExecute fades out. The server versions are held in fields, which the callback fills
 * and the download task compares per file with the saved versions, while copyLocal fills gaps from
 * bundled assets.
 */
package com.renralia.joshige.cind.en;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;

import com.renralia.joshige.cind.en.adv.VLinkHelper;
import com.renralia.joshige.cind.en.async.BaseHttpRequest;
import com.renralia.joshige.cind.en.async.BaseHttpRequestTask;
import com.renralia.joshige.cind.en.async.HttpRequestUrlType;
import com.renralia.joshige.cind.en.async.RequestMethod;
import com.renralia.joshige.cind.en.bgm.Bgm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LogoActivity extends BaseActivity {

	/**
	 * Spinner for the network phase. Each showProgressDialog call replaces it with a new dialog,
	 * and it is set to null when a fade starts.
	 */
	private ProgressDialog dialog;
	/**
	 * Base URL for the file downloads: siteUrl plus SETTING_FILES_DOWNLOAD_URL. Each file URL is
	 * this plus one of the *_DOWNLOAD_FILE_NAME constants.
	 */
	private String downloadUrl;

	// ロゴ表示部分
	private RelativeLayout image;

	// ダウンロードバージョン（サーバー）
	private String downloadVersion = "";
	/**
	 * Per-file versions from the server response. The download task compares each with the
	 * matching saved version to decide which files to fetch, and stores it once that file has been
	 * renamed into place.
	 */
	private String settingVersion = "";
	private String battleBgmConfVersion = "";
	private String roomBgmConfVersion = "";
	private String albumBgmConfVersion = "";
	private String stopBgmConfVersion = "";
	private String footerConfVersion = "";
	private String localPushMessageVersion = "";

	/**
	 * Horizontal progress dialog of AsyncFileDownload. It is created in onPreExecute, then
	 * dismissed and cleared in onPostExecute or onCancelled.
	 */
	private ProgressDialog downloadDialog;
	/**
	 * Task that cancelLoad stops when the activity pauses or stops; while it is null, cancelLoad
	 * does nothing.
	 */
	private AsyncFileDownload asyncFileDownloading;
	/**
	 * Per-file state of the download loop. downloadComplete is set once a response has been
	 * handled, and downloadCancel on an error, an error page or cancellation. A file is renamed
	 * and its version stored only when the first is true and the second is false.
	 */
	private boolean downloadComplete = false;
	private boolean downloadCancel = false;

	/**
	 * Final local names of the seven files, read from string resources in onCreate. Downloads are
	 * renamed to these names, and copyLocal opens assets by them.
	 */
	private String settingFileName = "";
	private String battleBgmConfFileName = "";
	private String roomBgmConfFileName = "";
	private String albumBgmConfFileName = "";
	private String stopBgmConfFileName = "";
	private String footerConfFileName = "";
	private String localPushMessageFileName = "";

	/**
	 * Files the download task will fetch, filled in doInBackground with the bare-name File objects
	 * created there; both loops match entries by identity or by name.
	 */
	private ArrayList<File> downloadFileList = new ArrayList<>();

	/**
	 * Application data directory with a trailing separator. The final files and the temporary
	 * download files both sit directly in it.
	 */
	private String downloadDirectory = "";
	/**
	 * Expected location of the file that openFileOutput writes in copyLocal, from which the copied
	 * asset is moved into downloadDirectory.
	 */
	private String copyDirectory = "";

	/**
	 * Keys of the JSON object in the version response. A missing key makes getString throw, which
	 * sends the callback into its fallback branch.
	 */
	private static final String DOWNLOAD_VERSION = "download_file_version";
	private static final String SETTING_VERSION = "setting_file_version";
	private static final String BATTLE_KEYWORDS_VERSION = "battle_bgm_conf_file_version";
	private static final String ROOM_KEYWORDS_VERSION = "room_bgm_conf_file_version";
	private static final String ALBUM_KEYWORDS_VERSION = "album_bgm_conf_file_version";
	private static final String STOP_KEYWORDS_VERSION = "stop_bgm_conf_file_version";
	private static final String FOOTER_KEYWORDS_VERSION = "footerbar_conf_file_version";
	private static final String LOCAL_PUSH_MESSAGE_VERSION = "local_push_message_conf_file_version";

	/**
	 * Server path under siteUrl that holds the downloadable configuration files.
	 */
	private static final String SETTING_FILES_DOWNLOAD_URL = "/files/appli_downloads/androidapp/settings/";

	/**
	 * Each name is both the last URL segment requested under downloadUrl and the temporary file
	 * name in downloadDirectory while that file downloads.
	 */
	private static final String SETTING_DOWNLOAD_FILE_NAME = "settings.txt";
	private static final String BATTLE_BGM_DOWNLOAD_FILE_NAME = "battle_music_play_url.txt";
	private static final String ROOM_BGM_DOWNLOAD_FILE_NAME = "room_music_play_url.txt";
	private static final String ALBUM_BGM_DOWNLOAD_FILE_NAME = "album_music_play_url.txt";
	private static final String STOP_BGM_DOWNLOAD_FILE_NAME = "music_stop_url.txt";
	private static final String FOOTER_DOWNLOAD_FILE_NAME = "footer_pattern_url.txt";
	private static final String LOCAL_PUSH_DOWNLOAD_FILE_NAME = "local_push_message.txt";

	/**
	 * Reads the file names and paths used by the rest of the class, then starts the first request.
	 * The version request completes asynchronously, so showing the spinner right after starting it
	 * still puts the dialog in place before the callback dismisses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo);

		App.getBgmPlayer().setBgm(Bgm.NON);

		settingFileName = getString(R.string.setting_file);
		battleBgmConfFileName = getString(R.string.battle_conf_file);
		albumBgmConfFileName = getString(R.string.album_conf_file);
		roomBgmConfFileName = getString(R.string.room_conf_file);
		stopBgmConfFileName = getString(R.string.stop_conf_file);
		footerConfFileName = getString(R.string.footer_conf_file);
		localPushMessageFileName = getString(R.string.local_push_message_file);
		
		downloadUrl = siteUrl + SETTING_FILES_DOWNLOAD_URL;
		// The trailing separator lets bare file names be appended directly when building paths.
		downloadDirectory = getApplicationInfo().dataDir + File.separator;
		copyDirectory = downloadDirectory + "/files/";

		image = (RelativeLayout) findViewById(R.id.logoView);
		image.setVisibility(View.VISIBLE);

		mJoshigeCommonIf.loadAppStartData();
		// A stored SNS id means a session may exist, so it is checked first. With no id, the
		// version request starts at once.
		if (!mJoshigeCommonIf.getAppSnsId().equals("")) {
			// CookieSyncManager.getInstance fails unless createInstance has been called first.
			CookieSyncManager.createInstance(this);
			CookieSyncManager.getInstance().startSync();

			// セッションの有効判定
			sendGetCheckSession();
		} else {
			sendDownloadVersionRequest();
			showProgressDialog("Acquiring Data...");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Both onPause and onStop call cancelLoad. A second call has no further effect, because
		// cancelling an already cancelled AsyncTask changes nothing.
		cancelLoad();
	}

	@Override
	public void onStop() {
		super.onStop();

		cancelLoad();
	}

	// タスクの有無が不明なのでまとめてキャンセル
	private void cancelLoad() {
		// ダウンロード一時停止
		if (asyncFileDownloading != null) {
			// cancel(false) does not interrupt the worker thread. The copy loop in doInBackground
			// sees it through isCancelled, and AsyncTask then calls onCancelled instead of
			// onPostExecute.
			asyncFileDownloading.cancel(false);
		}
	}

	/**
	 * Restores a bundled default by copying the asset of the same name into the app files
	 * directory, then moving it into downloadDirectory, where the existence checks look. Any
	 * exception is swallowed, which leaves the file absent.
	 */
	private void copyLocal(String fileName) {

		try {

			AssetManager assetManager = getResources().getAssets();
			InputStream inputStream = assetManager.open(fileName);
			FileOutputStream outputStream = openFileOutput(fileName, MODE_PRIVATE);

			// Copies in 4096-byte chunks until read returns -1. For example, a 10000-byte asset is
			// written in passes of 4096, 4096 and 1808 bytes.
			int DEFAULT_BUFFER_SIZE = 4096; // バッファサイズ
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n = 0;

			while ( (n = inputStream.read( buffer )) != -1 ) {
				outputStream.write( buffer, 0, n );
			}

			outputStream.close();
			inputStream.close();

			// ローカルファイルの移動
			File copyFile = new File(copyDirectory, fileName);
			File renameFile = new File(downloadDirectory, fileName);
			// The boolean result of renameTo is ignored. If the move fails, the copy stays in the
			// files directory.
			copyFile.renameTo(renameFile);

		} catch (FileNotFoundException e) {

		} catch (Exception e) {

		}

	}

	/**
	 * Creates a fresh spinner on each call and stores it in dialog. setCancelable(false) keeps the
	 * back key from closing it while a request is in flight.
	 */
	private void showProgressDialog(String message) {
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		dialog.show();
		dialog.setCancelable(false);
	}

	// ダウンロードバージョン取得通信
	private void sendDownloadVersionRequest() {

		// POSTs the app id. The reply is read as a URI whose send_data query parameter holds the
		// JSON of versions.
		BaseHttpRequest request = new BaseHttpRequest(
			RequestMethod.POST,
			HttpRequestUrlType.JOSHIGE,
			App.getInstance().getString(R.string.download_version_request_url));
		request.addParams("app_id", appId);
		request.setResponseUrl();

		BaseHttpRequestTask task = new BaseHttpRequestTask(){
			@Override
			protected void onPostExecute(String resultData) {
				super.onPostExecute(resultData);

				// 通信結果

				try {
					// レスポンスを parse
					String enc_data = Uri.parse(resultData).getQueryParameter("send_data");

					// JSONに変換
					JSONObject getBody = new JSONObject(enc_data);

					// 各バージョン保存
					downloadVersion = getBody.getString(DOWNLOAD_VERSION);
					// All eight values must parse. If any getString throws, the catch replaces
					// downloadVersion with the saved one, while fields already set keep their new
					// values.
					settingVersion = getBody.getString(SETTING_VERSION);
					battleBgmConfVersion = getBody.getString(BATTLE_KEYWORDS_VERSION);
					roomBgmConfVersion = getBody.getString(ROOM_KEYWORDS_VERSION);
					albumBgmConfVersion = getBody.getString(ALBUM_KEYWORDS_VERSION);
					stopBgmConfVersion = getBody.getString(STOP_KEYWORDS_VERSION);
					footerConfVersion = getBody.getString(FOOTER_KEYWORDS_VERSION);
					localPushMessageVersion = getBody.getString(LOCAL_PUSH_MESSAGE_VERSION);

				} catch (Exception e) {
					// 解析エラー: 保存済みのバージョンのまま進む
					mJoshigeCommonIf.loadDownloadVersion();
					// With the saved value in place, the comparison below finds no difference, so
					// a failed request goes straight to the fade. If nothing has been saved yet,
					// both values are empty and the bundled assets are copied instead.
					downloadVersion = mJoshigeCommonIf.getDownloadVersion();
				}

				// 差分チェック
				mJoshigeCommonIf.loadDownloadVersion();
				String preferenceDownloadVersion = mJoshigeCommonIf.getDownloadVersion();

				// ファイル存在判定
				File settingFile = new File(downloadDirectory + settingFileName);
				// Existence is checked in downloadDirectory; only the branch where both versions
				// are empty uses these results.
				File battleBgmConfFile = new File(downloadDirectory + battleBgmConfFileName);
				File albumBgmConfFile = new File(downloadDirectory + albumBgmConfFileName);
				File roomBgmConfFile = new File(downloadDirectory + roomBgmConfFileName);
				File stopBgmConfFile = new File(downloadDirectory + stopBgmConfFileName);
				File footerConfFile = new File(downloadDirectory + footerConfFileName);
				File localPushMessageFile = new File(downloadDirectory + localPushMessageFileName);

				boolean settingIsExists = settingFile.exists();
				boolean battleIsExists = battleBgmConfFile.exists();
				boolean albumIsExists = albumBgmConfFile.exists();
				boolean roomIsExists = roomBgmConfFile.exists();
				boolean stopIsExists = stopBgmConfFile.exists();
				boolean footerIsExists = footerConfFile.exists();
				boolean localPushMessageIsExists = localPushMessageFile.exists();

				// There are four outcomes. Saved and server versions both empty: copy the missing
				// assets and fade. Saved empty but server set: download all seven files. Saved set
				// and different: download the changed files. Equal: fade at once. For example,
				// saved "3" and server "4" downloads, while "4" and "4" fades.
				if (preferenceDownloadVersion.equals("")) {

					if (downloadVersion.equals("")) {
						// ダウンロード版バージョンがない場合
						// （初回起動時）

						// ダウンロードファイルがなければローカルデータでコピー
						if (!settingIsExists) {
							// Only missing files are restored, so files kept from an earlier
							// download are not overwritten by the bundled copies.
							copyLocal(settingFileName);
						}

						if (!battleIsExists) {
							copyLocal(battleBgmConfFileName);
						}

						if (!albumIsExists) {
							copyLocal(albumBgmConfFileName);
						}

						if (!roomIsExists) {
							copyLocal(roomBgmConfFileName);
						}

						if (!stopIsExists) {
							copyLocal(stopBgmConfFileName);
						}

						if (!footerIsExists) {
							copyLocal(footerConfFileName);
						}

						if (!localPushMessageIsExists) {
							copyLocal(localPushMessageFileName);
						}

						// Fades the logo from opaque to transparent. The end listener opens
						// AttentionActivity and finishes this activity, so back does not return to
						// the logo.
						AlphaAnimation anim = new AlphaAnimation(1,0);
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								Intent intent = new Intent(LogoActivity.this, AttentionActivity.class);
								startActivity(intent);
								finish();
							}
						});

						// ダイアログがあれば非表示
						if (dialog != null) {
							// The spinner is closed before the fade, so it does not cover the logo
							// during the 1000 ms delay and the 2000 ms fade.
							dialog.dismiss();
							dialog = null;
						}

						// アニメーションの実行時間の設定
						// n秒後に、dur秒間だけアニメーションする setStartOffset(n);
						anim.setStartOffset(1000);
						anim.setDuration(2000);
						// setFillEnabled together with setFillAfter keeps the logo at alpha 0
						// after the fade, instead of snapping back to visible before the activity
						// closes.
						anim.setFillAfter( true );
						anim.setFillEnabled( true );
						image.startAnimation(anim);

					} else {

						// ダウンロード実行
						new AsyncFileDownload().execute();

					}

				} else {
					// ダウンロード版バージョンがあった場合

					// ダウンロード版とサーバーのバージョンが異なった場合
					if (!downloadVersion.equals(preferenceDownloadVersion)) {
						// ダウンロード実行
						new AsyncFileDownload().execute();
					} else {
						// Same fade as the empty-version branch; the versions match, so nothing is
						// downloaded.
						AlphaAnimation anim = new AlphaAnimation(1,0);
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								Intent intent = new Intent(LogoActivity.this, AttentionActivity.class);
								startActivity(intent);
								finish();
							}
						});

						// ダイアログがあれば非表示
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}

						// アニメーションの実行時間の設定
						// n秒後に、dur秒間だけアニメーションする setStartOffset(n);
						anim.setStartOffset(1000);
						anim.setDuration(2000);
						anim.setFillAfter( true );
						anim.setFillEnabled( true );
						image.startAnimation(anim);
					}
				}
			}
		};

		// 通信開始
		task.execute(request);
	}

	/**
	 * Asks the server whether the stored session is still valid. Whatever the outcome, the finally
	 * block continues to the version request, so a network or parse error does not stop startup.
	 */
	private void sendGetCheckSession() {
		BaseHttpRequest request = new BaseHttpRequest(
			RequestMethod.POST,
			HttpRequestUrlType.JOSHIGE,
			App.getInstance().getString(R.string.session_check_url));
		request.addParams("call_kind", "0");
		request.setAddCookie();

		BaseHttpRequestTask task = new BaseHttpRequestTask(){
			@Override
			protected void onPostExecute(String resultData) {
				super.onPostExecute(resultData);

				// The spinner appears only when the session reply arrives. It must exist before
				// sendDownloadVersionRequest can start AsyncFileDownload, because that task's
				// onPreExecute dismisses it.
				showProgressDialog("Acquiring Data...");

				try {
					// Unlike the version reply, this one is parsed as plain JSON. A missing key
					// throws into the empty catch, which leaves the stored data untouched.
					JSONObject getBody = new JSONObject(resultData);
					String status = getBody.getString("status");
					String member_status = getBody.getString("member_status");

					// When both fields equal "0", the cookies, twelve preference groups and the
					// VLink data are all wiped before continuing.
					if (status.equals("0") && member_status.equals("0")) {
						//取得したセッションをクリアする
						CookieManager manager = CookieManager.getInstance();
						manager.removeAllCookie();

						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_app_start_data));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_recovery));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_login));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_charge));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_joshigelog));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_kpi));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_popup_bannaer));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_download));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_ad_id_regist));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_token));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_bgm));
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_footer));

						// VLINKの値を削除しておく
						VLinkHelper.deleteVLinkData();
					}

				} catch (Exception e) {
					// 解析エラー

				} finally {
					// Runs after a match, a mismatch or any exception.
					sendDownloadVersionRequest();
				}
			}
		};

		// 通信開始
		task.execute(request);
	}

	/**
	 * Downloads the configuration files whose versions changed, in two passes. HEAD requests total
	 * the sizes for the progress bar. Resumable GETs then write each file under its temporary name
	 * and rename it on success. The progress counters are fields, so onProgressUpdate reads them
	 * directly.
	 */
	public class AsyncFileDownload extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * fileSizeCount is the number of bytes of the current file on disk. totalFileSizeCount is
		 * the sum of the HEAD sizes and becomes the bar maximum. progressFileSizeCount is the
		 * total of files already finished or skipped.
		 */
		int fileSizeCount = 0;
		int totalFileSizeCount = 0;
		int progressFileSizeCount = 0;
		long fileSize = 0;
		/**
		 * Size from the HEAD pass for each file, keyed by the File objects in downloadFileList. A
		 * file whose HEAD request failed or did not return 200 has no entry.
		 */
		HashMap<File, Long> fileSizes = new HashMap<>();

		@Override
		protected void onPreExecute() {
			// Relies on dialog already existing. Both routes that start this task call
			// showProgressDialog() first, so a new caller must show the spinner before executing it.
			dialog.dismiss();
			// The bar starts at 0. Its maximum is set on the first progress update, once the HEAD
			// totals are known.
			downloadDialog = new ProgressDialog(LogoActivity.this);
			downloadDialog.setIcon(R.drawable.icon_push );                       // アイコン
			downloadDialog.setTitle("Downloading...");                                    // タイトル
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);     // プログレスダイアログのスタイル
			downloadDialog.setProgress(0);                                        // 初期値
			downloadDialog.setCancelable(false);
			downloadDialog.show();
		}

		//ダウンロードファイルのサイズチェック
		@Override
		protected Integer doInBackground(Integer... params) {

			// ダウンロードバージョン取得
			mJoshigeCommonIf.loadDownloadVersion();
			// Reads all saved versions before deciding what to fetch. An empty saved download
			// version queues all seven files, whatever the per-file versions are.
			String preferenceDownloadVersion = mJoshigeCommonIf.getDownloadVersion();
			String preferenceSettingVersion = mJoshigeCommonIf.getSettingVersion();
			String preferenceBattleVersion = mJoshigeCommonIf.getBattleBgmConfVersion();
			String preferenceRoomVersion = mJoshigeCommonIf.getRoomBgmConfVersion();
			String preferenceAlbumVersion = mJoshigeCommonIf.getAlbumBgmConfVersion();
			String preferenceStopVersion = mJoshigeCommonIf.getStopBgmConfVersion();
			String preferenceFooterVersion = mJoshigeCommonIf.getFooterConfVersion();
			String preferenceLocalPushMessageVersion = mJoshigeCommonIf.getLocalPushMessageVersion();

			// ファイル作成
			File outputSettingFile = new File(SETTING_DOWNLOAD_FILE_NAME);
			// Bare relative names, used only as identity keys and as name patterns. The real paths
			// are built from downloadDirectory later.
			File outputBattleConfFile = new File(BATTLE_BGM_DOWNLOAD_FILE_NAME);
			File outputRoomConfFile = new File(ROOM_BGM_DOWNLOAD_FILE_NAME);
			File outputAlbumConfFile = new File(ALBUM_BGM_DOWNLOAD_FILE_NAME);
			File outputStopConfFile = new File(STOP_BGM_DOWNLOAD_FILE_NAME);
			File outputFooterConfFile = new File(FOOTER_DOWNLOAD_FILE_NAME);
			File outputLocalPushMessageFile = new File(LOCAL_PUSH_DOWNLOAD_FILE_NAME);


			// ダウンロードバージョンがない場合（初回起動時）
			if (preferenceDownloadVersion.equals("")) {

				downloadFileList.add(outputSettingFile);
				downloadFileList.add(outputBattleConfFile);
				downloadFileList.add(outputRoomConfFile);
				downloadFileList.add(outputAlbumConfFile);
				downloadFileList.add(outputStopConfFile);
				downloadFileList.add(outputFooterConfFile);
				downloadFileList.add(outputLocalPushMessageFile);

			} else {
				// ダウンロードバージョンが取得出来た場合

				if (!settingVersion.equals(preferenceSettingVersion)) {
					// 設定データ差分チェック
					downloadFileList.add(outputSettingFile);
				}

				// Only files whose server version differs from the saved one are queued. For
				// example, a saved battle version "2" against a server "3" queues the battle file,
				// while equal strings skip it.
				if (!battleBgmConfVersion.equals(preferenceBattleVersion)) {
					// 設定データ差分チェック
					downloadFileList.add(outputBattleConfFile);
				}

				if (!roomBgmConfVersion.equals(preferenceRoomVersion)) {
					// 設定データ差分チェック
					downloadFileList.add(outputRoomConfFile);
				}

				if (!albumBgmConfVersion.equals(preferenceAlbumVersion)) {
					// 設定データ差分チェック
					downloadFileList.add(outputAlbumConfFile);
				}

				if (!stopBgmConfVersion.equals(preferenceStopVersion)) {
					// 設定データ差分チェック
					downloadFileList.add(outputStopConfFile);
				}

				if (!footerConfVersion.equals(preferenceFooterVersion)) {
					downloadFileList.add(outputFooterConfFile);
				}

				if (!localPushMessageVersion.equals(preferenceLocalPushMessageVersion)) {
					downloadFileList.add(outputLocalPushMessageFile);
				}
			}
		
			// HEAD pass. The == checks work because the list holds the very File objects created
			// above.
			for (File outputDownloadFile : downloadFileList) {
				
				URL url = null;
				HttpURLConnection connection = null;

				// Exceptions here are swallowed, leaving that file without a size entry. The
				// second pass still tries to download it.
				try {
				
					if (outputDownloadFile == outputSettingFile) {
						url = new URL(downloadUrl + SETTING_DOWNLOAD_FILE_NAME);
					} else if (outputDownloadFile == outputBattleConfFile) {
						url = new URL(downloadUrl + BATTLE_BGM_DOWNLOAD_FILE_NAME);
					} else if (outputDownloadFile == outputRoomConfFile) {
						url = new URL(downloadUrl + ROOM_BGM_DOWNLOAD_FILE_NAME);
					} else if (outputDownloadFile == outputAlbumConfFile) {
						url = new URL(downloadUrl + ALBUM_BGM_DOWNLOAD_FILE_NAME);
					} else if (outputDownloadFile == outputStopConfFile) {
						url = new URL(downloadUrl + STOP_BGM_DOWNLOAD_FILE_NAME);
					} else if (outputDownloadFile == outputFooterConfFile) {
						url = new URL(downloadUrl + FOOTER_DOWNLOAD_FILE_NAME);
					} else if (outputDownloadFile == outputLocalPushMessageFile) {
						url = new URL(downloadUrl + LOCAL_PUSH_DOWNLOAD_FILE_NAME);
					}

					connection = (HttpURLConnection)url.openConnection();
					connection.setRequestMethod("HEAD");
					connection.connect();

					// Only a 200 reply records a size; getContentLength gives -1 when no length is
					// sent. For example, sizes 1200 and 800 give a bar maximum of 2000.
					if( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
						fileSize = connection.getContentLength();
						fileSizes.put(outputDownloadFile, fileSize);
						totalFileSizeCount = totalFileSizeCount + (int)fileSize;
					}

					connection.disconnect();

				} catch (MalformedURLException e) {
					//エラー
				} catch (ProtocolException e) {
					//エラー
				} catch (IOException e) {
					//エラー
				}

			}

			// Download pass. Each queued file resumes from whatever its temporary file already
			// holds.
			for (File outputDownloadFile : downloadFileList) {
				
				// The flags and the count are reset, and the size is this file's from the HEAD pass
				// (-1 when that failed), so one file's result does not carry over to the next.
				downloadComplete = false;
				downloadCancel = false;
				fileSizeCount = 0;
				fileSize = fileSizes.containsKey(outputDownloadFile) ? fileSizes.get(outputDownloadFile) : -1;

				//ダウンロード済みファイルチェック
				File downloadedFile = new File(downloadDirectory + outputDownloadFile.toString());


				// A temporary file left by an interrupted run gives the resume offset. For
				// example, 500 bytes on disk with a HEAD size of 1200 means bytes from 500 onward
				// are still needed.
				if (downloadedFile.exists()) {
					fileSizeCount = (int)downloadedFile.length();
				}
              
				// ダウンロード済み
				if (fileSizeCount == (int)fileSize) {
					// ダウンロード済みサイズ加算
					progressFileSizeCount += (int)fileSize;

					// A file already at its HEAD size counts as done, and the loop moves on
					// without a request. With a size of -1 this never matches, because a file
					// length is never negative.
					continue;
				}

				//ファイル作成
				String outputDownloadFileName = "";

				// Maps the path back to its download name by substring, and the first match wins.
				// None of the seven names contains another.
				if (downloadedFile.toString().indexOf(outputSettingFile.toString()) != -1) {
				  	//setting
					outputDownloadFileName = SETTING_DOWNLOAD_FILE_NAME;

				} else if (downloadedFile.toString().indexOf(outputBattleConfFile.toString()) != -1) {
					//music
					outputDownloadFileName = BATTLE_BGM_DOWNLOAD_FILE_NAME;
 
				} else if (downloadedFile.toString().indexOf(outputRoomConfFile.toString()) != -1) {
					//music
					outputDownloadFileName = ROOM_BGM_DOWNLOAD_FILE_NAME;
							                
				} else if (downloadedFile.toString().indexOf(outputAlbumConfFile.toString()) != -1) {
					//music
					outputDownloadFileName = ALBUM_BGM_DOWNLOAD_FILE_NAME;
 
				} else if (downloadedFile.toString().indexOf(outputStopConfFile.toString()) != -1) {
					//music
					outputDownloadFileName = STOP_BGM_DOWNLOAD_FILE_NAME;
												                
				} else if (downloadedFile.toString().indexOf(outputFooterConfFile.toString()) != -1) {
					outputDownloadFileName = FOOTER_DOWNLOAD_FILE_NAME;

				} else if (downloadedFile.toString().indexOf(outputLocalPushMessageFile.toString()) != -1) {
					outputDownloadFileName = LOCAL_PUSH_DOWNLOAD_FILE_NAME;

				}
                
				// Same path as downloadedFile, since the name was derived from it. This is the
				// temporary file the bytes go into.
				File outputFile = new File(downloadDirectory + outputDownloadFileName);

				// Reads the length again as the resume offset, and a new file starts at 0. A
				// failed create marks the file cancelled, but the request below is still made.
				if (outputFile.exists()) {
					fileSizeCount = (int)outputFile.length();
				} else {
					fileSizeCount = 0;
					try {
						outputFile.createNewFile();
					} catch (IOException e) {
						//エラー
						downloadCancel = true;
					}
				}

				URL url = null;
				HttpURLConnection connection = null;
				HttpURLConnection fileConnection = null;

				try {
				
					if (downloadedFile.toString().indexOf(outputSettingFile.toString()) != -1) {
					     url = new URL(downloadUrl + SETTING_DOWNLOAD_FILE_NAME);
					} else if (downloadedFile.toString().indexOf(outputBattleConfFile.toString()) != -1) {
					     url = new URL(downloadUrl + BATTLE_BGM_DOWNLOAD_FILE_NAME);
					} else if (downloadedFile.toString().indexOf(outputRoomConfFile.toString()) != -1) {
					     url = new URL(downloadUrl + ROOM_BGM_DOWNLOAD_FILE_NAME);
					} else if (downloadedFile.toString().indexOf(outputAlbumConfFile.toString()) != -1) {
					     url = new URL(downloadUrl + ALBUM_BGM_DOWNLOAD_FILE_NAME);
					} else if (downloadedFile.toString().indexOf(outputStopConfFile.toString()) != -1) {
					     url = new URL(downloadUrl + STOP_BGM_DOWNLOAD_FILE_NAME);
					} else if (downloadedFile.toString().indexOf(outputFooterConfFile.toString()) != -1) {
					     url = new URL(downloadUrl + FOOTER_DOWNLOAD_FILE_NAME);
					} else if (downloadedFile.toString().indexOf(outputLocalPushMessageFile.toString()) != -1) {
					     url = new URL(downloadUrl + LOCAL_PUSH_DOWNLOAD_FILE_NAME);
					}


					// Two connections send the same Range request. The first is read as text only
					// to detect an error page, and the second supplies the bytes written to disk.
					connection = (HttpURLConnection)url.openConnection();
					fileConnection = (HttpURLConnection)url.openConnection();

					connection.setRequestMethod("GET");
					// Asks for bytes from the current offset to the end, for example "bytes=500-"
					// when 500 bytes are on disk. The server may answer 206 with that part, or 200
					// with the whole file.
					connection.setRequestProperty( "Range", String.format("bytes=%d-", fileSizeCount));
					connection.connect();

					fileConnection.setRequestMethod("GET");
					fileConnection.setRequestProperty( "Range", String.format("bytes=%d-", fileSizeCount));
					fileConnection.connect();

					// Only the first connection's status is checked. Any code other than 200 or
					// 206 cancels this file.
					int res = connection.getResponseCode();
					
					//ネットワークに接続可能か。
					if (res == HttpURLConnection.HTTP_OK || res == HttpURLConnection.HTTP_PARTIAL) {
					
						InputStream input = connection.getInputStream();
					
						ArrayList<String> data = new ArrayList<String>();
						BufferedReader reader = new BufferedReader(new InputStreamReader(input));
						String str = reader.readLine();
						while(  str != null  ) {
							data.add(str);
							str = reader.readLine();
						}
						reader.close();

						//エラーページが返された場合はキャンセル（404エラー等）
						if (data.isEmpty() || data.get(0).startsWith("<")) {
							// An empty body, or one whose first line starts with '<', is taken as
							// an HTML error page. Nothing is written, and the file is not renamed.
							downloadCancel = true;
						} else {
							InputStream fileInput = fileConnection.getInputStream();
							// A partial answer (206) goes after the part already in the temporary
							// file. A whole body (200) replaces it, and the count starts again.
							if (res == HttpURLConnection.HTTP_OK) {
								fileSizeCount = 0;
							}
							// Append mode is on only for 206, which matches the offset reset just
							// above.
							FileOutputStream fileOutputStream = new FileOutputStream(outputFile, res == HttpURLConnection.HTTP_PARTIAL);
	
							byte[] buf = new byte[4096];
							int readByte = fileInput.read(buf);
							while (readByte != -1) {
								//バイトデータをファイルに書き込むメソッド
								fileOutputStream.write(buf, 0, readByte);
								// fileSizeCount tracks the bytes on disk for this file. The
								// published progress is the finished files plus this one.
								fileSizeCount += readByte;
								//現在ダウンロードしているファイルの容量
								publishProgress(progressFileSizeCount + fileSizeCount);
								// Cancellation is checked after each chunk. What has been written
								// stays in the temporary file and becomes the resume offset next
								// time.
								if (isCancelled()) {
									//キャンセルされた場合
									downloadCancel = true;
									break;
								}
								readByte = fileInput.read(buf);
							}
	
							fileOutputStream.close();
							fileInput.close();

							if(outputFile.exists()){
								//ダウンロードが終わった時空のtxtファイルがある場合
							}
						}
					} else {
						// エラーステータスの場合はキャンセル
						downloadCancel = true;
					}
					// Set after any handled response, including error statuses. Those also set
					// downloadCancel, so the finally block still skips the rename.
					downloadComplete = true;
					connection.disconnect();
					fileConnection.disconnect();
					
				} catch (MalformedURLException e) {
					//エラー
					downloadCancel = true;
				} catch (ProtocolException e) {
					//エラー
					downloadCancel = true;
				} catch (IOException e) {
					//エラー
					downloadCancel = true;
				} finally {
					//ファイルのダウンロード完了判定
					if (downloadComplete && !downloadCancel) {

						// Only here does a file count as finished. Its bytes join the progress
						// total, its server version is stored through the matching setter, and the
						// temporary file is renamed to its resource-defined final name.
						progressFileSizeCount += fileSizeCount;
						//保存処理
						if (downloadedFile.toString().indexOf(outputSettingFile.toString()) != -1) {
							mJoshigeCommonIf.setSettingVersion(settingVersion);
							outputFile.renameTo(new File(downloadDirectory + settingFileName));
						} else if (downloadedFile.toString().indexOf(outputBattleConfFile.toString()) != -1) {
							mJoshigeCommonIf.setBattleBgmConfVersion(battleBgmConfVersion);
							outputFile.renameTo(new File(downloadDirectory + battleBgmConfFileName));
						} else if (downloadedFile.toString().indexOf(outputRoomConfFile.toString()) != -1) {
							mJoshigeCommonIf.setRoomBgmConfVersion(roomBgmConfVersion);
							outputFile.renameTo(new File(downloadDirectory + roomBgmConfFileName));
						} else if (downloadedFile.toString().indexOf(outputAlbumConfFile.toString()) != -1) {
							mJoshigeCommonIf.setAlbumBgmConfVersion(albumBgmConfVersion);
							outputFile.renameTo(new File(downloadDirectory + albumBgmConfFileName));
						} else if (downloadedFile.toString().indexOf(outputStopConfFile.toString()) != -1) {
							mJoshigeCommonIf.setStopBgmConfVersion(stopBgmConfVersion);
							outputFile.renameTo(new File(downloadDirectory + stopBgmConfFileName));
						} else if (downloadedFile.toString().indexOf(outputFooterConfFile.toString()) != -1) {
							mJoshigeCommonIf.setFooterConfVersion(footerConfVersion);
							outputFile.renameTo(new File(downloadDirectory + footerConfFileName));
						} else if (downloadedFile.toString().indexOf(outputLocalPushMessageFile.toString()) != -1) {
							mJoshigeCommonIf.setLocalPushMessageVersion(localPushMessageVersion);
							outputFile.renameTo(new File(downloadDirectory + localPushMessageFileName));
						}
					}
				}
			}

			//ダウンロードバージョンの保存
			if (!mJoshigeCommonIf.getSettingVersion().equals(settingVersion) ||
				  !mJoshigeCommonIf.getBattleBgmConfVersion().equals(battleBgmConfVersion) ||
			    !mJoshigeCommonIf.getRoomBgmConfVersion().equals(roomBgmConfVersion) ||
				  !mJoshigeCommonIf.getAlbumBgmConfVersion().equals(albumBgmConfVersion) ||
				  !mJoshigeCommonIf.getStopBgmConfVersion().equals(stopBgmConfVersion) ||
				  !mJoshigeCommonIf.getFooterConfVersion().equals(footerConfVersion) ||
				  !mJoshigeCommonIf.getLocalPushMessageVersion().equals(localPushMessageVersion)) {

				// ダウンロードファイル存在チェック
				File settingFile = new File(downloadDirectory + settingFileName);
				// This branch is reached when a saved per-file version still differs from the
				// server's, meaning some queued file did not reach the rename step. Missing final
				// files are restored from the bundled assets, and the overall download version is
				// left unsaved, so sendDownloadVersionRequest finds a difference again at the next
				// start.
				File battleFile = new File(downloadDirectory + battleBgmConfFileName);
				File roomFile = new File(downloadDirectory + roomBgmConfFileName);
				File albumFile = new File(downloadDirectory + albumBgmConfFileName);
				File stopFile = new File(downloadDirectory + stopBgmConfFileName);
				File footerFile = new File(downloadDirectory + footerConfFileName);
				File localPushMessageFile = new File(downloadDirectory + localPushMessageFileName);

				boolean settingIsExists = settingFile.exists();
				boolean battleIsExists = battleFile.exists();
				boolean roomIsExists = roomFile.exists();
				boolean albumIsExists = albumFile.exists();
				boolean stopIsExists = stopFile.exists();
				boolean footerIsExists = footerFile.exists();
				boolean localPushMessageExists = localPushMessageFile.exists();

				if (!settingIsExists) {
					copyLocal(settingFileName);
				}

				if (!battleIsExists) {
					copyLocal(battleBgmConfFileName);
				}

				if (!roomIsExists) {
					copyLocal(roomBgmConfFileName);
				}

				if (!albumIsExists) {
					copyLocal(albumBgmConfFileName);
				}

				if (!stopIsExists) {
					copyLocal(stopBgmConfFileName);
				}

				if (!footerIsExists) {
					copyLocal(footerConfFileName);
				}

				if (!localPushMessageExists) {
					copyLocal(localPushMessageFileName);
				}

			} else {

				// All per-file versions match the server's, so the overall version is stored and
				// saved. The next start then fades out without downloading, unless the server
				// version changes.
				mJoshigeCommonIf.setDownloadVersion(downloadVersion);
				mJoshigeCommonIf.saveDownloadVersion();
			}

			// The result is unused; onPostExecute fades out whether or not every file succeeded.
			return 0;
					
		}

		//進捗状況
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Ignores the published value and reads the fields directly. Setting the maximum on
			// each update picks up the HEAD total. For example, 1200 bytes of finished files plus
			// 300 of the current file shows 1500 of 2000.
			downloadDialog.setMax(totalFileSizeCount);
			downloadDialog.setProgress(progressFileSizeCount + fileSizeCount);
		}

		//キャンセル
		@Override
		protected void onCancelled() {
			//ダイアログがあれば非表示
			if (downloadDialog != null) {
				// After cancel, AsyncTask calls this instead of onPostExecute, so on that path
				// only the dialog closes, with no fade or navigation.
				downloadDialog.dismiss();
				downloadDialog = null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Same fade-out as in the version callback, started once downloading ends, after which
			// AttentionActivity opens.
			AlphaAnimation anim = new AlphaAnimation(1,0);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Intent intent = new Intent(LogoActivity.this, AttentionActivity.class);
					startActivity(intent);
					finish();
				}
			});

			//ダイアログがあれば非表示
			if (downloadDialog != null) {
				// The download dialog is dismissed before the fade begins, so the logo is visible
				// during the 1000 ms delay.
				downloadDialog.dismiss();
				downloadDialog = null;
			}
			// アニメーションの実行時間の設定
			// n秒後に、dur秒間だけアニメーションする setStartOffset(n);
			anim.setStartOffset(1000);
			anim.setDuration(2000);
			anim.setFillAfter( true );
			anim.setFillEnabled( true );
			image.startAnimation(anim);
		}
	}
}
