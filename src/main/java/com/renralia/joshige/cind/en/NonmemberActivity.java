/*
 * Shows the start screen for a player with no account session and turns taps on it into server
 * calls that either start a new game, restore saved data or go straight to the web view. onCreate
 * reads the stored recovery status to choose the screen layout, and onTouchEvent maps the tap's
 * position to a mode. It then starts one of four AsyncTask subclasses, which chain into each
 * other: a confirm request may lead to a maintenance check, and that check may lead to a game
 * start or a data restore request. The tasks share the activity's result fields and the
 * isDisplayLock and asyncTask flags, which block new taps until a task or dialog clears them.
 * Successful paths open WebviewActivity and finish this activity.
 */
package com.renralia.joshige.cind.en;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renralia.joshige.cind.en.adv.VLinkHelper;
import com.renralia.joshige.cind.en.bgm.Bgm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NonmemberActivity extends BaseActivity {
	/**
	 * Built in onCreate from jsgPfUrl and a string resource; sendRecoveryRequest saves it as the
	 * callback URL when a successful restore response has no call_back value.
	 */
	private String topUrl;
	
	/**
	 * Upper bound on retries in sendRecoveryConfirmRequest; with dataConfirmRequestCount starting
	 * at 0, a server that keeps failing gets six requests before confirmResult becomes
	 * CONFIRM_RESULT_ERROR.
	 */
	private final static int CONFIRM_RETRY_COUNT = 5;
	
	/**
	 * Decoded in onCreate and recycled in onDestroy after the ImageView lets go of it.
	 */
	private Bitmap bmpimg;
	private ImageView image;
	
	/**
	 * Holds only the most recent progress dialog, because each showProgressDialog call replaces
	 * it; DataRecoveryAsyncTask.onPostExecute cancels whatever this field holds.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Mode passed to the maintenance and confirm tasks; onPostExecute of each task branches on it
	 * to pick the next step.
	 */
	private int ASYNC_MODE_GAME_START = 0;
	private int ASYNC_MODE_DATA_RECOVERY = 1;
	private int ASYNC_MODE_TRANSFER = 2;
	
	/**
	 * Kept in fields so that onDestroy can cancel any of them still showing.
	 */
	private AlertDialog startAlertDialog;
	private AlertDialog resetCheckAlertDialog;
	private AlertDialog recoverySuccessAlertDialog;
	private AlertDialog recoveryCheckAlertDialog;
	private AlertDialog noDataAlertDialog;
	private AlertDialog errorAlertDialog;
	private AlertDialog dataErrorAlertDialog;
	
	/**
	 * Compared with the status field of the maintenance check response; a status equal to
	 * MAINTENANCE_LEVEL_ALL shows the maintenance dialog instead of continuing.
	 */
	private String MAINTENANCE_LEVEL_NONE = "0";
	private String MAINTENANCE_LEVEL_ALL = "1";
	private String MAINTENANCE_LEVEL_WEB = "2";
	private String MAINTENANCE_LEVEL_CHARGE = "3";
	
	/**
	 * Parameter names read from the server's redirect target or JSON reply.
	 */
	private final static String STATUS = "status";
	private final static String CONFIRM_STATUS = "confirm_status";
	private final static String SNS_ID = "sns_id";
	private final static String RECOVERY_STATUS = "recovery_status";
	private final static String CALL_BACK = "call_back";
	
	/**
	 * Set by sendRecoveryRequest on the background thread and read by
	 * DataRecoveryAsyncTask.onPostExecute to choose a dialog.
	 */
	private final static int RECOVERY_RESULT_SUCCESS = 1;
	private final static int RECOVERY_RESULT_NODATA = 2;
	private final static int RECOVERY_RESULT_ERROR = 3;
	
	/**
	 * Values of confirmResult; its starting value 0 matches none of them.
	 */
	private final static int CONFIRM_RESULT_NODATA = 1;
	private final static int CONFIRM_RESULT_RECOVERY = 2;
	private final static int CONFIRM_RESULT_ERROR = 3;
	
	/**
	 * Counts failed confirm responses for the retry limit; the shown code only increments it, so
	 * the count carries over between confirm tasks of the same activity instance.
	 */
	private int dataConfirmRequestCount = 0;

	/**
	 * True while a task chain or one of its dialogs is in progress; most tap branches require it
	 * to be false before starting a new task.
	 */
	private boolean asyncTask = false;
    /**
     * Set by background work and read in onPostExecute; only the OK button of networkErrorDialog
     * clears it again.
     */
    private boolean networkError = false;
    /**
     * These three start from the values saved on the device and are overwritten, and saved again,
     * by sendRecoveryConfirmRequest.
     */
    private String status = "";
    private String confirmStatus = "";
    private String recoverySnsId = "";
    /**
     * Result of the last restore request; it stays 0 until a restore response is parsed.
     */
    private int recoveryResult = 0;
    /**
     * Decides both the screen layout in onCreate and the tap handling; RecoveryConfirmAsynkTask
     * can change it later.
     */
    private int confirmResult = 0;
    
	/**
	 * Positions in a source image that is 1280 pixels high; onTouchEvent scales each value by
	 * display height / 1280 to get screen y values.
	 */
	final float NOMEMBER_TOP_HEIGHT = 1280f;
	final float START_TOP = 990f;
	final float START_BOTTOM = 1085f;
	final float TRANSFER_TOP = 1130f;
	final float TRANSFER_BOTTOM = 1240f;
	
	
	/**
	 * Set on every tap that starts a task, cleared by dialog buttons, task cleanup and onResume;
	 * while true onTouchEvent ignores taps.
	 */
	private boolean isDisplayLock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		App.getBgmPlayer().setBgm(Bgm.BASE);
		
		// Game-top address used as the fallback callback URL after a restore.
		topUrl = jsgPfUrl + getString(R.string.top_url);

		//データ引き継ぎ用データの読み出し
		mJoshigeCommonIf.loadRecoveryData();
		// loadRecoveryData must run first so that these getters return the saved values instead of
		// the defaults.
		status = mJoshigeCommonIf.getStatus();
		confirmStatus = mJoshigeCommonIf.getConfirmStatus();
		recoverySnsId = mJoshigeCommonIf.getRecoverySnsId();
		
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		
		// Status "0" with confirm "1" means no saved data, and status "0" with confirm "0" means
		// data can be restored. Any other status counts as a connection error. Status "0" with any
		// other confirm value leaves confirmResult at 0 and shows the data-present image, whose
		// layout the touch handler then uses.
		Resources res = getResources();
		

		//画像表示
		if(status.equals("0")){
			if(confirmStatus.equals("1")){
				//データなし画像
				confirmResult = CONFIRM_RESULT_NODATA;
				// Only the no-data state uses a different image; the other branches share
				// nonmember_top, and touch handling differs by confirmResult alone.
				bmpimg = BitmapFactory.decodeResource(res, R.drawable.nodata_nonmember_top);
			}else if(confirmStatus.equals("0")){
				//データあり画像
				confirmResult = CONFIRM_RESULT_RECOVERY;
				bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top);
			}else{
				bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top);
			}
		}else{
			//通信エラー時処理
			confirmResult = CONFIRM_RESULT_ERROR;
			bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top);
		}
		
		image = new ImageView(this);
		image.setImageBitmap(bmpimg);
		
		// The touch bands are worked out from the display height only, not from this view's bounds
		// or the scaled image.
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		frameLayout.addView(image);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		WebviewActivity.startNotify = false;
		
		// Lets taps through again when the activity comes back to the front; asyncTask keeps its
		// last value.
		isDisplayLock = false;
	}
	
	@Override
	public void onDestroy(){
		// Cancels each dialog that was ever created, then frees the bitmap.
		super.onDestroy();
		
		//ダイアログの破棄
		if(dialog != null){
			dialog.cancel();
		}
		if(startAlertDialog != null){
			startAlertDialog.cancel();
		}
		if(resetCheckAlertDialog != null){
			resetCheckAlertDialog.cancel();
		}
		if(recoverySuccessAlertDialog != null){
			recoverySuccessAlertDialog.cancel();
		}
		if(recoveryCheckAlertDialog != null){
			recoveryCheckAlertDialog.cancel();
		}
		if(noDataAlertDialog != null){
			noDataAlertDialog.cancel();
		}
		if(errorAlertDialog != null){
			errorAlertDialog.cancel();
		}
		if(dataErrorAlertDialog != null){
			dataErrorAlertDialog.cancel();
		}
		
		//画像の破棄
		image.setImageBitmap(null);
		// The ImageView is cleared first so that it never draws a bitmap that has already been
		// recycled.
		bmpimg.recycle();
		bmpimg = null;
	}
	
	
	@Override
	public void onStop(){
		super.onStop();
		//NOTE: 特になにもしない
	}
	
	//backキーを無効化
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the user from leaving this screen with it.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is handled; all other actions fall through to the super call.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(isDisplayLock == false){
				WindowManager wm = getWindowManager();             
				Display disp = wm.getDefaultDisplay();
				float displayheight = disp.getHeight();
				float displaywidth = disp.getWidth();
				// Example: a display 1920 pixels high gives picscale 1.5, so the start band runs
				// from y 1485 to 1627.5 and the transfer band from 1695 to 1860.
				float picscale = displayheight / NOMEMBER_TOP_HEIGHT;
				float bandTop;
				float bandBottom;
				
				// In the no-data layout the transfer band covers the full width and no restore
				// button exists.
				if(CONFIRM_RESULT_NODATA == confirmResult){//データなしエリア
					bandTop = START_TOP * picscale;
					bandBottom = START_BOTTOM * picscale;
					// A tap in the start band launches the maintenance check in game start mode,
					// which then goes straight to NonmemberAsyncTask because confirmResult is
					// NODATA.
					if(bandTop <= event.getY() && event.getY() <= bandBottom && asyncTask == false){
						WebviewActivity.transfer = false;
						isDisplayLock = true;
						asyncTask = true;
						new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_GAME_START)
							.execute("");
					}else{
						bandTop = TRANSFER_TOP * picscale;
						bandBottom = TRANSFER_BOTTOM * picscale;
						// Unlike the other bands, this one is gated by isDisplayLock alone, not by
						// asyncTask.
						if(bandTop <= event.getY() && event.getY() <= bandBottom){
							// Each path sets WebviewActivity.transfer before starting a task; it
							// is true only for the transfer button.
							WebviewActivity.transfer = true;
							isDisplayLock = true;
							asyncTask = true;
							new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_TRANSFER)
								.execute("");
						}
					}
				}else{//データありorエラーエリア
					bandTop = START_TOP * picscale;
					bandBottom = START_BOTTOM * picscale;
					// The transfer band is split at this x value: left half for transfer, right
					// half for data restore.
					float center = displaywidth / 2;
					if(bandTop <= event.getY() && event.getY() <= bandBottom && asyncTask == false){
						WebviewActivity.transfer = false;
						isDisplayLock = true;
						asyncTask = true;
						// After an earlier failed confirm, the server is asked again before
						// anything else, so a later success can change the flow.
						if(confirmResult == CONFIRM_RESULT_ERROR){
							new RecoveryConfirmAsynkTask(ASYNC_MODE_GAME_START)
								.execute("");
						}else{
							new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_GAME_START)
							.execute("");
						}
					}else{
						bandTop = TRANSFER_TOP * picscale;
						bandBottom = TRANSFER_BOTTOM * picscale;
						if(bandTop <= event.getY() && event.getY() <= bandBottom && asyncTask == false){
							// A tap exactly on the center line takes this left branch, because the
							// check uses <=.
							if (event.getX() <= center) {
								WebviewActivity.transfer = true;
								isDisplayLock = true;
								asyncTask = true;
								new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_TRANSFER)
								.execute("");
							} else if(center <= event.getX()) {
								WebviewActivity.transfer = false;
								isDisplayLock = true;
								asyncTask = true;
								if(confirmResult == CONFIRM_RESULT_ERROR){
									new RecoveryConfirmAsynkTask(ASYNC_MODE_DATA_RECOVERY)
										.execute("");
								}else{
									new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_DATA_RECOVERY)
									.execute("");
								}
							}
						}
					}
				}
			}
			break;
		}
		
		// The super call's result is returned whether or not a task was started.
		return super.onTouchEvent(event);
	}



	/**
	 * Replaces the dialog field each time, so a cancel elsewhere affects only the dialog shown
	 * most recently.
	 */
	private void showProgressDialog(String message) {
		dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.show();
        // Back presses and outside taps cannot dismiss it; only code that cancels the dialog field
        // closes it.
        dialog.setCancelable(false);		
	}

	/**
	 * Shown by the maintenance and game start tasks when networkError is set; its only button
	 * resets the tap locks.
	 */
	private void networkErrorDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);		//AlertDialogを表示
		alertDialog.setIcon(R.drawable.icon_push);
		alertDialog.setTitle("Connection Error");
		alertDialog.setMessage("Check your signal and try again.");
		alertDialog.setCancelable(false);
		
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// Clearing all three flags lets the next tap start a new chain and keeps the old
				// error from being reported again.
				isDisplayLock = false;
				asyncTask = false;
				networkError = false;
			}
		});
		alertDialog.show();
	}
	
	
	/**
	* 通信中のスレッドを用意
	* 内部にHTTPリクエスト処理を記述
	*
	*/
	//非同期処理
	public class CheckJsgMaintenanceAsyncTask extends AsyncTask<String, Integer, Long> {
	
	    /**
	     * Results of sendGetRequestCheckJsgMaintenance, written on the background thread and read
	     * in onPostExecute.
	     */
	    boolean jsgMaintenance = false;
	    String jsgMaintenanceMessage = "";
	    int asyncMode;
	    
	    /**
	     * _asyncMode is one of the ASYNC_MODE values and decides what onPostExecute does when no
	     * maintenance is reported.
	     */
	    public CheckJsgMaintenanceAsyncTask(int _asyncMode){
	      asyncMode = _asyncMode;
	    }
	
	    @Override
	    protected void onPreExecute(){
	    }
	
	    /**
	     * The check runs off the UI thread; its outcome is passed through jsgMaintenance,
	     * jsgMaintenanceMessage and networkError, not through the returned value.
	     */
	    @Override
	    protected Long doInBackground(String... params) {
	    	//ここに非同期処理を記述
	    	sendGetRequestCheckJsgMaintenance();
	    	return 0L;
	    }
	
	    @Override
	    protected void onProgressUpdate(Integer... values){
	    }
	
	    /**
	     * A network error takes precedence over maintenance, and only when both are false does the
	     * chosen mode go on.
	     */
	    @Override
	    protected void onPostExecute(Long result) {
	    	if(networkError == true){
	    		networkErrorDialog();		    			
	    	}else if(jsgMaintenance == true){
	    		// An empty server message is replaced by a built-in text so the dialog never shows
	    		// a blank body.
	    		if(jsgMaintenanceMessage.equals("")){
	    			jsgMaintenanceMessage = "Currently Undergoing Maintenance.\nPlease wait, then try accessing the application again.";
	    		}
	    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(NonmemberActivity.this);		//AlertDialogを表示
	    		alertDialog.setIcon(R.drawable.icon_push);
	    		alertDialog.setTitle("Maintenance Information");
	    		alertDialog.setMessage(jsgMaintenanceMessage);
	    		alertDialog.setCancelable(false);
				
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						isDisplayLock = false;
						asyncTask = false;
					}
				});
	    		alertDialog.show();
	    	}else{
	    		// Game start: no-data players start directly, while the others first pass through
	    		// the progress dialog and, in the recovery case, a choice between restoring and
	    		// starting over.
	    		if(ASYNC_MODE_GAME_START == asyncMode){
	    			if(CONFIRM_RESULT_NODATA == confirmResult){
	    				new NonmemberAsyncTask().execute("");
	    			}else{
	    				// Both following branches cancel this dialog right away; it stays open
	    				// only when confirmResult is still 0.
	    				showProgressDialog("Starting Game...");
	    				//続いてnonMemberAsyncを呼び出す
	    				if(CONFIRM_RESULT_ERROR == confirmResult){
	    					//データベース処理がうまくいかなかった場合はそのまま進める
	    					dialog.cancel();
	    					new NonmemberAsyncTask().execute("");
	    				}else if(CONFIRM_RESULT_RECOVERY == confirmResult){
	    					//アラート表示
	    					dialog.cancel();
	    					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
	    					// recoverySnsId, from the saved data or the last confirm request, is
	    					// shown so the user can tell which account would be restored.
	    					alertDialogBuilder.setMessage("Application data has been restored to primary settings due to a connection error or secondary install.\n If you have data that you wish to continue, please tap the Data Restore button.\n\n WARNING \n If you start again from the beginning, your play history, coins, and other data will be deleted.\n(ID:" + recoverySnsId +")");
	    					// Starting over needs a second confirmation because it resets the
	    					// user's data.
	    					alertDialogBuilder.setPositiveButton("New Game", new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int id) {
	    							final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
	    							alertDialogBuilder.setMessage("Your data will be reset.\n Are you sure you wish to continue？");
	    							alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
	    	    						public void onClick(DialogInterface dialog, int id) {
	    	    							// The game start task clears asyncTask and
	    	    							// isDisplayLock itself when it finishes.
	    	    							new NonmemberAsyncTask().execute("");
	    	    						}
	    	    				    });
	    	    				    alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
	    	    						@Override
	    	    						public void onClick(DialogInterface dialog, int which) {
	    	    							// Declining resets both locks so the start screen
	    	    							// accepts taps again.
	    	    							asyncTask = false;
	    	    							isDisplayLock = false;
	    	    						}
	    	    				    });
	    	    				    alertDialogBuilder.setCancelable(false);
	    	    				    resetCheckAlertDialog = alertDialogBuilder.create();
	    	    				    resetCheckAlertDialog.show();
	    	    				}

	    				    });
	    					// Set as the negative button, so the restore choice appears next to
	    					// New Game in the same dialog.
	    					alertDialogBuilder.setNegativeButton("Data Restore", new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int id) {
	    							showProgressDialog("Restoring data...");
	    							// showProgressDialog must run before the task starts,
	    							// because DataRecoveryAsyncTask.onPostExecute cancels the
	    							// dialog field.
	    							new DataRecoveryAsyncTask().execute("");
	    						}
	    				    });

	    					alertDialogBuilder.setCancelable(false);
	    				    // Stored in a field so onDestroy can cancel it if the activity ends
	    				    // while it is showing.
	    				    startAlertDialog = alertDialogBuilder.create();
	    				    startAlertDialog.show();
	    				}
	    			}
			    }else if(ASYNC_MODE_DATA_RECOVERY == asyncMode){
		    		//データ復元確認
	    			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
	    			// The restore button always asks for confirmation before any restore request
	    			// is sent.
	    			alertDialogBuilder.setMessage("Restoring data. \nAre you sure?");
	    			alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					// The progress dialog is shown before the task starts, because the
	    					// task's onPostExecute cancels the dialog field.
	    					showProgressDialog("Restoring data...");
	    					new DataRecoveryAsyncTask().execute("");
	    				}
	    			});
					alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							asyncTask = false;
							isDisplayLock = false;
						}
				    });
	    			// Cannot be dismissed without choosing, so one of the buttons always decides
	    			// the locks.
	    			alertDialogBuilder.setCancelable(false);
				    recoveryCheckAlertDialog = alertDialogBuilder.create();
				    recoveryCheckAlertDialog.show();
		    	}else if(ASYNC_MODE_TRANSFER == asyncMode){
					//asyncTaskの定義を戻す
		    		asyncTask = false;
		    		// Transfer mode makes no further request: it opens WebviewActivity and ends
		    		// this screen, leaving isDisplayLock set.
		    		Intent intent = new Intent(NonmemberActivity.this, WebviewActivity.class);
		    		startActivity(intent);
					finish();
		    	}
			}
	    }
	
	    /**
	     * GETs the maintenance check address and reads its status and message; a null reply sets
	     * neither flag, so onPostExecute continues with the requested mode.
	     */
	    protected boolean sendGetRequestCheckJsgMaintenance() {
	    	
	        //アクセス先設定
	        String url = jsgPfUrl + getString(R.string.jsg_maintenance_check_url);
	        String userVoltageAgentString = mJoshigeCommonIf.getUA();
	        
	        //通信
	        String json = mAsyncTaskHelper.sendGetHttpRequest(url, userVoltageAgentString, "", false, true);
	
	        //データの解析
	        if(json != null){
				// An empty status is treated as a network error, "1" as full maintenance, and any
				// other value lets the flow go on.
				String status = mJoshigeCommonIf.get_json_parameter(json, "status");
				
				jsgMaintenanceMessage = mJoshigeCommonIf.get_json_parameter(json, "message");
				// Line breaks are removed, the literal sequence of two backslashes and n becomes a
				// newline, and an escaped slash becomes a plain slash.
				jsgMaintenanceMessage = jsgMaintenanceMessage.replace("\r\n", "");
				jsgMaintenanceMessage = jsgMaintenanceMessage.replace("\\\\n", "\n");
				jsgMaintenanceMessage = jsgMaintenanceMessage.replace("\\/", "/");
				if(status.equals(MAINTENANCE_LEVEL_ALL)){
					jsgMaintenance = true;
				}else if(status.equals("")){
					// ネットワークエラー
					networkError = true;
				}
	        }
			// Returns true in every case; doInBackground does not use the value.
			return true;
  		}
	}
	
	
	/**
	* 通信中のスレッドを用意
	* 内部にHTTPリクエスト処理を記述
	*
	*/
	//非同期処理
	public class NonmemberAsyncTask extends AsyncTask<String, Integer, Long> {


	    @Override
	    protected void onPreExecute(){
	    }
	
	    /**
	     * Sends the game start request on a background thread; on success that method itself opens
	     * WebviewActivity and finishes this activity.
	     */
	    @Override
	    protected Long doInBackground(String... params) {
	    	//ここに非同期処理を記述
	    	sendGetRequestGameStart();
	    	return 0L;
	    }
	
	    @Override
	    protected void onProgressUpdate(Integer... values){
	    }
	
	    /**
	     * Only the failure case needs the UI thread here, to show the connection error dialog.
	     */
	    @Override
	    protected void onPostExecute(Long result) {
			if(networkError == true){
				//ネットワークエラー発生時処理
	    		networkErrorDialog();		    			
			}
	    }
	
	    /**
	     * Posts the app id, terminal key and VLink id, and takes the result from the Location
	     * header of the reply, not from its body.
	     */
	    protected void sendGetRequestGameStart() {
	    	
	        //アクセス先設定
	        String url = jsgPfUrl + getString(R.string.jsg_game_start_url);
	        
	        HttpPost httpPost = new HttpPost(url);
	        String userVoltageAgentString = mJoshigeCommonIf.getUA();
	        
	        String callbackUrl = "";
	        
			//HTTPクライアント
	        HttpClient httpClient = new DefaultHttpClient();
	    	HttpParams httpParams = httpClient.getParams();
	        InputStream is = null;
	        InputStreamReader isr = null;
	        BufferedReader br = null;
	        HttpResponse response = null;
			try {
				// With redirects off, the client hands back the redirect response itself, so its
				// Location header can be read.
				httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
				HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
				
				// Connection timeout of 5000 ms and read timeout of 10000 ms; running into either
				// throws and ends in the generic catch below.
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);
				
				httpParams.setParameter("http.useragent", userVoltageAgentString);
								
				//送信データ作成
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				//app_id
				nameValuePairs.add(new BasicNameValuePair("app_id", appId));
				//phone_identifier_key
				nameValuePairs.add(new BasicNameValuePair("phone_identifier_key", mJoshigeCommonIf.getTerminalKey()));
				//vlink_key
				nameValuePairs.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));
				
				// The UTF-8 form body holds three fields: app_id, phone_identifier_key and
				// vlink_key.
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
		        try {
		        	response = httpClient.execute(httpPost);
		        	
		            // Any status below 400, redirects included, is parsed; 400 or above is a
		            // network error.
		            if(response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST){
		            	is = response.getEntity().getContent();
		            	isr = new InputStreamReader(is);
		            	br = new BufferedReader(isr);
		 
		            	StringBuilder responseStringBuilder = new StringBuilder();
		            	String stringLine = "";
		            	while((stringLine = br.readLine()) != null){
		            		stringLine += "\r\n";
		            		responseStringBuilder.append(stringLine);
		            	}
		 
		            	String responseString = "";
		            	// Only the first Location header is used; without one the response string
		            	// stays empty and fails the check below.
		            	final Header[] locations = response.getHeaders("location");
		            	if (locations != null && locations.length > 0) {
			            	responseString = locations[0].getValue();
		            	}
		                
		            	//レスポンスString加工
		            	responseString = responseString.replace(getString(R.string.jsg_game_start_response_url), "");
		            	
		            	//レスポンスString解析
		            	if(responseString.startsWith("?status=") == false || responseString.indexOf(CALL_BACK + "=") == -1){//想定外のURLが返却されたらエラー画面絵と思考
	        				// After the known prefix is removed, the rest must start with
	        				// "?status=" and contain "call_back="; anything else counts as a
	        				// network error.
	        				networkError = true;
		            	}else{                    		            		
		            		String result = mJoshigeCommonIf.get_parameter(responseString, STATUS);
		            		callbackUrl = mJoshigeCommonIf.get_parameter(responseString, CALL_BACK);
		            		String snsId = mJoshigeCommonIf.get_parameter(responseString, SNS_ID);
		            		
		            		// Success needs status "0" and a non-empty callback, which is
		            		// URL-decoded before it is saved.
		            		if(result.equals("0") && callbackUrl.length() > 0){
								callbackUrl = URLDecoder.decode(callbackUrl, "UTF-8");
		            			mJoshigeCommonIf.saveCallbackUrl(callbackUrl);
		            			
		            			// Cookies from the client's store are joined as name=value pairs
		            			// separated by "; ", e.g. a=1 and b=2 give "a=1; b=2".
		            			List<Cookie> cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies();
		         				String cookie = "";
		         				if(cookies != null){
		         					for(int i=0; i < cookies.size(); i++){
		     	    					Cookie e = cookies.get(i);
		         						if(cookie.equals("")){
		         							cookie = e.getName() + "=" + e.getValue();
		         						}else{
		         							cookie = cookie + "; " + e.getName() + "=" + e.getValue();
		         						}
		         					}
		         				}
		         				
		         				mJoshigeCommonIf.saveCookie(cookie);
		         				
		         				//時刻取得
		         				Date date = new Date();
		         				// The pattern puts year-month-day directly before
		         				// hour:minute:second, with no separator between day and hour.
		         				String appStartTime = mJoshigeCommonIf.getDateFormat("yyyy'-'MM'-'ddHH':'mm':'ss").format(date);
		         				
		         				//データ保存
		         				mJoshigeCommonIf.setAppSnsId(snsId);
		         				mJoshigeCommonIf.setAppStartTime(appStartTime);
								// The SNS id and start time are saved before WebviewActivity is
								// started, so that the next screen can read them.
								mJoshigeCommonIf.saveAppStartData();
	        					
	        					Intent intent = new Intent(NonmemberActivity.this, WebviewActivity.class);
	        					startActivity(intent);
								finish();
	        				}else{
	           					networkError = true;
	        				}
		            	}
		            }else{
		            	//statuscodeが400以上の場合
		            	networkError = true;
		            }
		        } catch(Exception e) {
		            //通信エラー
        			networkError = true;
		        } finally {
		            try {
		            	if(br != null){
		            		br.close();
		            	}
		            	if(is != null){
		            		is.close();
		            	}
		            	if(isr != null){
		            		isr.close();
		            	}
		            } catch (IOException e) {
		            }
		        }
        }finally{
			// Runs after success, failure or exception, so the screen is unlocked whatever the
			// outcome.
			asyncTask = false;
			isDisplayLock = false;
        }
  	}
  }
	
	/**
	* 通信中のスレッドを用意
	* 内部にHTTPリクエスト処理を記述
	*
	*/
	//非同期処理
	public class DataRecoveryAsyncTask extends AsyncTask<String, Integer, Long> {


	    @Override
	    protected void onPreExecute(){
	    }
	
	    /**
	     * Sends the restore request on a background thread; sendRecoveryRequest fills
	     * recoveryResult, and onPostExecute shows the dialog that matches it.
	     */
	    @Override
	    protected Long doInBackground(String... params) {
	    	//ここに非同期処理を記述
	    	sendRecoveryRequest();
	    	return 0L;
	    }
	
	    @Override
	    protected void onProgressUpdate(Integer... values){
	    }
	
	    /**
	     * Cancels the progress dialog that the caller showed through showProgressDialog before
	     * this task started.
	     */
	    @Override
	    protected void onPostExecute(Long result) {
	    	//データ引き継ぎ通信後処理(通信完了後ローダーを開放)
	    	dialog.cancel();
	    	
	    	// On success the user must press OK before WebviewActivity opens and this activity
	    	// finishes.
	    	if(RECOVERY_RESULT_SUCCESS == recoveryResult){
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
			    alertDialogBuilder.setMessage("Data has been restored.");
			    alertDialogBuilder.setCancelable(false);
			    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(NonmemberActivity.this, WebviewActivity.class);
						startActivity(intent);
						finish();
					}
			    });
			    recoverySuccessAlertDialog = alertDialogBuilder.create();
			    recoverySuccessAlertDialog.show();
				
	    	}else if(RECOVERY_RESULT_NODATA == recoveryResult){
	    		// The background cleanup has already cleared both locks, so OK only closes the
	    		// dialog and the start screen works as before.
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
			    alertDialogBuilder.setMessage("You have no data to restore at this time.");
			    alertDialogBuilder.setCancelable(false);
			    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//非会員初期画面に戻す
					}
			    });
			    noDataAlertDialog = alertDialogBuilder.create();
			    noDataAlertDialog.show();
				
	    	}else{
	    		// Any value other than SUCCESS or NODATA, including the starting 0, leads to the
	    		// retry prompt.
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
			    alertDialogBuilder.setMessage("An error has occured.\nWould you like to retry?");
			    alertDialogBuilder.setCancelable(false);
			    alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//リトライ
						showProgressDialog("Restoring data...");
						// asyncTask is set again because the cleanup of the failed request already
						// cleared it.
						asyncTask = true;
						new DataRecoveryAsyncTask().execute("");
					}
			    });
			    // The locks were already cleared in the background cleanup, so NO just closes the
			    // dialog.
			    alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//非会員初期画面に戻す
					}
			    });
			    
			    errorAlertDialog = alertDialogBuilder.create();
			    errorAlertDialog.show();
				
	    	}
	    	
	    }
	
	    /**
	     * Posts the terminal key, app id and VLink id with redirects off, then parses the Location
	     * header to decide recoveryResult.
	     */
	    protected void sendRecoveryRequest() {
	    	
	        //アクセス先設定
	        String url = jsgPfUrl + getString(R.string.data_recovery_request_url);
	        
	        HttpPost httpPost = new HttpPost(url);
	        String phoneIdentifierKey = mJoshigeCommonIf.getTerminalKey();
	        String userVoltageAgentString = mJoshigeCommonIf.getUA();
	        
	        //HTTPクライアント
	        HttpClient httpClient = new DefaultHttpClient();
	    	HttpParams httpParams = httpClient.getParams();
	        InputStream is = null;
	        InputStreamReader isr = null;
	        BufferedReader br = null;
	        HttpResponse response = null;
				// Same client settings as the game start request: no redirects, no
				// expect-continue, timeouts of 5 s and 10 s, and the app's user agent.
				httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
				HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
				
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);
				
				httpParams.setParameter("http.useragent", userVoltageAgentString);
								
				//送信データ作成
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				//phone_identifier_key
				nameValuePairs.add(new BasicNameValuePair("phone_identifier_key", phoneIdentifierKey));
				//app_id
				nameValuePairs.add(new BasicNameValuePair("app_id", appId));
				//vlink_key
				nameValuePairs.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));
				
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	
				//後処理のための変数を定義
				String recoveryStatus = "";
				// Declared outside the try so that the parsed values are still in scope for the
				// result checks.
				String callbackUrl = "";
				String gameStatus = "";
				
		        try {
		        	response = httpClient.execute(httpPost);
		        	
		            // A status of 400 or above skips all parsing and leaves recoveryResult
		            // unchanged, so onPostExecute acts on its previous value.
		            if(response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST){
		            	//データがあった場合
		            	is = response.getEntity().getContent();
		            	isr = new InputStreamReader(is);
		            	br = new BufferedReader(isr);
		 
		            	StringBuilder responseStringBuilder = new StringBuilder();
		            	String stringLine = "";
		            	while((stringLine = br.readLine()) != null){
		            		stringLine += "\r\n";
		            		responseStringBuilder.append(stringLine);
		            	}
		 
		            	String responseString = "";
		            	final Header[] locations = response.getHeaders("location");
		            	if (locations != null && locations.length > 0) {
			            	responseString = locations[0].getValue();
		            	}
		                
		            	//レスポンスString加工
		            	responseString = responseString.replace(getString(R.string.data_recovery_response_url), "");
		            	
		            	//レスポンスString解析
		            	gameStatus = mJoshigeCommonIf.get_json_parameter(responseString, STATUS);
		            	// Unlike the game start request, these values are read with
		            	// get_json_parameter from the Location value after its prefix is removed.
		            	recoveryStatus = mJoshigeCommonIf.get_json_parameter(responseString, RECOVERY_STATUS);
		            	callbackUrl = mJoshigeCommonIf.get_json_parameter(responseString, CALL_BACK);
		            	String snsId = mJoshigeCommonIf.get_json_parameter(responseString, SNS_ID);
						// The SNS id is saved and the start time cleared before the status is
						// checked, so this happens even when the restore reports no data.
						mJoshigeCommonIf.setAppSnsId(snsId);
						mJoshigeCommonIf.setAppStartTime("");
						mJoshigeCommonIf.saveAppStartData();
						
						//後処理
						if(gameStatus.equals("0")){
							// Status "0" with recovery_status "1" means success; status "0" with
							// any other recovery_status means no data; any other status is an
							// error.
							if(recoveryStatus.equals("1")){
								//データがあり、正常にレスポンスが返った場合
								if(callbackUrl.length() > 0){
									callbackUrl = URLDecoder.decode(callbackUrl, "UTF-8");
			    					mJoshigeCommonIf.saveCallbackUrl(callbackUrl);
			    				}else{
			    					// Without a callback in the reply, the game top address is
			    					// saved instead.
			    					callbackUrl = topUrl;
			    					mJoshigeCommonIf.saveCallbackUrl(callbackUrl);
			    				}
			 
								//cookie保存
								List<Cookie> cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies();
								// Cookies are joined the same way as for game start, as name=value
								// pairs separated by "; ".
								String cookie = "";
								if(cookies != null){
									for(int i=0; i < cookies.size(); i++){
										Cookie e = cookies.get(i);
										if(cookie.equals("")){
											cookie = e.getName() + "=" + e.getValue();
										}else{
											cookie = cookie + "; " + e.getName() + "=" + e.getValue();
										}
									}
								}
			            		
								mJoshigeCommonIf.saveCookie(cookie);

								//成功時
								recoveryResult = RECOVERY_RESULT_SUCCESS;
							}else{
								//データなし時
								recoveryResult = RECOVERY_RESULT_NODATA;
							}
						}else{
							//通信エラー時
							recoveryResult = RECOVERY_RESULT_ERROR;
						}
		            }
		        } catch(Exception e) {
		            //通信エラー: 再試行ダイアログで伝える
					recoveryResult = RECOVERY_RESULT_ERROR;
		        } finally {
		            try {
		            	if(br != null){
		            		br.close();
		            	}
		            	if(is != null){
		            		is.close();
		            	}
		            	if(isr != null){
		            		isr.close();
		            	}
		            } catch (IOException e) {
		            }
					// Cleared here on the background thread, before onPostExecute shows a dialog.
					asyncTask = false;
					isDisplayLock = false;
		        }
  	}
  }
	
	/**
	* 非同期処理
	*/
	public class RecoveryConfirmAsynkTask extends AsyncTask<String, Integer, Long> {

		/**
		 * Handed on to the maintenance check that onPostExecute starts.
		 */
		int asyncMode;
		
		/**
		 * _asyncMode is ASYNC_MODE_GAME_START or ASYNC_MODE_DATA_RECOVERY in the shown callers.
		 */
		public RecoveryConfirmAsynkTask(int _asyncMode){
			asyncMode = _asyncMode;
		}

		@Override
		protected void onPreExecute(){
		}

		/**
		 * Asks the server again for the recovery state; sendRecoveryConfirmRequest updates
		 * confirmResult, which onPostExecute reads.
		 */
		@Override
		protected Long doInBackground(String... params) {
		
		
			// ここに非同期処理を記述
			sendRecoveryConfirmRequest();
						
			return 0L;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values){
		}
	
		/**
		 * If the confirm still failed, game start mode first warns that the game will start over,
		 * and restore mode goes on to the restore prompt anyway; otherwise the maintenance check
		 * runs in the same mode.
		 */
		@Override
		protected void onPostExecute(Long result) {
			//通信処理完了後処理
			if(CONFIRM_RESULT_ERROR == confirmResult){
				// データベース処理に失敗した場合
				if(ASYNC_MODE_GAME_START == asyncMode){
	    			// OK continues to the maintenance check in game start mode, where
	    			// confirmResult ERROR leads straight to NonmemberAsyncTask.
	    			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
	    			alertDialogBuilder.setMessage("Unable to find previous gameplay data.\nThe application will now be restored to  default (New Game) status.");
	    			alertDialogBuilder.setCancelable(false);
	    			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
							//起動復元処理を明示的に実行
	    					new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_GAME_START)
	    						.execute("");
	    				}
	    			});
	    			// NO leaves the flow and unlocks the start screen.
	    			alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							asyncTask = false;
							isDisplayLock = false;
						}
				    });
				    dataErrorAlertDialog = alertDialogBuilder.create();
				    dataErrorAlertDialog.show();
	    			
				}else if(ASYNC_MODE_DATA_RECOVERY == asyncMode){
					//データ復元へ
					new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_DATA_RECOVERY)
						.execute("");
				}
			}else{
				// Reached with NODATA or RECOVERY, or with 0 if confirmResult was never set.
				new CheckJsgMaintenanceAsyncTask(asyncMode)
					.execute("");
			}
		}
	
		/**
		 * POSTs the terminal key, app id and VLink id, then saves status, confirm_status and
		 * sns_id to the device before deciding confirmResult.
		 */
		protected void sendRecoveryConfirmRequest() {
	    	
	        String url = jsgPfUrl + getString(R.string.recovery_confirm_request_url);

			String phoneIdentifierKey = mJoshigeCommonIf.getTerminalKey();
	        String userVoltageAgentString = mJoshigeCommonIf.getUA();
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			//phone_identifier_key
			nameValuePairs.add(new BasicNameValuePair("phone_identifier_key", phoneIdentifierKey));
			//app_id
			nameValuePairs.add(new BasicNameValuePair("app_id", appId));
			//vlink_key
			nameValuePairs.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));
			
			// A null reply means the request failed and sets CONFIRM_RESULT_ERROR without any
			// retry.
			String responseString = mAsyncTaskHelper.sendPostHttpRequest(url, userVoltageAgentString, "", false, false, nameValuePairs);
	
			if(responseString != null){
				// The known response address is removed from the reply before its fields are read.
				responseString = responseString.replace(getString(R.string.recovery_confirm_response_url), "");
				
				//レスポンスString解析
				status = mJoshigeCommonIf.get_json_parameter(responseString, STATUS);
				confirmStatus = mJoshigeCommonIf.get_json_parameter(responseString, CONFIRM_STATUS);
				recoverySnsId = mJoshigeCommonIf.get_json_parameter(responseString, SNS_ID);
				
				//アプリ内に保存
				mJoshigeCommonIf.setStatus(status);
				// Saving before any retry means the stored values always match the latest reply.
				mJoshigeCommonIf.setConfirmStatus(confirmStatus);
				mJoshigeCommonIf.setRecoverySnsId(recoverySnsId);
				
				// saveRecoveryData stores the values so that onCreate reads the same state the
				// next time.
				mJoshigeCommonIf.saveRecoveryData();
				
				//後処理
				if(status.equals("0")){
					// Status "0" with a confirm_status other than "0" or "1" leaves confirmResult
					// at its previous value.
					if(confirmStatus.equals("1")){
						//confirmResultの設定
						confirmResult = CONFIRM_RESULT_NODATA;
					}else if(confirmStatus.equals("0")){
						//confirmResultの設定
						confirmResult = CONFIRM_RESULT_RECOVERY;
					}
				}else{
					// Any status other than "0" counts as a failure and leads to a retry by
					// calling this method again on the same background thread.
					dataConfirmRequestCount++;
					// Example: after the fifth failure the counter is 5, so one more request is
					// sent; after the sixth the counter is 6 and confirmResult becomes ERROR.
					if(CONFIRM_RETRY_COUNT >= dataConfirmRequestCount){
						sendRecoveryConfirmRequest();						
					}else{
						//通信エラー処理
						confirmResult = CONFIRM_RESULT_ERROR;
					}
				}
				
			}else{
				//通信エラー処理
				confirmResult = CONFIRM_RESULT_ERROR;
			}

  		}
	}
}
