/*
 * Supplies a list view with rows of extra keys, one KeysLayout per KeyGroup, each four keys wide.
 * Each bind gives the row its style, listener, key labels, ids derived from the group's row index
 * and key sizes. It also applies the current state of every modifier and toggle key, taken from
 * the shared state map. setRows and setButtonStates only swap references, so visible rows change
 * on the next bind.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardLayouts;
import com.server.auditor.ssh.client.widget.KeysLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KeysRowAdapter extends BaseAdapter {

    private Context context;
    private int keyWidth;
    private float spacing;
    private String buttonStyle;
    /**
     * Screen density from the default display, read once in the constructor to turn the 38dp key
     * height into pixels.
     */
    private final float density;

    /**
     * Holds the state for each key label; a label missing from the map is passed on as null.
     */
    private Map<String, KeyTextView.KeyState> buttonStates;

    private List<KeyGroup> rows = new ArrayList<>();
    private View.OnTouchListener touchListener;

    public KeysRowAdapter(Context context, List<KeyGroup> rows, int keyWidth, float spacing,
                          String buttonStyle, Map<String, KeyTextView.KeyState> buttonStates,
                          View.OnTouchListener touchListener) {
        this.context = context;
        this.rows = rows;
        this.keyWidth = keyWidth;
        this.spacing = spacing;
        this.buttonStyle = buttonStyle;
        this.buttonStates = buttonStates;
        this.touchListener = touchListener;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        density = displayMetrics.density;

    }

    /**
     * Ids come from the group's stored row index, not the list position, so row 2 gets ids 8 to 11
     * wherever it appears.
     */
    private void bindRow(String[] specialKeys, int position, KeysLayout keysLayout) {
        LinearLayout.LayoutParams keyLayoutParams = new LinearLayout.LayoutParams(keyWidth, (int) (38 * density));
        // Spacing is truncated to whole pixels for the right margin, so 6.8 becomes 6.
        keyLayoutParams.setMargins(0, 0, (int) spacing, 0);
        keysLayout.setButtonsStyle(buttonStyle);

        // Each row holds four keys, so ids continue from the previous rows
        int[] ids = new int[]{position*4, position*4 + 1, position*4 + 2, position*4 + 3};
        keysLayout.setOnAdditionalKeysClickListener(touchListener);
        keysLayout.setKeys(specialKeys, ids);
        keysLayout.setKeysLayoutParams(keyLayoutParams);

        // States are pushed for all modifier and toggle labels on every bind, because a recycled
        // layout may still hold another row's states.
        for (int i = 0; i < KeyboardLayouts.MODIFIER_KEYS.length; i++) {
            keysLayout.setButtonState(KeyboardLayouts.MODIFIER_KEYS[i], buttonStates.get(KeyboardLayouts.MODIFIER_KEYS[i]));
        }

        for (int i = 0; i < KeyboardLayouts.TOGGLE_KEYS.length; i++) {
            keysLayout.setButtonState(KeyboardLayouts.TOGGLE_KEYS[i], buttonStates.get(KeyboardLayouts.TOGGLE_KEYS[i]));
        }
    }

    public void setRows(List<KeyGroup> rows) {
        // Only replaces the reference; the list view sees the change after notifyDataSetChanged or
        // its next rebind.
        this.rows = rows;
    }

    public void setButtonStates(Map<String, KeyTextView.KeyState> buttonStates) {
        this.buttonStates = buttonStates;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        KeyGroup keyGroup = rows.get(position);
        KeysLayout keysLayout;

        if (convertView == null) {
            keysLayout = (KeysLayout) LayoutInflater.from(this.context)
                    .inflate(R.layout.terminal_key_group_layout, null);
            keysLayout.setGravity(Gravity.CENTER_VERTICAL);
            keysLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Row width is four keys plus their spacing: keyWidth 100 and spacing 6.8 give 106.8 ×
            // 4 = 427.2, truncated to 427 pixels.
            keysLayout.setLayoutParams(new AbsListView.LayoutParams((int)((keyWidth + spacing) * 4),
                    (int) (38 * density)));
        } else {
            // A recycled row is reused as it is; bindRow below overwrites its keys, ids and
            // states.
            keysLayout = (KeysLayout) convertView;
        }

        bindRow(keyGroup.getKeys(), (int) keyGroup.getRowIndex(), keysLayout);

        return keysLayout;
    }
}
