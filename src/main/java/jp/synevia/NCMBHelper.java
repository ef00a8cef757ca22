/*
 * Initializes the NIFCLOUD mobile backend SDK with this class's application key and client key.
 */
package jp.synevia;

import android.content.Context;

import com.nifcloud.mbaas.core.NCMB;

/**
 * プッシュ通知SDK（ニフクラ mobile backend）の初期化
 */
public class NCMBHelper {
    // mobile backendのアプリケーションキー
    private static final String APPLICATION_KEY = "YOUR_APPLICATION_KEY";

    // mobile backendのクライアントキー
    private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    public static void init(Context context) {
        // The application context is passed, so no Activity context is handed to the SDK.
        NCMB.initialize(context.getApplicationContext(), APPLICATION_KEY, CLIENT_KEY);
    }
}
