package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Key text colours of the terminal colour schemes that have their own.
 */
public final class KeyColors {

    // {Initial, every other state}, for the dark keys every style but "Material Light" has
    private static final Map<String, Integer[]> SCHEME_COLORS = new HashMap<>();

    static {
        SCHEME_COLORS.put("Solarized Dark", new Integer[]{0xFFEEE8D5, 0xFF073642});
        SCHEME_COLORS.put("Monokai", new Integer[]{0xFFF8F8F2, 0xFF272822});
    }

    private KeyColors() {
    }

    /**
     * Both entries are null for a scheme without its own colours: the key then takes the resource
     * colours of its button theme.
     */
    public static Integer[] getKeyColors(String buttonTheme, String themeName) {
        Integer[] colors = SCHEME_COLORS.get(themeName);
        return colors != null ? colors : new Integer[]{null, null};
    }
}
