package com.server.auditor.ssh.client;

/**
 * Attribute sets that custom views read from their XML.
 */
public final class StyleResources {

    private StyleResources() {
    }

    public static final class Styleable {

        /** Index 0: key row shown, 1: identity row shown. */
        public static final int[] IdentityEditorLayout = R.styleable.IdentityEditorLayout;

        private Styleable() {
        }
    }
}
