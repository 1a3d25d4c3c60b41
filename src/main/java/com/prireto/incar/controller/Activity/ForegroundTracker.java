/*
 * Counts activities that are between onStart and onStop across the whole app. When the count drops
 * from one to zero, it asks Utilities to refresh its current-activity state.
 */
package com.prireto.incar.controller.Activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.prireto.incar.controller.utilities.Utilities;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts at zero and goes up and down in step with start and stop callbacks.
     */
    private int startedActivities;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.startedActivities--;
        // the last started activity was stopped, so the app went to the background
        if (startedActivities == 0) {
            Utilities.INSTANCE.refreshCurrentActivity();
        }
    }
}
