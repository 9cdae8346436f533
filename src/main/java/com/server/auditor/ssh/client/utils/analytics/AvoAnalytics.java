/*
 * Groups the enum values that AnalyticsTracker puts into event properties; each is logged by its
 * constant name.
 */
package com.server.auditor.ssh.client.utils.analytics;

/**
 * Property values of the app's analytics events.
 */
public final class AvoAnalytics {

    /**
     * Never instantiated; only the nested enums are used.
     */
    private AvoAnalytics() {
    }

    public enum PurchaseDismissReason {
        USER_CANCELED, CONNECTION_ISSUE, BILLING_ISSUE, ITEM_ISSUE, ERROR
    }

    public enum PurchasePeriod {
        YEARLY, MONTHLY
    }

    public enum AppType {
        ANDROID_APP
    }
}
