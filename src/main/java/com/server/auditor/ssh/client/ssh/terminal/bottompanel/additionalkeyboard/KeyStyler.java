package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import com.server.auditor.ssh.client.R;

/**
 * Looks and content of key views, by the terminal style ("Material Light" is light, any other dark).
 */
public final class KeyStyler {

    private KeyStyler() {
    }

    /**
     * A key that shows its state, with the style's colours; the terminal style also names the
     * colour scheme.
     */
    public static KeyTextView.KeyTextViewBase createKey(Context context, String terminalStyle) {
        KeyTextView.KeyTextViewBase key = new ThemedKeyTextView(context, terminalStyle, terminalStyle);
        applyStyle(terminalStyle, key);
        return key;
    }

    public static void applyStyle(String terminalStyle, KeyTextView keyView) {
        boolean light = terminalStyle.equals("Material Light");
        keyView.setGravity(Gravity.CENTER);
        keyView.setSingleLine(true);
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        keyView.setBackgroundResource(light ? R.drawable.additional_keyboard_key_selector_light
                : R.drawable.additional_keyboard_key_selector_dark);
        // A plain key's text colour is set by its popup.
        if (keyView instanceof KeyTextView.KeyTextViewBase) {
            KeyTextView.KeyTextViewBase stateKey = (KeyTextView.KeyTextViewBase) keyView;
            stateKey.setKeyState(stateKey.getKeyState());
        }
    }

    /**
     * Shows the key (arrows as arrows), names it for accessibility and tags it with its position.
     */
    public static void setKeyContent(String terminalStyle, KeyTextView keyView, String key, int position) {
        keyView.setText(label(key));
        keyView.setContentDescription(key);
        keyView.setTag(new KeyTag(position, key));
    }

    private static String label(String key) {
        switch (key) {
            case "Left":
                return "\u2190";
            case "Up":
                return "\u2191";
            case "Right":
                return "\u2192";
            case "Down":
                return "\u2193";
            case "Arrows":
                return "\u2195";
            default:
                return key;
        }
    }
}
