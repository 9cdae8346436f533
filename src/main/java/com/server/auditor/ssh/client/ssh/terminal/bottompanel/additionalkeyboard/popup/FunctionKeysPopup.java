/*
 * Shows a popup grid of the function keys F1 through F12 in six columns, sized for seven 50dp keys
 * by three 38dp rows and clamped to the base class's maxWidth. The adapter labels each cell from
 * the popup's key list, colors it by the inherited terminal style, tags it with its index and
 * label, and attaches the listener set through setTouchListener.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.List;

public class FunctionKeysPopup extends BasePopup {

    private View.OnTouchListener touchListener;

    public FunctionKeysPopup(Context context) {
        super(context);
        int width = (int) (density * 50.0F * 7.0F);
        int height = (int) (density * 38.0F * 3.0F);

        // At density 3, seven keys need 1050 pixels; if maxWidth is smaller, the popup takes
        // maxWidth instead.
        setup(width > maxWidth ? maxWidth : width, height, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    @Override
    protected void populateKeys() {
        // Labels run from F1 to F12; twelve keys in six columns fill two grid rows.
        for (int i=1; i<=12; i++) {
            keys.add(String.format("F%d", i));
        }

        KeysAdapter keysAdapter = new KeysAdapter(context, keys);

        int size = (int)(3.4f * density);
        gridView.setVerticalSpacing(size);
        gridView.setHorizontalSpacing(size);
        gridView.setNumColumns(6);
        gridView.setAdapter(keysAdapter);
    }

    private class KeysAdapter extends BaseAdapter {

        private Context context;
        private List<String> keys;
        private LayoutInflater inflater;

        KeysAdapter(Context context, List<String> keys) {
            this.context = context;
            this.keys = keys;
            inflater = LayoutInflater.from(this.context);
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

            KeyTextView keyView = convertView.findViewById(R.id.more_key);
            // Reads the popup's own key list, which is the same list handed to this adapter.
            keyView.setText(FunctionKeysPopup.this.keys.get(position));
            keyView.setWidth((int) (50 * density));
            keyView.setHeight((int) (38 * density));

            // Only "Material Light" selects the light text and selector; every other style is
            // treated as dark.
            if (terminalStyle.equals("Material Light")) {
                keyView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                keyView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            } else {
                keyView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_dark));
                keyView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }

            keyView.setTag(new KeyTag(position, FunctionKeysPopup.this.keys.get(position)));
            // Taken at bind time, so setTouchListener has to be called before the grid lays out
            // its cells.
            keyView.setOnTouchListener(touchListener);

            return convertView;
        }
    }

    @Override
    public void show(View anchor) {
        // Marks the popup as needing to work with the input method before the base placement shows
        // it.
        popupWindow.setInputMethodMode(android.widget.PopupWindow.INPUT_METHOD_NEEDED);
        super.show(anchor);
    }

    public void setTouchListener(View.OnTouchListener onTouchListener) {
        touchListener = onTouchListener;
    }
}
