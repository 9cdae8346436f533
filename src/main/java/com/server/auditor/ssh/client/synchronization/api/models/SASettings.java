package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;

/**
 * The app settings kept on the sync server.
 */
public class SASettings extends GsonParcelable {

    public static final Creator<SASettings> CREATOR = creator(SASettings.class);

    @SerializedName("terminal_style")
    private String terminalStyle;

    public SASettings(String terminalStyle) {
        this.terminalStyle = terminalStyle;
    }

    /**
     * Writes the settings the server holds into the app's preferences.
     */
    public void apply(Context context) {
        if (terminalStyle != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("terminal_style_setting", terminalStyle).apply();
        }
    }
}
