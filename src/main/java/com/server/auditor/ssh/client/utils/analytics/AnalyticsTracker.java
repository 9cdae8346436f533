/*
 * Turns each analytics call into an event name and an ordered property map, then hands both to
 * track. track writes them to the log at info level through Timber. One shared instance serves all
 * callers. LinkedHashMap keeps the properties in insertion order, so the log lists them in the
 * order they were put.
 */
package com.server.auditor.ssh.client.utils.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Builds the app's analytics events. No analytics service runs here, so each event goes to the log.
 */
public final class AnalyticsTracker {

    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * The single sink for every event; changing this method changes where all events go.
     */
    private void track(String event, Map<String, Object> properties) {
        Timber.i("analytics event %s %s", event, properties);
    }

    public void trackAppOpened() {
        track("app opened", new LinkedHashMap<>());
    }

    /**
     * The user name is logged exactly as it is given.
     */
    public void trackUserLogin(AvoAnalytics.AppType appType, String userName) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("app type", appType);
        properties.put("user", userName);
        track("user logged in", properties);
    }

    /** After a logout: the events that follow belong to no user. */
    public void reset() {
        track("user reset", new LinkedHashMap<>());
    }

    /**
     * Enum values are logged by name; for example, USER_CANCELED is logged as
     * {reason=USER_CANCELED}.
     */
    public void reportPurchaseDismissed(AvoAnalytics.PurchaseDismissReason reason) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("reason", reason);
        track("purchase dismissed", properties);
    }

    public void reportPurchasePeriod(AvoAnalytics.PurchasePeriod period) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("period", period);
        track("purchase period chosen", properties);
    }
}
