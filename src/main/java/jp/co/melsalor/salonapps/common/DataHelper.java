/*
 * Runs a CallBack as an AsyncTask. start runs on the main thread first, doWork runs on a
 * background thread, and end runs on the main thread after doWork returns. If the task is
 * cancelled, end is skipped, because AsyncTask calls onCancelled instead.
 */
package jp.co.melsalor.salonapps.common;

import android.app.Activity;
import android.os.AsyncTask;

public class DataHelper extends AsyncTask<Void, Void, Void> {

    private final CallBack mCallBack;

    public DataHelper(Activity activity, CallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        mCallBack.start();
    }

    @Override
    protected Void doInBackground(Void... params) {
        mCallBack.doWork();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mCallBack.end();
    }
}
