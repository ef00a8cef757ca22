/*
 * Process-wide application object that keeps app state other code reads through the static
 * getInstance. onCreate stores the instance and registers the lifecycle monitor; loading failures
 * are handled as in MembersApplication. It then creates the LogoutService. The login flag and the
 * main activity reference live only in memory and start unset in each new process. hasAppKey reads
 * the "brand_pref" preferences rather than the default preferences.
 */
package jp.synevia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MyApplication extends Application {
    private final static String TAG = "MyApplication";

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static MyApplication instance;

    private ApplicationStateMonitor applicationState;

    private LogoutService logoutService;

    // アプリ内にログイン状態を保持するフラグ
    private boolean isLoggedIn = false;
    
    /**
     * Holds whatever activity was last passed to setMainActivity; the reference stays until it is
     * replaced.
     */
    private Activity mainActivity;
    
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        try {
            applicationState = ApplicationStateMonitor.getInstance();
            registerActivityLifecycleCallbacks(applicationState);
        } catch (NoClassDefFoundError e) {
            applicationState = null;
        } catch (NoSuchMethodError e) {}

        logoutService = new LogoutService(this);
    }
    
    public static MyApplication getInstance() {
    	return instance;
    }
    
    public ApplicationState getApplicationState() {
        if (applicationState == null) {
            return null;
        }
        return applicationState.getState();
    }

    public LogoutService getLogoutService() {
        return logoutService;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public void setMainActivity(Activity context) {
    	mainActivity = context;
    }
    
    public Activity getMainActivity() {
    	return mainActivity;
    }

    public boolean hasAppKey() {
        SharedPreferences pref = getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        String appKey = CommonUtilities.getAppKey(pref);

        // A key counts as present whenever CommonUtilities.getAppKey returns non-null, even if the
        // key is empty.
        return appKey != null;
    }
}
