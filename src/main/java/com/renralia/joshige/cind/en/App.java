/*
 * Holds process-wide state: the Application instance, the activity last registered by
 * BaseActivity.onCreate, and one BgmPlayer that every screen shares. onCreate builds the player
 * and, only when the advertisement_flag resource is "0", starts Adjust in production mode;
 * BaseActivity checks the same flag before its Adjust.onResume and onPause calls.
 */
package com.renralia.joshige.cind.en;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.renralia.joshige.cind.en.bgm.BgmPlayer;

public class App extends Application {

	/**
	 * インスタンス：インスタンスを保持
	 */
	private static App instance;
	/* appに持たせるやつ */
	private static BgmPlayer bgmPlayer;
	/**
	 * The platform creates the Application once per process before any activity, so getInstance
	 * returns this object from then on.
	 */
	public App() {
		super();
		instance = this;
	}
	public static App getInstance() {
		return instance;
	}

	/**
	 * Activity：現在のActivityを保持
	 */
	private static Activity activity = null;
	public static void setActivity(Activity acti) {
	    activity = acti;
	}
	public static Activity getActivity() {
	    return activity;
	}

	public static BgmPlayer getBgmPlayer() {
		return bgmPlayer;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
				
		 //　マルチdex使う
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		bgmPlayer = new BgmPlayer();
		
		if ( getString(R.string.advertisement_flag).equals("0")) {
	        String appToken = getString(R.string.adjust_app_token);
	        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
	        AdjustConfig config = new AdjustConfig(this, appToken, environment);
	        config.setLogLevel(LogLevel.INFO);
	        Adjust.onCreate(config);

	    }
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		
	}
}
