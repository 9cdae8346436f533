/*
 * Base for the keyboard popups. The constructor reads the screen size and terminal style, a
 * subclass builds the window through setup and fills it in populateKeys, and the owner then opens
 * and closes it with show and dismiss. show, isShowing and dismiss all use the window made in
 * setup, so setup must run first.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup window holding a grid of keys, shown above the key that opens it.
 */
public abstract class BasePopup {

    protected Context context;
    protected float density;
    // Screen width in pixels.
    protected int maxWidth;
    protected List<String> keys = new ArrayList<>();
    protected GridView gridView;
    protected PopupWindow popupWindow;
    protected KeyTextView anchorKey;
    protected String terminalStyle;

    public BasePopup(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        maxWidth = metrics.widthPixels;
        terminalStyle = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("terminal_style_setting", "Material Light");
    }

    /**
     * Inflates the layout on the style's background colour and wraps it in a window of the given
     * pixel size; gridView is looked up inside that layout.
     */
    protected void setup(int width, int height, int layoutRes) {
        View content = LayoutInflater.from(context).inflate(layoutRes, null);
        content.setBackgroundResource(terminalStyle.equals("Material Light")
                ? R.color.additional_keyboard_bg_light : R.color.additional_keyboard_bg_dark);
        gridView = content.findViewById(R.id.additional_keys_grid);
        // Not focusable and not closed by outside touches: the key that opened it closes it.
        popupWindow = new PopupWindow(content, width, height, false);
    }

    protected abstract void populateKeys();

    /**
     * Shows the popup above the anchor key, inside the screen.
     */
    public void show(View anchor) {
        // The anchor must be a KeyTextView, or the cast fails.
        anchorKey = (KeyTextView) anchor;
        int[] location = new int[2];
        anchorKey.getLocationOnScreen(location);
        // Keeps the window on screen: an anchor at 900 with width 400 on a 1080 screen gives
        // min(900, 680) = 680. A window wider than the screen goes to 0.
        int x = Math.max(0, Math.min(location[0], maxWidth - popupWindow.getWidth()));
        // Places the window just above the anchor's top edge, for example 1500 − 600 = 900; a
        // window too tall for that is pinned to the top.
        int y = Math.max(0, location[1] - popupWindow.getHeight());
        popupWindow.showAtLocation(anchorKey, Gravity.NO_GRAVITY, x, y);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
        // The anchor is set again on the next show.
        anchorKey = null;
    }
}
