/*
 * Calls the getAppKey web API in the background, either with a net shop member id or with mail
 * address and password, and passes the parsed login keys to an optional listener. buildUrl puts
 * the parameters in a query string and signs it. doInBackground then moves that query into a
 * form-encoded POST body. onPostExecute turns the XML reply into an AppKey, or reports failure
 * when the request or parsing fails.
 */
package jp.synevia;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * AppKey取得WebAPI(getAppKey)のための非同期処理
 */
public class GetAppKeyAsyncTask extends AsyncTask
{
    private static final String TAG = GetAppKeyAsyncTask.class.getSimpleName();

    // 署名用のキー
    private static final String SIGNING_KEY = "YOUR_SIGNING_KEY";

    /**
     * Only one set of credentials is used: the member id if it was given, otherwise mail and
     * password.
     */
    private String            mMailAddress;
    private String            mPassword;
    private String            mNetShopMemberId;
    private OnResultListener  mListener;

    /**
     * コンストラクタ
     *
     * @param netShopMemberId
     */
    public GetAppKeyAsyncTask(String netShopMemberId)
    {
        super();
        mNetShopMemberId = netShopMemberId;
    }

    /**
     * コンストラクタ
     *
     * @param mail
     * @param password
     */
    public GetAppKeyAsyncTask(String mail, String password)
    {
        super();
        mMailAddress = mail;
        mPassword = password;
    }

    /**
     * 初期化動作
     */
    @Override
    protected void onPreExecute()
    {
    }

    /**
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
        Log.d(TAG, "doInBackground");

        // HTTP POSTを発行しレスポンスを返すハンドラを生成
        ResponseHandler<String> responseHandler = new ResponseHandler<String>()
        {
            @Override
            public String handleResponse(HttpResponse response)
                    throws ClientProtocolException,
                           IOException
            {
                // Any status other than 200 gives a null body, which onPostExecute treats as
                // failure.
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
                else {
                    return null;
                }
            }
        };

        // HTTP通信
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            // パスワードがURLに残らないよう、パラメータはPOSTの本文で送る
            Uri url = Uri.parse(buildUrl());
            // The posted URL is the signed URL with its query removed, and the encoded query
            // becomes the request body.
            HttpPost post = new HttpPost(url.buildUpon().clearQuery().build().toString());
            StringEntity entity = new StringEntity(url.getEncodedQuery(), "UTF-8");
            entity.setContentType("application/x-www-form-urlencoded");
            post.setEntity(entity);
            return client.execute(post, responseHandler);
        } catch (ClientProtocolException e) {
            Log.w(TAG, e.toString());
            return null;
        } catch (IOException e) {
            Log.w(TAG, e.toString());
            return null;
        } finally {
            // Shuts down the client after every attempt, successful or not, since a new client is
            // made per call.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 実行結果の取得処理
     */
    @Override
    protected void onPostExecute(Object result)
    {
        Log.d(TAG, "onPostExecute");

        AppKey appKey;
        boolean success;
        // A null result comes from a non-200 status or a network error; a reply that does not
        // parse to a key also counts as failure.
        if (result == null) {
            appKey = null;
            success = false;
        }
        else {
            appKey = parse((String) result);
            success = appKey != null;
        }

        // With no listener set, the result is simply dropped.
        if (mListener != null) {
            mListener.onResult(success, appKey);
        }
    }

    /**
     * 署名付きのリクエストURLを作成する
     */
    private String buildUrl()
    {
        Uri url = Uri.parse(String.format("%s://%s", "https", "api.point-service.jp"));
        Uri.Builder builder = url.buildUpon();

        // getAppKeyのIFのパスを設定する
        builder.path("/cpapi/getAppKey");

        // パラメータの設定
        builder.appendQueryParameter("tenantCd", "YOUR_TENANT_CD");
        builder.appendQueryParameter("shopCd", "9999");
        // The member id takes precedence; mail and password are added only when it is null.
        if (mNetShopMemberId != null) {
            builder.appendQueryParameter("netShopMemberId", mNetShopMemberId);
        }
        else {
            builder.appendQueryParameter("mailAddress", mMailAddress);
            builder.appendQueryParameter("password", mPassword);
        }

        // 署名を付与
        String query = builder.build().getQuery();
        String sig = ServerUtils.md5(query + SIGNING_KEY);
        builder.appendQueryParameter("signing", sig);

        return builder.build().toString();
    }

    /**
     * レスポンスのXMLをパースしデータを取得する
     */
    private AppKey parse(String xml)
    {
        XmlPullParser parser = Xml.newPullParser();
        boolean success = false;
        String appLoginKey1 = null;
        String appLoginKey2 = null;
        try {
            parser.setInput(new StringReader(xml));

            // Walks every event in the document, so a success text and the two key elements are
            // found wherever they appear.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.TEXT) {
                    // Success is true if any text node anywhere equals success exactly.
                    if (parser.getText().equals("success")) {
                        success = true;
                    }
                }
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("AppLoginKey1")) {
                        // Moves to the node after the start tag and takes its text as the key
                        // value.
                        parser.next();
                        appLoginKey1 = parser.getText();
                    }
                    else if (parser.getName().equals("AppLoginKey2")) {
                        parser.next();
                        appLoginKey2 = parser.getText();
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, e.toString());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }

        // Keys are returned only when success was seen; either key may still be null if its
        // element was absent.
        return success ? new AppKey(appLoginKey1, appLoginKey2) : null;
    }

    /**
     * リスナの設定
     */
    public void setOnResultListener(OnResultListener listener)
    {
        mListener = listener;
    }

    /**
     * リスナー定義
     */
    public interface OnResultListener
    {
        public void onResult(boolean success, AppKey appKey);
    }
}
