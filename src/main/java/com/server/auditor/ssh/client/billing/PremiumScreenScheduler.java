/*
 * Decides when to push the premium features screen to signed-out users, using the app's
 * first-install time and a last-shown timestamp kept in default preferences.
 */
package com.server.auditor.ssh.client.billing;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;

public class PremiumScreenScheduler {

    private final SharedPreferences preferences;
    private final AppCompatActivity activity;
    public PremiumScreenScheduler(AppCompatActivity activity) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void showPremiumFeatures() {
        TermiusPremiumFeaturesListActivity.start(activity, false);
    }

    // Shows the purchase screen at most once per 30 days, starting 30 days after install
    public boolean shouldShowPurchaseScreen(){
        // Logged-in users are never shown the screen.
        if (AppSession.getInstance().isLoggedIn()) {
            return false;
        } else {
            try {
                long installTimestamp = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
                // 2,592,000,000 ms is 30 days (30 × 24 × 3,600,000).
                if (System.currentTimeMillis() - installTimestamp > 2592000000L) {
                    // A missing timestamp defaults to 0, so the first check after the install
                    // window always passes.
                    long lastShow = preferences.getLong("date_shown_purchase_screen", 0);
                    if (System.currentTimeMillis() - lastShow > 2592000000L) {
                        // The timestamp is saved before the screen opens; if it is shown on day
                        // 31, a call on day 40 is 9 days later and returns false.
                        preferences.edit()
                                .putLong("date_shown_purchase_screen", System.currentTimeMillis())
                                .apply();
                        showPremiumFeatures();
                        return true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, nothing is shown and false is returned.
                e.printStackTrace();
            }
        }
        return false;
    }
}
