package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

/**
 * One row of additional keyboard keys; its key views are reused when the row is bound again.
 */
public class KeysLayout extends LinearLayout {

    private String buttonsStyle;
    private View.OnTouchListener keysListener;

    public KeysLayout(Context context) {
        super(context);
    }

    public KeysLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keys made in another style are dropped and made again by the next setKeys.
     */
    public void setButtonsStyle(String style) {
        if (!style.equals(buttonsStyle)) {
            removeAllViews();
            buttonsStyle = style;
        }
    }

    public void setOnAdditionalKeysClickListener(View.OnTouchListener listener) {
        keysListener = listener;
    }

    /**
     * Shows the keys in order; each key's tag holds the id at the same index.
     */
    public void setKeys(String[] keys, int[] ids) {
        for (int i = 0; i < keys.length; i++) {
            KeyTextView.KeyTextViewBase keyView;
            if (i < getChildCount()) {
                // A reused key starts off; setButtonState gives modifiers and toggles theirs.
                keyView = (KeyTextView.KeyTextViewBase) getChildAt(i);
                keyView.setKeyState(KeyTextView.KeyState.Initial);
            } else {
                keyView = KeyStyler.createKey(getContext(), buttonsStyle);
                addView(keyView);
            }
            KeyStyler.setKeyContent(buttonsStyle, keyView, keys[i], ids[i]);
            keyView.setOnTouchListener(keysListener);
        }
        if (getChildCount() > keys.length) {
            removeViews(keys.length, getChildCount() - keys.length);
        }
    }

    public void setKeysLayoutParams(LayoutParams params) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setLayoutParams(params);
        }
    }

    /**
     * Sets the state of every key of this row showing the given key; a null state is Initial.
     */
    public void setButtonState(String key, KeyTextView.KeyState state) {
        for (int i = 0; i < getChildCount(); i++) {
            KeyTextView.KeyTextViewBase keyView = (KeyTextView.KeyTextViewBase) getChildAt(i);
            if (key.equals(((KeyTag) keyView.getTag()).getKey())) {
                keyView.setKeyState(state);
            }
        }
    }
}
