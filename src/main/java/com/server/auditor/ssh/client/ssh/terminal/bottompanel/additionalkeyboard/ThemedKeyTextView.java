/*
 * Colors an additional-keyboard key by theme: the resource variant picks light or dark text for
 * the Initial state and the toggle-active color otherwise, and the direct variant reads a
 * two-color pair from KeyColors.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;

import com.server.auditor.ssh.client.R;

class ThemedKeyTextView extends KeyTextView.KeyTextViewBase {

    private String themeName;

    ThemedKeyTextView(Context context, String buttonTheme, String themeName) {
        super(context, buttonTheme);
        this.themeName = themeName;
    }

    @Override
    protected int getKeyTextColorRes(KeyTextView.KeyState state, String buttonTheme, Context context) {
        int textColor = R.color.additional_keyboard_toggle_active_color;
        // Only the exact name "Material Light" selects light text; any other theme name gets dark
        // text.
        if (buttonTheme.equals("Material Light")) {
            textColor = state == KeyTextView.KeyState.Initial ? R.color.additional_keyboard_btn_text_color_light : textColor;
        } else {
            textColor = state == KeyTextView.KeyState.Initial ? R.color.additional_keyboard_btn_text_color_dark : textColor;
        }
        return textColor;
    }

    @Override
    protected Integer getKeyTextColor(KeyTextView.KeyState state, String buttonTheme, Context context) {
        Integer[] keyColors = KeyColors.getKeyColors(buttonTheme, themeName);
        // Index 0 colors the Initial state and index 1 every other state, so the pair needs two
        // entries.
        Integer color = state == KeyTextView.KeyState.Initial ? keyColors[0] : keyColors[1];
        return color;
    }

}
