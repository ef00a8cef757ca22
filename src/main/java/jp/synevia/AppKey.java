/*
 * Immutable pair of app login key strings; the constructor sets both and the two getters only read
 * them back.
 */
package jp.synevia;

/**
 * getAppKeyで取得したアプリログインキー
 */
public class AppKey {
    private String mAppLoginKey1;

    private String mAppLoginKey2;

    public AppKey(String appLoginKey1, String appLoginKey2) {
        mAppLoginKey1 = appLoginKey1;
        mAppLoginKey2 = appLoginKey2;
    }

    public String getAppLoginKey1() {
        return mAppLoginKey1;
    }

    public String getAppLoginKey2() {
        return mAppLoginKey2;
    }
}
