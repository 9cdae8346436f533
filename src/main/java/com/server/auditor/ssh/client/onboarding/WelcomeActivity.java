package com.server.auditor.ssh.client.onboarding;

/**
 * Holds the welcome flow's preference keys.
 */
public final class WelcomeActivity {

    // Set once a trial account has been registered from the paywall.
    public static final String TRIAL_REGISTERED_KEY = "key_trial_registered";

    private WelcomeActivity() {
    }
}
