/*
 * The app's start here: runs the real app in its host (Robolectric) against the stand-in servers.
 *   mvn -q test -Dtest=StartApp [-DdeepLink='synevia://open?url=...&itemId=...&coordinateId=...']
 * Launches Splash as the launcher (or the deep link) does, lets its 0.75 s pass, and prints the
 * screen reached, the URL its WebView loaded and what the master-data sync stored.
 */
package jp.synevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        HostTasks.install();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String deepLink = System.getProperty("deepLink");
        Intent launch = (deepLink == null || deepLink.isEmpty())
                ? pm.getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).setPackage(app.getPackageName());
        ActivityInfo target = pm.resolveActivity(launch, 0).activityInfo;
        System.out.println("launch: " + launch + " -> " + target.name);

        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Splash's 0.75 s delay passes by moving the paused main looper's clock forward 750 ms,
        // not by waiting in real time as on a device.
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric only records the intent Splash starts and does not open that screen itself,
        // so the next MainActivity is built here from that intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        HostTasks.finish();

        WebView webView = main.findViewById(R.id.webView);
        System.out.println("screen: " + next.getComponent().getClassName());
        System.out.println("url: " + shadowOf(webView).getLastLoadedUrl());
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(app).getReadableDatabase();
        for (String table : new String[]{DatabaseOpenHelper.TABLE_NAME_SHOP, DatabaseOpenHelper.TABLE_NAME_BEACON,
                DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION, DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION,
                DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP, DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS,
                DatabaseOpenHelper.TABLE_NAME_NEWS, DatabaseOpenHelper.TABLE_NAME_EVENT}) {
            System.out.println("synced " + table + ": " + DatabaseUtils.queryNumEntries(db, table) + " rows");
        }
        System.out.println("login memberId: "
                + CommonUtilities.getLoginMemberId(PreferenceManager.getDefaultSharedPreferences(app)));
    }
}
