/*
 * Start screen that shows a notice while a background task checks for a newer app version and
 * server recovery data, then moves on to the movie player, the popup banner screen or the web
 * view. AttentionAsyncTask runs the version request, then the recovery confirm, then the banner
 * request for returning users, setting the dataRequest and popupRequest flags that onTouchEvent
 * waits for. A touch first needs the storage and phone state permissions. It then shows an update
 * dialog or starts the fade-out, whose end listener picks the next screen.
 */
package com.renralia.joshige.cind.en;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.RelativeLayout;

import com.renralia.joshige.cind.en.adv.VLinkHelper;
import com.renralia.joshige.cind.en.bgm.Bgm;
import com.renralia.joshige.cind.en.util.PermissionManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AttentionActivity extends BaseActivity {

    private String packageName = "";
    private int versionCode = 0;
    /**
     * Dialog kind taken from the server's update_type; it stays 1 when the response has none.
     * Being static, a value read earlier in the same process carries into later instances.
     */
    private static int updateAlertType = 1;	
    
    
    private static final String SNS_ID = "sns_id";
    private static final String STATUS = "status";
    private static final String CONFIRM_STATUS = "confirm_status";
    private static final String POPUP_BANNER_STATUS_OK = "0";
    private static final String POPUP_BANNER_STATUS_PARAM_ERROR = "1";
    private static final String POPUP_BANNER_STATUS_JSG_ERROR = "2";
    private static final int CONFIRM_RETRY_COUNT = 5;
    
    
    /**
     * It is -1 until the version request answers and 0 when the check failed; in both cases a
     * touch goes on without an update prompt.
     */
    public static int latestAppVersionCode = -1;

   
    
    RelativeLayout image;
    AlphaAnimation anim_on = new AlphaAnimation(0.0f, 1.0f);
	AlphaAnimation anim_off = new AlphaAnimation(1.0f, 0.0f);
	
    /**
     * Set by startAnimation so the fade-out, and the screen change it triggers, runs at most once
     * per activity instance.
     */
    Boolean touch = false;
    
    /**
     * Written on the background thread and read in onPostExecute; true means the version request
     * got no response.
     */
    private boolean networkError = false;
	/**
	 * dataRequest marks the recovery confirm as finished (first-login path) and popupRequest the
	 * banner step (returning-user path); a touch does nothing until the matching flag is true.
	 */
	private boolean dataRequest = false;
	private boolean popupRequest = false;

    private boolean firstLogin = false;
    
    /**
     * Counts non-OK recovery statuses across the recursive retries in sendRecoveryConfirmRequest.
     */
    private int dataConfirmRequestCount = 0;
    
    /**
     * True after LATER is tapped, so further touches skip the prompt; onPause clears it so the
     * prompt comes back when the screen returns.
     */
    private boolean isLaterTap = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention);
        //タイトル BGM 停止
		App.getBgmPlayer().setBgm(Bgm.NON);
        
		// This picks the whole flow: first-login users go to the non-member movie and wait on
		// dataRequest; others go to banners or the web view and wait on popupRequest.
		firstLogin = mJoshigeCommonIf.checkFirstLogin();    
        
        image = (RelativeLayout)findViewById(R.id.attention);
		
		// Selected is true only when all three permissions checked by isPermitted are already
		// granted.
		image.setSelected(isPermitted());
		
		image.setVisibility(View.VISIBLE);
		
		packageName = getPackageName();
		
        PackageManager packageManager = getPackageManager();
        try {
        	// If the lookup fails, versionCode stays 0, so any positive latest version counts as
        	// newer.
        	PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode; 
        } catch (NameNotFoundException e) {
            e.printStackTrace();
		}

    	// Runs the network checks in the background while the notice shows; the touch handler
    	// relies on the flags it sets.
    	new AttentionAsyncTask().execute("");
		
		// Chooses the next screen when the fade-out ends and finishes this activity, so back does
		// not return here.
		anim_off.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
			if(firstLogin){
				MoviePlayerActivity.playMode = getString(R.string.playmode_nonmember);

				Intent  intent = new Intent(AttentionActivity.this , MoviePlayerActivity.class);
				startActivity(intent);
				finish();

			}else if(!mJoshigeCommonIf.getPopupIds().equals("")){
				Intent intent = new Intent(AttentionActivity.this, PopupbannerActivity.class);
				intent.putExtra("activity_name", "attention" );
				startActivity(intent);
				finish();
			}else{
				Intent intent = new Intent(AttentionActivity.this ,WebviewActivity.class);	
				startActivity(intent);
				finish();
			}

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			});
    }

    @Override
    public void onPause() {
    	super.onPause();
    	isLaterTap = false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled; the event is still passed to the superclass afterwards.
        int actionId = event.getAction();
        switch(actionId) {
            case MotionEvent.ACTION_DOWN:
            	if (isPermittedIfNeededShowDialog()) {
	            	if (latestAppVersionCode == 0) {
	            		//アップデート情報確認が失敗した場合アップデート可否の判断は保留とする。
	            		//画面遷移を直ちに行うが、アプリのアップデートは次回起動時に判定される。
	            		startAnimation();
	            	} else if (versionCode < latestAppVersionCode && isLaterTap == false) {
	            		// The prompt waits until this user type's background step is done; an
	            		// earlier touch does nothing, so the user must tap again. For example,
	            		// versionCode 9 and latest 10 with the flag set shows the dialog.
	            		if((firstLogin && dataRequest) || (!firstLogin && popupRequest)){
		            		pleaseUpdate(updateAlertType);
	            		}
	            	} else {
	            		// The same wait applies when no update is needed, including while
	            		// latestAppVersionCode is still -1.
	            		if((firstLogin && dataRequest) || (!firstLogin && popupRequest)){
		            		startAnimation();
	            		}
	            	}
            	}
            break;
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * アプリのアップデートを促すポップアップを表示します.
     * @param updateAlertType
     */
    private void pleaseUpdate(int updateAlertType) {
    	// Builds a non-cancelable dialog whose UPDATE button opens the store listing for this
    	// package; the alert type decides whether LATER is added or whether no dialog is shown at
    	// all.
    	AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
        alertDialog.setTitle("An Update is Available.");
        alertDialog.setMessage(getString(R.string.store_app_name) + " has a new system update.Please update your application now.");
        alertDialog.setCancelable(false);                
        alertDialog.setPositiveButton("UPDATE",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// ストアに飛ばすらしい。
            	Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+packageName ));
            	try{
            		// An exception from startActivity is only logged; the dialog closes on the
            		// click and no screen change starts, so the user stays here.
            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(intent);
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }                 
        });

        // 強制キャンペーンの場合のみ、ダイアログキャンセル不可
        if (updateAlertType == getResources().getInteger(R.integer.update_all_force)
        		|| updateAlertType == getResources().getInteger(R.integer.update_andro_force)) {
            // Force types get only UPDATE, and setCancelable(false) blocks back, so the dialog
            // offers no way on to the next screen.
            alertDialog.show();
        // 遅延キャンペーンの場合のみ、ダイアログキャンセル可
        } else if (updateAlertType == getResources().getInteger(R.integer.update_all_later)
        		|| updateAlertType == getResources().getInteger(R.integer.update_andro_later)) {
            alertDialog.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Marks the prompt as dismissed so later touches skip it, then starts the
					// fade-out to the next screen.
					isLaterTap = true;
					startAnimation();

				}
            });
            alertDialog.show();   
        // 無しキャンペーンの場合は、遷移処理を開始する
        }  else {
			startAnimation();
		}
    }
    
    /******************
     * パーミッション制御
     ******************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// When PermissionManager reports the results as granted, the fade-out starts directly,
    	// skipping the update check done in onTouchEvent.
    	if(!PermissionManager.checkPermissionGrantResults(grantResults)) {
            PermissionManager.showDialogToRequestPermissionResult(this, requestCode, grantResults);
    	}else{
			startAnimation();
    	}
	}

    private boolean isPermittedIfNeededShowDialog() {
    	//android m 以上だったらパーミッション系で！
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android M permissions are granted at install, so only M and later can block
            // the touch; false tells onTouchEvent to do nothing more.
            if (!isPermitted()) {
                PermissionManager.showDialogToRequestPermission(this);
                return false;
            }
        }
        return true;
    }

	private boolean isPermitted() {
		int readPermitted =	ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		int writePermitted =	ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int phoneStatePermitted =	ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE);

    	// Read storage, write storage and phone state must all be granted; one denial makes the
    	// result false.
    	return	readPermitted == PackageManager.PERMISSION_GRANTED &&
				writePermitted == PackageManager.PERMISSION_GRANTED &&
				phoneStatePermitted == PackageManager.PERMISSION_GRANTED;
	}
    
    
	private void startAnimation(){
		// The touch flag stops a second fade-out from repeated taps or the permission callback.
		if(!touch){
			touch = true;
			//fadeout
			anim_off.setStartOffset(1000);
			anim_off.setDuration(1000);
			//アニメーション終了時にレイアウトを隠す
			anim_off.setFillAfter(true);
			anim_off.setFillEnabled(true);
			image.startAnimation(anim_off);
		}
	}

	
    public class AttentionAsyncTask extends
    AsyncTask<String, Integer, Long> {
    	
    	@Override
    	protected void onPreExecute(){
    		
		}
		@Override
		protected Long doInBackground(String... params) {
			// The steps run in order, each after the one before; any exception is swallowed,
			// leaving unset flags unset.
			Boolean getLatestAppVersionRes = false;
			Boolean confirmRequest = false;
			try {
				//最新アプリのバージョン情報取得リクエスト
				getLatestAppVersionRes = sendGetRequestLatestAppVersion();
				
				//復旧確認リクエスト
				if(getLatestAppVersionRes) {
					// sendGetRequestLatestAppVersion always returns true, so the confirm request
					// follows even after a null version response.
					confirmRequest = sendRecoveryConfirmRequest();
				}
					
				if(confirmRequest) {
					// Returning users fetch banners only when checkPopupBannerRead allows it,
					// otherwise popupRequest is set at once; first-login users wait only on
					// dataRequest.
					if(!firstLogin){
						if(mJoshigeCommonIf.checkPopupBannerRead()){
							sendGetRequestPopupBanner();
						}else{
							popupRequest = true;
						}

					}
				}
			} catch(Exception e) {
					
			}
			return 0L;
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
		protected void onPostExecute(Long result) {
			
			// Runs on the UI thread after the background work; until then a null version response
			// leaves -1, which a touch treats as no update.
			if(networkError) {
				//アップデート情報確認失敗
				latestAppVersionCode = 0;
			}
			
		}
		
		protected Boolean sendGetRequestLatestAppVersion() {
        	// The URL is the platform base, a path resource and appId; the response-path resource
        	// text is removed from the reply before parsing.
        	String requesturl = jsgPfUrl + getString(R.string.latest_appversion_request_url)  + appId;
        	
        	String userAgent = mJoshigeCommonIf.getUA();
        	
        	String getResponse = mAsyncTaskHelper.sendGetHttpRequest(requesturl,  userAgent, "", false, false );
			if(getResponse != null) {
				getResponse = getResponse.replace(getString(R.string.latest_appversion_response_url), "");
				 
				// A non-numeric value counts as a failed update check (0), as a network error does.
				try {
					// For example, version 12 with update_type 2 sets latestAppVersionCode to 12
					// and updateAlertType to 2; if version parses but update_type does not, the
					// catch still resets the version to 0.
					latestAppVersionCode = Integer.valueOf(mJoshigeCommonIf.get_parameter(getResponse,"version"));
				
				
					// indexOf only checks that the key text appears somewhere in the response.
					if(getResponse.indexOf("update_type") != -1) {
						updateAlertType = Integer.valueOf(mJoshigeCommonIf.get_parameter(getResponse,"update_type"));
					}	
				} catch (NumberFormatException e) {
					latestAppVersionCode = 0;
				}
                
				//ネットワークエラーフラグOFF
                networkError = false;
			} else {
                networkError = true;
            }
            return true;
        }
    	
	    /**
	     * 復旧確認リクエスト
	     */
	    protected Boolean sendRecoveryConfirmRequest() {
	    	// Posts the terminal key, app id and VLinkHelper id, saves the returned status,
	    	// confirm status and SNS id, and sets dataRequest once it stops retrying.
	    	String requestUrl = jsgPfUrl + getString(R.string.recovery_confirm_request_url);
	    	String terminalKey = mJoshigeCommonIf.getTerminalKey();
	    	
	    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone_identifier_key", terminalKey));
	    	params.add(new BasicNameValuePair("app_id", appId));
			params.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));
	    	
	    	String userAgent = mJoshigeCommonIf.getUA();
	    	
	    	String postResponse = mAsyncTaskHelper.sendPostHttpRequest(requestUrl,  userAgent, "", false, false, params );
			if(postResponse != null) {
				postResponse = postResponse.replace(getString(R.string.recovery_confirm_response_url), "");

				String status = mJoshigeCommonIf.get_json_parameter(postResponse, STATUS);
				String confirmStatus;
				String recoverySnsId;
				confirmStatus =  mJoshigeCommonIf.get_json_parameter(postResponse, CONFIRM_STATUS);
				 
				recoverySnsId =  mJoshigeCommonIf.get_json_parameter(postResponse, SNS_ID);
				
				// The values are saved for every response, failed statuses included, so each retry
				// overwrites them.
				mJoshigeCommonIf.setStatus(status);
				mJoshigeCommonIf.setConfirmStatus(confirmStatus);
				mJoshigeCommonIf.setRecoverySnsId(recoverySnsId);
				mJoshigeCommonIf.saveRecoveryData();
				
				
				// A status other than "0" retries recursively while the count is 5 or less, so
				// there are at most 6 requests. After that, dataRequest is set anyway. The count
				// is never reset. A null response sets dataRequest too.
				if(!status.equals(POPUP_BANNER_STATUS_OK)) {
					dataConfirmRequestCount++;
					
					//5回リトライを挟む
					if (CONFIRM_RETRY_COUNT >= dataConfirmRequestCount) {
						// The nested call sets dataRequest itself; its return value is ignored.
						sendRecoveryConfirmRequest();
					}else{
						dataRequest = true;			
					}
					
				} else {
					dataRequest = true;
				}
			} else {
				// No answer: the confirm counts as done, and the non-member screen asks again.
				dataRequest = true;
			}
	    	
	    	return true;
	    }
	    /**
	     * ポップアップ取得リクエスト
	     */
	    protected void sendGetRequestPopupBanner(){
	    	// On status "0", keeps the text after the first "[" and strips braces, quotes and "]";
	    	// for example a tail of [{"id":"3"},{"id":"5"}] becomes id:3,id:5.
	    	String requesturl = jsgPfUrl + getString(R.string.pop_up_banner_request_url);
	    	
	    	String userAgent = mJoshigeCommonIf.getUA();
	    	
	    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    	params.add(new BasicNameValuePair("app_id", appId));
	    	
	    	String postResponse = mAsyncTaskHelper.sendPostHttpRequest(requesturl, userAgent, "", false, false, params);
	    	
	    	if(postResponse != null) {
	    		postResponse = postResponse.replace(getString(R.string.pop_up_banner_response_url), "" );
            
	    		String status = mJoshigeCommonIf.get_json_parameter(postResponse,"status");
            
	    		if(status.equals("0")){
	    			String popupIds = "";
	    			int index = postResponse.indexOf("[");
	    			if ( index != -1 ) {
	    				popupIds = postResponse.substring(index+1);
	    				try {
	    					popupIds = popupIds.replace("{","");
	    					popupIds = popupIds.replace("}","");
	    					popupIds = popupIds.replaceAll("\"", "");
	    					popupIds = popupIds.replace("]","");
	    				} catch (IllegalArgumentException e) {
	    				} catch (Exception e) {
	    					throw new RuntimeException(e);
	    				}
	    			}
					// An empty result keeps any ids saved earlier, which onAnimationEnd then still
					// uses to show banners.
					if(!popupIds.equals(""))
					{
						mJoshigeCommonIf.savePopupIds(popupIds);
					}
	    		}
            
	    	}
	    	
	    	// Set after a null response or failed status too, so the touch can still proceed.
	    	popupRequest = true;
	    		
	    }
    }
    

}
