/*
 * Shows a popup grid of ten navigation and extra keys that the user can drag, and stores its
 * screen position in the default shared preferences. The constructor reads the terminal style
 * once, sizes the popup and fills the grid; the adapter styles each key with that style and tags
 * it with its index and label. Dragging the grid moves the window and saves the coordinates on
 * every move. show reopens the popup at the saved spot and falls back to the anchored base
 * placement when nothing is saved.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardLayouts;

import java.util.List;

public class DraggableKeysPopup extends BasePopup {

    private Context popupContext;
    private SharedPreferences preferences;
    private String terminalStyleSetting;
    private View.OnTouchListener touchListener;

    public DraggableKeysPopup(Context context) {
        super(context);
        this.popupContext = context;
        // Room for six 50dp keys by three 38dp rows; at density 2 this is 600 by 228 pixels.
        int width = (int) (density * 50.0F * 6.0F);
        int height = (int) (density * 38.0F * 3.0F);

        preferences = PreferenceManager.getDefaultSharedPreferences(this.popupContext);
        // Read once here, so a style change takes effect only in a newly created popup.
        terminalStyleSetting = preferences.getString("terminal_style_setting", "Material Light");

        setup(width, height, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    @Override
    protected void populateKeys() {
        // The order of this list is the grid order, five keys per row, and each key's list index
        // later becomes its tag position.
        keys.add(KeyboardLayouts.NAVIGATION_KEYS[4]);
        keys.add(KeyboardLayouts.NAVIGATION_KEYS[2]);
        keys.add(KeyboardLayouts.NAVIGATION_KEYS[5]);
        keys.add(KeyboardLayouts.NAVIGATION_KEYS[6]);
        keys.add(KeyboardLayouts.EXTRA_KEYS[7]);
        keys.add(KeyboardLayouts.NAVIGATION_KEYS[0]);
        keys.add(KeyboardLayouts.NAVIGATION_KEYS[3]);
        keys.add(KeyboardLayouts.NAVIGATION_KEYS[1]);
        keys.add(KeyboardLayouts.NAVIGATION_KEYS[7]);
        keys.add(KeyboardLayouts.EXTRA_KEYS[5]);

        KeysAdapter keysAdapter = new KeysAdapter(popupContext, keys);

        int size = (int) (3.4f * density);
        gridView.setVerticalSpacing(size);
        gridView.setHorizontalSpacing(size);
        gridView.setNumColumns(5);
        gridView.setAdapter(keysAdapter);

        // Dragging the grid moves the popup and remembers its position
        gridView.setOnTouchListener(new View.OnTouchListener() {
            // Touch point inside the grid at the start of the drag, so the popup keeps the same
            // point under the finger.
            int offsetX = 0;
            int offsetY = 0;

            int finalX = 0;
            int finalY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    offsetX = (int) event.getX();
                    offsetY = (int) event.getY();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // With no recorded DOWN the offsets are still zero, so the first MOVE supplies
                    // them instead of snapping the popup's corner to the finger; a DOWN exactly at
                    // (0,0) is treated the same way.
                    if (offsetX == 0 && offsetY == 0) {
                        offsetX = (int) event.getX();
                        offsetY = (int) event.getY();
                    }

                    // The finger's screen position minus the offset gives the window's top-left
                    // corner; a finger at raw (400, 900) with offset (30, 20) puts the window at
                    // (370, 880).
                    finalX = (int) event.getRawX() - offsetX;
                    finalY = (int) event.getRawY() - offsetY;

                    popupWindow.update(finalX, finalY, -1, -1, true);

                    // Written on each move so the last position survives the popup being closed;
                    // apply saves asynchronously.
                    preferences.edit()
                            .putInt("arrow_keys_x_position_popup", finalX)
                            .putInt("arrow_keys_y_position_popup", finalY)
                            .apply();

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Cleared so the next drag records fresh offsets; returning false leaves the
                    // UP for other handlers.
                    offsetX = 0;
                    offsetY = 0;
                }
                return false;
            }
        });
    }

    private class KeysAdapter extends BaseAdapter {

        private Context context;
        private List<String> keys;
        private LayoutInflater inflater;

        KeysAdapter(Context context, List<String> keys) {
            this.context = context;
            this.keys = keys;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            return keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.more_keyboard_textview, null);
            }

            String key = keys.get(position);
            KeyTextView keyView = convertView.findViewById(R.id.more_key);
            KeyStyler.applyStyle(terminalStyleSetting, keyView);
            KeyStyler.setKeyContent(terminalStyleSetting, keyView, key, position);
            keyView.setWidth((int) (50 * density));
            keyView.setHeight((int) (38 * density));

            // Any style other than "Material Light" gets the dark text color and selector.
            if (terminalStyleSetting.equals("Material Light")) {
                keyView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                keyView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            } else {
                keyView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_dark));
                keyView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }

            keyView.setTag(new KeyTag(position, keys.get(position)));
            // Read at bind time, so setTouchListener must run before the grid creates its views,
            // or those keys get no listener until they are rebound.
            keyView.setOnTouchListener(touchListener);

            return convertView;
        }
    }

    @Override
    public void show(View anchor) {
        // (0, 0) doubles as the "nothing stored" value, so a popup dragged exactly to the screen
        // origin reopens at the anchored default.
        int x = preferences.getInt("arrow_keys_x_position_popup", 0);
        int y = preferences.getInt("arrow_keys_y_position_popup", 0);
        popupWindow.setInputMethodMode(android.widget.PopupWindow.INPUT_METHOD_NEEDED);

        if (x == 0 && y == 0) {
            super.show(anchor);
        } else {
            // The anchor must be a KeyTextView or the cast throws; the stored coordinates are used
            // as absolute window coordinates.
            anchorKey = (KeyTextView) anchor;
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
    }

    public void setTouchListener(View.OnTouchListener onTouchListener) {
        touchListener = onTouchListener;
    }
}
