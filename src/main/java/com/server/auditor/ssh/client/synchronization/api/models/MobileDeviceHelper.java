/*
 * Reads the current device's identity from the platform: its Android ID, OS release, manufacturer
 * and model, plus a fixed type.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Build;
import android.provider.Settings;

import com.server.auditor.ssh.client.app.TermiusApplication;

/**
 * Describes the device the app runs on.
 */
public class MobileDeviceHelper {

    public String getToken() {
        // Needs the application context to be available.
        return Settings.Secure.getString(TermiusApplication.getTermiusAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getType() {
        return "android";
    }

    public String getName() {
        return Build.MANUFACTURER;
    }

    public String getSubName() {
        return Build.MODEL;
    }
}
