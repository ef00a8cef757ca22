/*
 * Fetches the body of one URL, urls[0], on a background thread as a UTF-8 string. It returns null
 * for HTTP status 400 and above and for any I/O failure.
 */
package jp.synevia;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 指定したURLにGETリクエストを送る非同期処理
 * 結果はonPostExecuteで受け取る（失敗時はnull）
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = HttpAsyncTask.class.getSimpleName();

    @Override
    protected String doInBackground(String... urls) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(urls[0]));
            if (response.getStatusLine().getStatusCode() < 400) {
                // The body is read in full here, before the finally block shuts the connections
                // down.
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            Log.d(TAG, "status: " + response.getStatusLine().getStatusCode());
            return null;
        } catch (IOException e) {
            Log.w(TAG, e.toString());
            return null;
        } finally {
            // Each call creates its own client, so shutting it down releases that call's
            // connections whatever the outcome.
            client.getConnectionManager().shutdown();
        }
    }
}
