/*
 * Signs the user out of the app by tearing down live sessions, emptying in-memory caches, wiping
 * stored account data and notifying the UI. The three public entry points share the same order of
 * steps. They first disconnect all sessions, then run the private cache-clearing helpers, then
 * reset AppSession, then strip SharedPreferences keys, and finally post broadcasts and events.
 * They differ mainly in which extra preference keys and session flags they clear, and in whether
 * they open the login screen afterwards.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsManager;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.ResetHeaderAfterLogoutEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

/**
 * Holds only static methods, so callers use it without an instance and no state is kept between
 * calls.
 */
public final class LogoutHelper {

    /**
     * Lighter sign-out variant. Unlike the other two, it does not re-enable shortcuts, keeps the
     * team info keys and the auto-sync, notification, promo and trial flags, and does not reset
     * analytics or navigate anywhere.
     */
    public static void logout(Context context) {
        // Runs before any cache is cleared, so open sessions are shut down while the data they
        // were built from still exists.
        SessionManager.getInstance().disconnectAllSessions();
        clearConnectionsAndRefresh(context);
        clearSshKeysAndRefresh(context);
        clearAccountCaches();
        clearTeamCaches();
        clearExtraCaches();

        // Runs after the per-cache removals, so AppCacheStore.clearAll() is the last cache step
        // before the session is reset.
        resetAppState();

        // The setters are chained, which relies on each one returning the AppSession. Here it is
        // sync that gets turned off, whereas logoutWithoutNavigation turns off team mode instead.
        AppSession.getInstance()
                .setAuthorized(false)
                .setSyncEnabled(false)
                .setApiKey(null)
                .setEncryptionKey(null)
                .setHmacKey(null);
        // Called after the chained setters so that whatever it saves already sees the unauthorised
        // state with no API, encryption or HMAC key.
        AppSession.getInstance().persist();

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The widget and lock-pattern keys are set to false rather than removed, so later reads
        // find an explicit false instead of their defaults.
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .remove("SA_USERNAME")
                .remove("SA_KEY")
                .remove("SA_SALT")
                .remove("last_sync_datetime")
                .remove("sync_in_progress")
                .remove("SA_HMAC_SALT")
                .remove("remote_secret_key")
                .remove("remote_hmac_secret_key")
                .remove("master_password_hash")
                .remove("SA_SUB_VALID")
                .remove("SA_SERV_TIME")
                .remove("SA_UPD_AT_TIME")
                .remove("TermiusStorage.TrialValidUntil")
                .remove("unauthorized_request")
                .remove("key_is_user_profile_received")
                .remove("IS_TRIAL_PROMO_SHOWED")
                .remove("fcm_push_token")
                .remove("is_need_resend_fcm_push_token")
                .remove("Last Synced Time for bulk")
                .putBoolean("is_widget_enabled", false)
                .putBoolean("use_lock_pattern", false)
                .remove("LastOpenedFragment")
                .remove("key_current_plan_type")
                .apply();
        // These run after persist() has already been called, so that earlier call does not cover
        // them.
        AppSession.getInstance().getCredentials().setToken(null);
        AppSession.getInstance().setCloudSyncEnabled(false);
        AppSession.getInstance().setSyncRequired(false);
        // Sent with Context.sendBroadcast, which is a normal system-wide broadcast, unlike the
        // in-process LocalBroadcastManager broadcasts sent by the refresh helpers.
        context.sendBroadcast(new Intent("action_send_connections"));
        // Posted last, after credentials and preferences are gone, so anything that reacts to this
        // event and rebuilds the header reads the logged-out values.
        EventBus.getInstance().post(new ResetHeaderAfterLogoutEvent());
    }

