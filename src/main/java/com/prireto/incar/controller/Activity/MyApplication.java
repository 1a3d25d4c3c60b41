/*
 * Registers ForegroundTracker when the process starts, so that every activity's start and stop is
 * counted.
 */
package com.prireto.incar.controller.Activity;

import android.app.Application;

public final class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) new ForegroundTracker());
    }
}
