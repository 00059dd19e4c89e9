/*
 * Runs the first BaseHttpRequest passed to execute on the AsyncTask background thread and returns
 * its response string as the task result; any further requests are ignored.
 */
package com.renralia.joshige.cind.en.async;

import android.os.AsyncTask;

/**
 * HTTP RequestのAsyncTask実行クラス
 * 
 */
public abstract class BaseHttpRequestTask extends
		AsyncTask<BaseHttpRequest, Void, String> {

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(BaseHttpRequest... httpRequest) {

		final String result = httpRequest[0].execute();
		return result;
	}
}
