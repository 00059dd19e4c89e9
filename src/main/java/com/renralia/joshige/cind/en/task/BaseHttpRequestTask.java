/*
 * Runs the first given request's execute on a background thread; subclasses receive its text in
 * onPostExecute.
 */
package com.renralia.joshige.cind.en.task;

import android.os.AsyncTask;

public abstract class BaseHttpRequestTask extends AsyncTask<BaseHttpRequest, Void, String> {

    @Override
    protected String doInBackground(BaseHttpRequest... httpRequest) {

        String result = httpRequest[0].execute();

        return result;
    }
}
