package com.server.auditor.ssh.client.pincode;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppCacheStore;

/**
 * Locks the app when it goes to the background with the lock setting on, and asks for the device
 * credential once when it comes back. The lock holds until the credential is confirmed; any other
 * answer closes the app's screens. The base activity hands the answer to onCredentialResult.
 */
public class PinCodeController {

    public static final String USE_LOCK_PATTERN = "use_lock_pattern";
    public static final int REQUEST_CONFIRM_CREDENTIAL = 0x4c4b;
    private static final String LOCKED = "app_locked";

    // True while the credential screen is open; it sends the app to the background and back, and
    // the lock, still set, is not asked for again.
    private static boolean asking;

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

    public void onCredentialResult(Activity activity, int resultCode) {
        asking = false;
        if (resultCode == Activity.RESULT_OK) {
            preferences().edit().putBoolean(LOCKED, false).apply();
        } else {
            activity.finishAffinity();
        }
    }

    private void unlock(Activity activity) {
        if (asking || !preferences().getBoolean(USE_LOCK_PATTERN, false) || !preferences().getBoolean(LOCKED, false)) {
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            asking = true;
            activity.startActivityForResult(intent, REQUEST_CONFIRM_CREDENTIAL);
        }
    }
}
