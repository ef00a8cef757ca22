/*
 * Holds only the Context passed to its constructor.
 */
package jp.synevia;

import android.content.Context;

/**
 * ログアウト処理を行うサービス
 */
public class LogoutService {
    private Context mContext;

    public LogoutService(Context context) {
        mContext = context;
    }
}
