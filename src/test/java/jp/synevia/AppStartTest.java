/*
 * Checks app start-up: a deep link passes through Splash to MainActivity, carrying its parameters
 * as extras; MainActivity without a URL opens the top page; the back key does not close Splash;
 * and the application state follows the activity lifecycle. Each test runs on a fresh app prepared
 * by AppFixture.
 */
package jp.synevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class AppStartTest extends AppFixture {

    @Test
    public void deepLinkOpensMainActivityAfterSplash() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("synevia://open?url="
                + Uri.encode("https://members.example/item/12") + "&itemId=12&coordinateId=34"));
        Splash splash = Robolectric.buildActivity(Splash.class, link).create().get();
        // Idling 749 ms and then 1 ms more shows that Splash starts the next activity at exactly
        // 750 ms, not a millisecond earlier.
        ShadowLooper.idleMainLooper(749, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);

        // The link's url, itemId and coordinateId query values arrive as the webUrl, itemId and
        // coordinateId extras, and runMasterDownload is set, which is the flag the fixture's sync
        // uses as well.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://members.example/item/12", next.getStringExtra("webUrl"));
        assertEquals("12", next.getStringExtra("itemId"));
        assertEquals("34", next.getStringExtra("coordinateId"));
        assertTrue(next.getBooleanExtra("runMasterDownload", false));
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        HostTasks.finish();
        assertEquals("https://members.example/item/12", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        // The started MainActivity becomes the one the application reports as its main activity.
        assertEquals(main, app.getMainActivity());
    }

    @Test
    public void mainActivityWithoutUrlOpensTopPageWithIds() {
        // With no webUrl extra, MainActivity loads the top page and appends the itemId extra as a
        // query parameter.
        Intent intent = new Intent(app, MainActivity.class).putExtra("itemId", "12");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://members.example/myPoint/?itemId=12",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void backKeyIsSwallowedOnSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The down and up events together make a full back press, yet Splash stays open.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void applicationStateFollowsActivityLife() {
        // Starting from NO_ACTIVITY relies on the fixture zeroing the monitor's created and
        // started counts before each test. Creating an activity alone gives BACKGROUND, and only
        // start gives FOREGROUND.
        assertEquals(ApplicationState.NO_ACTIVITY, app.getApplicationState());
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).create();
        assertEquals(ApplicationState.BACKGROUND, app.getApplicationState());
        splash.start();
        assertEquals(ApplicationState.FOREGROUND, app.getApplicationState());
        splash.resume().pause().stop();
        assertEquals(ApplicationState.BACKGROUND, app.getApplicationState());
        splash.destroy();
        assertEquals(ApplicationState.NO_ACTIVITY, app.getApplicationState());
    }
}
