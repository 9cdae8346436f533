/*
 * Counts started activities to tell when the app moves between foreground and background, and on
 * those changes records an app-open analytics event and calls the pin-code foreground and
 * background hooks. It works only once registered as the application's activity lifecycle
 * callbacks, and the count stays right only if each start is matched by a stop.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.server.auditor.ssh.client.pincode.PinCodeController;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import timber.log.Timber;

public final class AppController implements Application.ActivityLifecycleCallbacks {

    // Number of started and not yet stopped activities; zero means the app is in the background.
    private int activeActivities;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Timber.d("AppController status > onActivityCreated: activities "
                + activeActivities + " is cold start = " + TermiusApplication.isColdStart());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A start while the count is zero is the move to the foreground: 0 becomes 1 after the
        // pin-code and, if allowed, analytics calls.
        if (activeActivities == 0) {
            if (TermiusStorage.getInstance().isAnalyticsAllowed()) {
                System.out.println("--- appOpened");
                AnalyticsTracker.getInstance().trackAppOpened();
            }
            Timber.d("AppController status > onActivityStarted:  app went to foreground");
            new PinCodeController().onAppForeground(activity);
        } else {
            // Starts while already in the foreground get the per-activity pin-code check instead.
            new PinCodeController().onActivityStart(activity);
        }
        activeActivities = activeActivities + 1;
        // Cleared after the first start, so later created-activity logs report false.
        TermiusApplication.setColdStart(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activeActivities = activeActivities - 1;
        // Only the last stop, taking the count from 1 to 0, counts as going to the background.
        if (activeActivities == 0) {
            Timber.d("AppController status > onActivityStopped: app went to background");
            new PinCodeController().onAppBackground(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Timber.d("AppController status > onActivityDestroyed: activities " + activeActivities);
    }
}
