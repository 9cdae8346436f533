package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One key of the additional keyboard.
 */
public class KeyTextView extends TextView {

    /**
     * Initial: off. Active: a modifier for the next key, or a toggle whose popup is open.
     * Locked: a modifier kept on until it is pressed again.
     */
    public enum KeyState {
        Initial,
        Active,
        Locked
    }

    public KeyTextView(Context context) {
        super(context);
    }

    public KeyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A key that shows its state: its text colour comes from getKeyTextColor, or from
     * getKeyTextColorRes when that gives none, and it is activated in every state but Initial.
     */
    public abstract static class KeyTextViewBase extends KeyTextView {

        private final String buttonTheme;
        private KeyState keyState = KeyState.Initial;

        public KeyTextViewBase(Context context, String buttonTheme) {
            super(context);
            this.buttonTheme = buttonTheme;
        }

        public KeyState getKeyState() {
            return keyState;
        }

        /**
         * A null state is Initial.
         */
        public void setKeyState(KeyState state) {
            keyState = state == null ? KeyState.Initial : state;
            Integer color = getKeyTextColor(keyState, buttonTheme, getContext());
            if (color == null) {
                color = ContextCompat.getColor(getContext(), getKeyTextColorRes(keyState, buttonTheme, getContext()));
            }
            setTextColor(color);
            setActivated(keyState != KeyState.Initial);
        }

        protected abstract int getKeyTextColorRes(KeyState state, String buttonTheme, Context context);

        protected abstract Integer getKeyTextColor(KeyState state, String buttonTheme, Context context);
    }
}
