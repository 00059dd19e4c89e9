/*
 * Registers the device's push token with the site in two background steps. execute fetches the
 * registration id off the UI thread into the static push_token. Back on the UI thread, it
 * continues only when Preference.isRegisterToken accepts that token. executeFCMTokenRegister then
 * sends the token and the app SNS id as a GET with WebView cookies. It saves the token only when
 * the JSON reply has result equal to "1".
 */
package com.renralia.joshige.cind.en.task;

import android.os.AsyncTask;

import com.renralia.joshige.cind.en.App;
import com.renralia.joshige.cind.en.R;
import com.renralia.joshige.cind.en.async.HttpRequestUrlType;
import com.renralia.joshige.cind.en.async.RequestMethod;
import com.renralia.joshige.cind.en.util.JsgCommonHelper;
import com.renralia.joshige.cind.en.util.Preference;
import com.renralia.vcode.fcm.VCPushNotification;

import org.json.JSONObject;

public class FCMTokenRegisterTask {
    /**
     * Shared static field: the background step writes it and both later steps read it, and each
     * execute overwrites it.
     */
    public static String push_token = "";

    public void execute() {
        AsyncTask<Void, Void, Void> tokenTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // バックグランドで動作させる処理を記述
                push_token = VCPushNotification.getRegisterId(App.getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // onPostExecute runs on the UI thread after doInBackground, so push_token is
                // already set here.
                if (Preference.isRegisterToken(push_token)) {
                    // UIスレッドで動作させる処理を記述
                    executeFCMTokenRegister();
                }
            }
        };
        tokenTask.execute();
    }

    /**
     * FCMのtoken登録を行う。
     */
    private void executeFCMTokenRegister() {

        // token登録情報の作成
        JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());

        BaseHttpRequest request = new BaseHttpRequest(
                RequestMethod.GET,
                HttpRequestUrlType.SITE,
                App.getInstance().getString(R.string.set_device_token_id_url));

        mJoshigeCommonIf.loadAppStartData();

        request.addParams(App.getInstance().getString(R.string.site_param_push_token), push_token);
        request.addParams(App.getInstance().getString(R.string.site_param_sns_id), mJoshigeCommonIf.getAppSnsId());

        // The Cookie header then carries the WebView cookies for the request's base URL.
        request.setAddCookie();

        BaseHttpRequestTask task = new BaseHttpRequestTask() {

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                try {
                    // An empty or non-JSON result, such as the empty string from a failed request,
                    // or a missing result key throws and is ignored, so the token is left unsaved.
                    JSONObject json = new JSONObject(result);

                    if (json.getString("result").equals("1")) {
                        Preference.saveToken(push_token);
                    }
                } catch (Exception e) {
                    //no process
                }
            }
        };

        task.execute(request);
    }
}