    /**
     * Fullest sign-out. It also removes the team info and shortcut promotion keys, clears the four
     * session flags, opens the login screen and resets analytics.
     */
    public static void logoutAndShowLogin(Context context) {
        SessionManager.getInstance().disconnectAllSessions();
        clearConnectionsAndRefresh(context);
        clearSshKeysAndRefresh(context);
        clearAccountCaches();
        clearTeamCaches();
        clearExtraCaches();

        resetAppState();

        AppSession.getInstance()
                .setAuthorized(false)
                .setSyncEnabled(false)
                .setApiKey(null)
                .setEncryptionKey(null)
                .setHmacKey(null);
        // Placed between the setters and persist(), so the shortcut change happens before the
        // session is saved.
        ShortcutsManager.setEnabled(true);
        AppSession.getInstance().persist();

        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .remove("SA_USERNAME")
                .remove("SA_KEY")
                .remove("SA_SALT")
                .remove("last_sync_datetime")
                .remove("sync_in_progress")
                .remove("SA_HMAC_SALT")
                .remove("remote_secret_key")
                .remove("remote_hmac_secret_key")
                .remove("master_password_hash")
                .remove("SA_SUB_VALID")
                .remove("SA_SERV_TIME")
                .remove("SA_UPD_AT_TIME")
                .remove("TermiusStorage.TrialValidUntil")
                .remove("unauthorized_request")
                .remove("Last Synced Time for bulk")
                .remove("TEAM_INFO_OWNER")
                .remove("TEAM_INFO_NAME")
                .remove("key_is_user_profile_received")
                .remove("IS_TRIAL_PROMO_SHOWED")
                .remove("key_pro_shortcuts_promoted_v2.5.5")
                .remove("LastOpenedFragment")
                .remove("key_current_plan_type")
                .remove("fcm_push_token")
                .remove("is_need_resend_fcm_push_token")
                .putBoolean("is_widget_enabled", false)
                .putBoolean("use_lock_pattern", false)
                .apply();
        AppSession.getInstance().getCredentials().setToken(null);
        AppSession.getInstance().setCloudSyncEnabled(false);
        AppSession.getInstance().setSyncRequired(false);
        // Passing null to each flag's set() clears its stored choice. Only this method and
        // logoutWithoutNavigation do this.
        AppSession.getInstance().getAutoSyncFlag().set(null);
        AppSession.getInstance().getNotificationFlag().set(null);
        AppSession.getInstance().getPromoFlag().set(null);
        AppSession.getInstance().getTrialFlag().set(null);
        context.sendBroadcast(new Intent("action_send_connections"));
        EventBus.getInstance().post(new ResetHeaderAfterLogoutEvent());

        // Targets the navigation drawer activity with the custom action VIEW_LOGIN_FRAGMENT.
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of it in the
        // task, so the user cannot go back into logged-in screens.
        Intent openLoginScreenIntent = new Intent(context, SshNavigationDrawerActivity.class);
        openLoginScreenIntent.setAction("VIEW_LOGIN_FRAGMENT");
        openLoginScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(openLoginScreenIntent);

        // Done after navigation has been started, so analytics identity is dropped only once every
        // other logout step has run.
        AnalyticsTracker.getInstance().reset();
    }

