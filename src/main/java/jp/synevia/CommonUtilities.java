/*
 * Static helpers shared across the app: copying a member-site cookie from the WebView into an
 * Apache HttpClient, reading and writing three SharedPreferences values, checking whether news or
 * an event falls within its date range, and asking MyApplication for the current foreground state.
 */
package jp.synevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.Date;

import jp.synevia.db.entity.EventEntity;
import jp.synevia.db.entity.NewsEntity;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 共通処理
 */
public class CommonUtilities {
    /** 会員サイトのホスト */
    private static final String MEMBERS_HOST = "members.example";

    private static final String PREF_BRAND_APP_FIRST_UPDATE_FLG = "brandAppFirstUpdateFlg";
    private static final String PREF_LOGIN_MEMBER_ID = "loginMemberId";
    private static final String PREF_APP_KEY = "appKey";

    /**
     * WebViewが保持する会員サイトのCookieをHttpClientに引き継ぐ
     *
     * @param httpClient 引き継ぎ先
     * @param name       Cookie名
     */
    public static void webviewCookieTo(DefaultHttpClient httpClient, String name) {
        // Returns the stored cookies for the host as one header string such as "a=1; sid=xyz", or
        // null when there are none.
        String cookies = CookieManager.getInstance().getCookie("https://" + MEMBERS_HOST);
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies.split(";")) {
            // The limit of 2 keeps any '=' inside the value, so "sid=ab=c" gives the name sid and
            // the value ab=c. Pieces without '=' fail the length check and are skipped.
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                BasicClientCookie clientCookie = new BasicClientCookie(name, pair[1]);
                // The domain and the root path make the cookie store send the copied cookie to the
                // member host for every path.
                clientCookie.setDomain(MEMBERS_HOST);
                clientCookie.setPath("/");
                httpClient.getCookieStore().addCookie(clientCookie);
            }
        }
    }

    /**
     * 初回更新フラグ（未設定時は"1"）
     */
    public static String getBrandAppFirstUpdateFlg(SharedPreferences preferences) {
        return preferences.getString(PREF_BRAND_APP_FIRST_UPDATE_FLG, "1");
    }

    public static void editBrandAppFirstUpdateFlg(SharedPreferences preferences, String flg) {
        // commit writes synchronously and blocks the calling thread until the value is stored.
        preferences.edit().putString(PREF_BRAND_APP_FIRST_UPDATE_FLG, flg).commit();
    }

    /**
     * ログイン中の会員ID（未設定時は0）
     */
    public static int getLoginMemberId(SharedPreferences preferences) {
        return preferences.getInt(PREF_LOGIN_MEMBER_ID, 0);
    }

    public static void setLoginMemberId(SharedPreferences preferences, int memberId) {
        preferences.edit().putInt(PREF_LOGIN_MEMBER_ID, memberId).commit();
    }

    /**
     * 保存済みのアプリキー（未保存時はnull）
     */
    public static String getAppKey(SharedPreferences preferences) {
        return preferences.getString(PREF_APP_KEY, null);
    }

    /**
     * お知らせが掲載期間内か
     */
    public static boolean checkNewsInPeriod(NewsEntity news) {
        return inPeriod(news.getPeriodStart(), news.getPeriodEnd());
    }

    /**
     * イベントが有効期間内か
     */
    public static boolean checkEventAvailable(EventEntity event) {
        return inPeriod(event.getPeriodStart(), event.getPeriodEnd());
    }

    /**
     * アプリのActivityが開始済み（フォアグラウンド）か
     */
    public static boolean isForeground(Context context) {
        // The cast requires the app's Application class to be MyApplication; otherwise it throws
        // ClassCastException.
        MyApplication application = (MyApplication) context.getApplicationContext();
        return application.getApplicationState() == ApplicationState.FOREGROUND;
    }

    /** 現在日時が期間内か（空の境界は制限なし） */
    private static boolean inPeriod(Date start, Date end) {
        Date now = new Date();
        // Both bounds are inclusive and a null bound is open. Example: with a start of 10:00 and
        // now exactly 10:00, now.before(start) is false, so the date counts as in period.
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }
}
