package com.server.auditor.ssh.client.pincode;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppCacheStore;

/**
 * Locks the app when it goes to the background with the lock setting on, and asks for the device
 * credential once when it comes back.
 */
public class PinCodeController {

    public static final String USE_LOCK_PATTERN = "use_lock_pattern";
    private static final String LOCKED = "app_locked";

    private SharedPreferences preferences() {
        return AppCacheStore.getInstance().getPreferences();
    }

    public void onAppBackground(Activity activity) {
        if (preferences().getBoolean(USE_LOCK_PATTERN, false)) {
            preferences().edit().putBoolean(LOCKED, true).apply();
        }
    }

    public void onAppForeground(Activity activity) {
        unlock(activity);
    }

    public void onActivityStart(Activity activity) {
        unlock(activity);
    }

    private void unlock(Activity activity) {
        if (!preferences().getBoolean(USE_LOCK_PATTERN, false) || !preferences().getBoolean(LOCKED, false)) {
            return;
        }
        preferences().edit().putBoolean(LOCKED, false).apply();
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
