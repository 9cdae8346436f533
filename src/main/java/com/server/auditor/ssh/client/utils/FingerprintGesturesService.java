/*
 * Forwards fingerprint-sensor gestures into the app as bus events. When the accessibility service
 * connects on Android O or later, it registers a gesture callback. Each detected gesture is posted
 * as a FingerprintGestureEvent, but only while the swipe setting is on and a session is logged in.
 * Accessibility events and interrupts are ignored.
 */
package com.server.auditor.ssh.client.utils;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.app.TermiusApplication;

public class FingerprintGesturesService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Fingerprint gesture control exists only from API 26, so on older devices nothing is
        // registered and the service does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getFingerprintGestureController()
                    .registerFingerprintGestureCallback(new FingerprintGestureController.FingerprintGestureCallback() {
                        @Override
                        public void onGestureDetected(int gesture) {
                            super.onGestureDetected(gesture);
                            // The setting and the login state are read again on every gesture, so
                            // changing either takes effect without reconnecting. A missing setting
                            // counts as off.
                            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getInstance());
                            final boolean isFingerPrintSwipeEnabled = preferences.getBoolean(getString(R.string.settings_key_fingerprint_enable), false);
                            if (isFingerPrintSwipeEnabled && AppSession.getInstance().isLoggedIn()) {
                                EventBus.getInstance().post(new FingerprintGestureEvent(gesture));
                            }
                        }

                        @Override
                        public void onGestureDetectionAvailabilityChanged(boolean available) {
                            super.onGestureDetectionAvailabilityChanged(available);
                        }
                    }, new Handler());
        }
    }
}
