package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * The keys of the additional keyboard.
 */
public final class KeyboardLayouts {

    public static final String[] NAVIGATION_KEYS = {"Left", "Right", "Up", "Down", "Home", "End", "PgUp", "PgDn"};

    public static final String[] EXTRA_KEYS = {"Esc", "Tab", "|", "-", "/", "Del", "~", "Ins"};

    // Apply to the next key pressed; pressed twice they stay on.
    public static final String[] MODIFIER_KEYS = {"Ctrl", "Alt"};

    // Open and close a popup: "Fn" the function keys, "Arrows" the arrow keys.
    public static final String[] TOGGLE_KEYS = {"Fn", "Arrows"};

    // Shown while no rows are stored.
    public static final String[][] DEFAULT_ROWS = {
            {"Esc", "Ctrl", "Alt", "Tab"},
            {"Fn", "Arrows", "PgUp", "PgDn"},
            {"|", "-", "/", "~"}
    };

    private KeyboardLayouts() {
    }
}
