/*
 * Registers the ApplicationStateMonitor singleton for activity lifecycle callbacks at startup. If
 * the monitor class cannot load, the field stays null and getApplicationState returns null. A
 * NoSuchMethodError is swallowed after the field is assigned, so the state is still readable.
 */
package jp.synevia;

import android.app.Application;

public class MembersApplication extends Application {
    private final static String TAG = "MembersApplication";

    private ApplicationStateMonitor applicationState;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            applicationState = ApplicationStateMonitor.getInstance();
            registerActivityLifecycleCallbacks(applicationState);
        } catch (NoClassDefFoundError e) {
            applicationState = null;
        } catch (NoSuchMethodError e) {}
    }

    public ApplicationState getApplicationState() {
        if (applicationState == null) {
            return null;
        }
        return applicationState.getState();
    }
}