    /**
     * Same teardown as logoutAndShowLogin but with no screen change, for callers that handle
     * navigation themselves. It switches off team mode rather than sync, keeps the shortcut
     * promotion key, and sends no action_send_connections broadcast.
     */
    public static void logoutWithoutNavigation(Context context) {
        SessionManager.getInstance().disconnectAllSessions();
        clearConnectionsAndRefresh(context);
        clearSshKeysAndRefresh(context);
        clearAccountCaches();
        clearTeamCaches();
        clearExtraCaches();

        resetAppState();

        AppSession.getInstance()
                .setAuthorized(false)
                .setTeamMode(false)
                .setApiKey(null)
                .setEncryptionKey(null)
                .setHmacKey(null);
        ShortcutsManager.setEnabled(true);
        AppSession.getInstance().persist();

        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .remove("SA_USERNAME")
                .remove("SA_KEY")
                .remove("SA_SALT")
                .remove("last_sync_datetime")
                .remove("sync_in_progress")
                .remove("SA_HMAC_SALT")
                .remove("remote_secret_key")
                .remove("remote_hmac_secret_key")
                .remove("master_password_hash")
                .remove("SA_SUB_VALID")
                .remove("SA_SERV_TIME")
                .remove("SA_UPD_AT_TIME")
                .remove("TermiusStorage.TrialValidUntil")
                .remove("unauthorized_request")
                .remove("Last Synced Time for bulk")
                .remove("TEAM_INFO_OWNER")
                .remove("TEAM_INFO_NAME")
                .remove("key_is_user_profile_received")
                .remove("IS_TRIAL_PROMO_SHOWED")
                .remove("LastOpenedFragment")
                .remove("key_current_plan_type")
                .remove("fcm_push_token")
                .remove("is_need_resend_fcm_push_token")
                .putBoolean("is_widget_enabled", false)
                .putBoolean("use_lock_pattern", false)
                .apply();
        AppSession.getInstance().getCredentials().setToken(null);
        AppSession.getInstance().setCloudSyncEnabled(false);
        AppSession.getInstance().setSyncRequired(false);
        AppSession.getInstance().getAutoSyncFlag().set(null);
        AppSession.getInstance().getNotificationFlag().set(null);
        AppSession.getInstance().getPromoFlag().set(null);
        AppSession.getInstance().getTrialFlag().set(null);
        // Only the header event is posted here, so receivers of action_send_connections are not
        // told about this logout.
        EventBus.getInstance().post(new ResetHeaderAfterLogoutEvent());

        AnalyticsTracker.getInstance().reset();
    }

    /**
     * Wraps AppCacheStore.clearAll() so every logout path resets the store through one place.
     */
    private static void resetAppState() {
        AppCacheStore.clearAll();
    }

    /**
     * Kept separate from the team and extra caches so each group can be cleared on its own. Every
     * logout path calls all three.
     */
    private static void clearAccountCaches() {
        AppCacheStore.getInstance().getConnectionsCache().remove(null);
        AppCacheStore.getInstance().getGroupsCache().remove(null);
    }

    private static void clearTeamCaches() {
        AppCacheStore.getInstance().getTeamsCache().remove(null);
        AppCacheStore.getInstance().getTeamUsersCache().remove(null);
    }

    private static void clearExtraCaches() {
        AppCacheStore.getInstance().getSnippetsCache().remove(null);
    }

    /**
     * Removes from twelve connection-related caches and then tells in-process listeners to
     * refresh. The broadcast is sent only after all the removals, so listeners reload from caches
     * that have already been emptied.
     */
    private static void clearConnectionsAndRefresh(Context context) {
        AppCacheStore.getInstance().getHostsCache().remove(null);
        AppCacheStore.getInstance().getSessionsCache().remove(null);
        AppCacheStore.getInstance().getIdentitiesCache().remove(null);
        AppCacheStore.getInstance().getPortForwardsCache().remove(null);
        AppCacheStore.getInstance().getFoldersCache().remove(null);
        AppCacheStore.getInstance().getTagsCache().remove(null);
        AppCacheStore.getInstance().getKeysCache().remove(null);
        AppCacheStore.getInstance().getSyncCache().remove(null);
        AppCacheStore.getInstance().getAccountsCache().remove(null);
        AppCacheStore.getInstance().getRulesCache().remove(null);
        AppCacheStore.getInstance().getCertificatesCache().remove(null);
        AppCacheStore.getInstance().getLabelsCache().remove(null);

        // LocalBroadcastManager delivers this only to receivers registered inside this app's
        // process.
        final Intent resetDbIntent = new Intent("com.crystalnix.gloria.SA_REFRESH_CONNECTIONS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(resetDbIntent);
    }

    /**
     * Handled apart from the connection caches because it uses its own refresh action, so SSH key
     * screens are notified independently of connection screens.
     */
    private static void clearSshKeysAndRefresh(Context context) {
        AppCacheStore.getInstance().getSshKeysCache().remove(null);
        final Intent resetDbIntent = new Intent("com.crystalnix.gloria.SA_REFRESH_SSH_KEYS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(resetDbIntent);
    }
}
