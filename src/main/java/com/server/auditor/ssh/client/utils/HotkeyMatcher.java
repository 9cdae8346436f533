/*
 * Decides whether a key event is the terminal hotkey combination chosen in settings.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.Arrays;
import java.util.List;

public class HotkeyMatcher {
    public static boolean isHotkeyPressed(KeyEvent event) {
        Context context = TermiusApplication.getInstance();
        String key = context.getString(R.string.settings_key_hotkeys_settings);
        String defValue = context.getString(R.string.settings_hotkeys_default_value);
        SharedPreferences sharedPreferences = AppCacheStore.getInstance().getPreferences();
        String hotkeysValue = sharedPreferences.getString(key, defValue);

        List<String> hotkeys = Arrays.asList(context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value));
        // The stored value is looked up by its position in the settings value array. Index 1 means
        // Ctrl without Shift or Alt, and index 2 means Ctrl plus Shift without Alt. Index 0, or -1
        // when the value is not in the array, never matches. For example, pressing Ctrl+Shift
        // while option 1 is selected returns false.
        switch (hotkeys.indexOf(hotkeysValue)) {
            case 1:
                return event.isCtrlPressed() && !event.isShiftPressed() && !event.isAltPressed();
            case 2:
                return event.isCtrlPressed() && event.isShiftPressed() && !event.isAltPressed();
            default:
                return false;
        }
    }
}
