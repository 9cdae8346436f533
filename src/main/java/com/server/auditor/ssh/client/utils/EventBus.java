/*
 * getInstance hands out greenrobot's process-wide default bus, so every poster and subscriber
 * meets on it.
 */
package com.server.auditor.ssh.client.utils;

/**
 * The app's one event bus.
 */
public final class EventBus {

    private EventBus() {
    }

    public static org.greenrobot.eventbus.EventBus getInstance() {
        return org.greenrobot.eventbus.EventBus.getDefault();
    }
}
