package jp.synevia;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import jp.synevia.db.DatabaseOpenHelper;
import jp.synevia.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test's new app, with the stub server's data fresh. Robolectric keeps the app's singletons
 * across tests (a device starts a new process), so they are pointed at this test's app here.
 */
@RunWith(HostRunner.class)
public abstract class AppFixture {
    protected MyApplication app;

    @Before
    public void startApp() throws Exception {
        StubServer.start();
        HostTasks.install();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        set(null, DatabaseOpenHelper.class, "instance", null);
        set(null, ShopListFactory.class, "pool", null);
        set(ApplicationStateMonitor.getInstance(), ApplicationStateMonitor.class, "mCreated", 0);
        set(ApplicationStateMonitor.getInstance(), ApplicationStateMonitor.class, "mStarted", 0);
        set(Geofencing.getInstance(), Geofencing.class, "prefs",
                app.getSharedPreferences(Geofencing.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE));
        Geofencing.getInstance().clear();
    }

    @After
    public void closeDatabase() {
        DatabaseOpenHelper.getInstance(app).close();
    }

    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected SQLiteDatabase db() {
        return DatabaseOpenHelper.getInstance(app).getWritableDatabase();
    }

    /** MainActivity as Splash starts it, with the sync it runs finished. */
    protected ActivityController<MainActivity> sync() throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtra("runMasterDownload", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        HostTasks.finish();
        return main;
    }
}
