/*
 * Records the single application instance at creation and follows activity lifecycle callbacks, so
 * the most recently resumed activity is available to code that has none. Only resume and pause
 * events change the state.
 */
package com.ralralin.kingmatka;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps track of the resumed activity, so that code without one (ApiService, SessionValidator)
 * can show dialogs and open screens.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static MyApplication instance;
    private Activity currentActivity;

    public static MyApplication getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this runs.
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The identity check keeps a late pause of an older activity from clearing a newer one
        // that has already resumed; between a pause and the next resume the value is null.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
