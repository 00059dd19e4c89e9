/*
 * Base for the app's activities: onCreate registers with App, sets the notification channel, picks
 * the site, platform URL and app id from debug_flag, and builds the helpers subclasses use.
 * Lifecycle callbacks drive the shared BGM player and Adjust. The static isMyActivity is set true
 * in onResume and false at the end of onPause. Another of these activities resuming sets it true
 * again before the old one's onStop or onDestroy checks it, so music continues; leaving the app
 * leaves it false and those checks stop the music.
 */
package com.renralia.joshige.cind.en;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.adjust.sdk.Adjust;
import com.renralia.joshige.cind.en.bgm.Bgm;
import com.renralia.joshige.cind.en.notification.AlertSender;
import com.renralia.joshige.cind.en.notification.LocalPushHelper;
import com.renralia.joshige.cind.en.notification.NotificationSettings;
import com.renralia.joshige.cind.en.util.AsyncTaskHelper;
import com.renralia.joshige.cind.en.util.FooterHelper;
import com.renralia.joshige.cind.en.util.JsgChargeHelper;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;
import com.renralia.joshige.cind.en.util.JsgLogHelper;
import com.renralia.joshige.cind.en.util.MailHelper;

@SuppressLint("SetJavaScriptEnabled")
public class BaseActivity extends Activity {

	protected static final int CLOSE_BUTTON_SIZE = 70;


	protected static final String CALL_KIND_TRANSFER = "1";
	protected static final String CALL_KIND_APP_START = "0";
	
	protected static final int FOOTER_BACKGROUND_HEIGHT	= 105;
	protected static final int FOOTER_HEIGHT   			= 90;
	protected static final int FOOTER_WIDTH    			= 480;
	protected static final int SUPPORT_BUTTON_WIDTH    	= 550;
	protected static final int SUPPORT_BUTTON_HEIGHT   	= 470;

	protected float displayWidth;
	protected float displayHeight;
	
	protected String siteUrl;
	protected String topUrl;
	protected String jsgPfUrl;
	protected String appId;

	protected LocalPushHelper mLocalPushHelper;
	protected JsgChargeHelper mJoshigeChargeIf;
	protected JsgLogHelper mJoshigeLogIf;
	protected JsgCommonHelper mJoshigeCommonIf;
	protected FooterHelper mFooterHelper;
	protected AsyncTaskHelper mAsyncTaskHelper;
	protected MailHelper mMailHelper;

	private static boolean isMyActivity = true;
	protected AlertSender mLocalPushSendIf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.setActivity(this);

		// 通知機能用
		NotificationSettings ns = new NotificationSettings();
		ns.setChannel(this);

		if(siteUrl != getString(R.string.site_test_url) && siteUrl != getString(R.string.site_url)){

			// debug_flag "1" selects the test site, test platform URL and test app id together;
			// any other value selects the release ones.
			siteUrl = getString(R.string.debug_flag).equals("1") 
					? getString(R.string.site_test_url) : getString(R.string.site_url);
					jsgPfUrl = getString(R.string.debug_flag).equals("1")
							? getString(R.string.joshige_test_url) : getString(R.string.joshige_url);
					appId = getString(R.string.debug_flag).equals("1")
							? getString(R.string.test_app_id) : getString(R.string.app_id);
		}

		// The helpers are built after appId and jsgPfUrl are set, because the charge and log
		// helpers take them as constructor arguments.
		mJoshigeCommonIf	 	 = new JsgCommonHelper(this);
		mJoshigeChargeIf	 	 = new JsgChargeHelper(this, appId, getString(R.string.advertisement_flag), getString(R.string.advertisement_type));
		mJoshigeLogIf			 = new JsgLogHelper(this, jsgPfUrl, appId, getString(R.string.advertisement_flag), getString(R.string.advertisement_type));
		mMailHelper				 = new MailHelper(this);
		mLocalPushSendIf		 = new AlertSender(this);
		mFooterHelper			 = new FooterHelper(this);
		mAsyncTaskHelper		 = new AsyncTaskHelper(this);
		mLocalPushHelper		 = new LocalPushHelper(this);
		
		// 画面サイズを取得
		final WindowManager wm = this.getWindowManager();
		final Display disp   = wm.getDefaultDisplay();
		displayWidth = disp.getWidth();
		displayHeight = disp.getHeight();


	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		isMyActivity = true;

		// Resumes the track last chosen on the shared player; AttentionActivity sets Bgm.NON in
		// onCreate before this runs.
		Bgm bgm = App.getBgmPlayer().getBgm();
		App.getBgmPlayer().startPlay(bgm);
		
		// Adjust resume and pause are reported only when advertisement_flag is "0", matching the
		// setup in App.onCreate.
		if ( getString(R.string.advertisement_flag).equals("0")) {
	        Adjust.onResume();
	    }
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!isMe()) {
			//アプリ外に出る場合は、BGM停止
			App.getBgmPlayer().stopPlay();
		}
		
	}
	
	 @Override
	 protected void onPause() {
		 super.onPause();
		
		if ( getString(R.string.advertisement_flag).equals("0")) {
		    Adjust.onPause();
		}
		
		if (!isMe()) {
			//アプリ外に出る場合は、BGM停止
			App.getBgmPlayer().stopPlay();
		}
		
		isMyActivity = false;
	 }
	 
	 @Override
		protected void onStop() {
			super.onStop();
			 if (!isMe()) {
					//アプリ外に出る場合は、BGM停止
					App.getBgmPlayer().stopPlay();
			}
		}

	 public static boolean isMe() {
		return isMyActivity;
	}
}
