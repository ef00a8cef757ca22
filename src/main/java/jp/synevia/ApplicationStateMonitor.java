/*
 * Derives the app's foreground or background state by counting Activity lifecycle callbacks in two
 * counters. Create and destroy move mCreated, while start and stop move mStarted. getState reads
 * both under the same lock the callbacks use, so a read never sees a callback half applied. The
 * counts reflect only the callbacks delivered to the single shared instance.
 */
package jp.synevia;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activityのライフサイクルからアプリケーションの状態を監視するクラス
 */
public class ApplicationStateMonitor implements Application.ActivityLifecycleCallbacks {
    private static final ApplicationStateMonitor instance = new ApplicationStateMonitor();

    /** 生成済みのActivity数 */
    private int mCreated = 0;

    /** 開始済みのActivity数 */
    private int mStarted = 0;

    private ApplicationStateMonitor() {
    }

    /**
     * インスタンス取得
     *
     * @return シングルトンインスタンス
     */
    public static ApplicationStateMonitor getInstance() {
        return instance;
    }

    /**
     * 現在のアプリケーションの状態を返す
     *
     * @return アプリケーションの状態
     */
    public synchronized ApplicationState getState() {
        // A count of zero created Activities decides the state before the start count is looked
        // at. Example: one Activity created and then stopped gives mCreated 1 and mStarted 0, so
        // the result is BACKGROUND.
        if (mCreated == 0) {
            return ApplicationState.NO_ACTIVITY;
        }
        return mStarted > 0 ? ApplicationState.FOREGROUND : ApplicationState.BACKGROUND;
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mCreated++;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        mStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        mStarted--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        mCreated--;
    }
}
