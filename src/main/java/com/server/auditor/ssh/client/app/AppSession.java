/*
 * Singleton that reads and writes the account state in the default shared preferences obtained
 * through AppCacheStore. Login, sync-enable, team-mode, the API key and the two remote keys are
 * staged in one shared editor by the chaining setters, and are stored only when persist() applies
 * it. Plan, trial, salt, credential and flag setters write at once, each through its own editor.
 * Reads always go to the preferences, so a staged value stays invisible until persist() runs.
 * Screens observe the LiveData states; persist(), setProMode and setTrialActive recompute the
 * login and sync states.
 */
package com.server.auditor.ssh.client.app;

import android.arch.lifecycle.MutableLiveData;
import android.content.SharedPreferences;
import android.os.Looper;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

/**
 * The account state of the app, kept in the shared preferences.
 */
public final class AppSession {

    /**
     * Read by both isLoggedIn and isAuthorized; setAuthorized only stages it, so it changes on
     * persist().
     */
    public static final String LOGGED_IN = "sa_logged_in";

    private static final AppSession instance = new AppSession();

    public static AppSession getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return AppCacheStore.getInstance().getPreferences();
    }

    public boolean isLoggedIn() {
        return preferences().getBoolean(LOGGED_IN, false);
    }

    public boolean isAuthorized() {
        return isLoggedIn();
    }

    /**
     * Only the stored pro flag counts here; an active trial does not, unlike in isSyncAllowed.
     */
    public boolean isProAccount() {
        return preferences().getBoolean(PRO_MODE, false);
    }

    /** The host editor offers stored hosts to pick from once there are any. */
    public boolean isLocalHostsSearchAvailable() {
        // Loads every host row not marked deleted and then tests the list, so each call runs a
        // query on the calling thread.
        return !AppCacheStore.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().isEmpty();
    }

    // The session values the setters below stage until persist() writes them.
    private static final String USERNAME = "SA_USERNAME";
    private static final String API_KEY = "SA_KEY";
    private static final String ENCRYPTION_KEY = "remote_secret_key";
    private static final String HMAC_KEY = "remote_hmac_secret_key";
    private static final String SYNC_ENABLED = "sa_sync_enabled";
    private static final String TEAM_MODE = "sa_team_mode";
    // Written at once.
    private static final String SALT = "SA_SALT";
    private static final String HMAC_SALT = "SA_HMAC_SALT";
    private static final String PLAN_TYPE = "key_current_plan_type";
    private static final String PRO_MODE = "sa_pro_mode";
    private static final String EMAIL_VERIFIED = "sa_email_verified";
    private static final String TRIAL_ACTIVE = "sa_trial_active";
    private static final String TRIAL_STATUS_RECEIVED = "sa_trial_status_received";
    private static final String TRIAL_CREATED_AT = "sa_trial_created_at";
    private static final String TRIAL_VALID_UNTIL = "TermiusStorage.TrialValidUntil";
    private static final String CLOUD_SYNC_ENABLED = "sa_cloud_sync_enabled";
    private static final String SYNC_REQUIRED = "sa_sync_required";

    /**
     * One editor shared by all staged setters; it is null between persist() calls and is created
     * lazily by pending().
     */
    private SharedPreferences.Editor pending;

    /**
     * All of these are State, so a background thread may set them without crashing.
     */
    private final State<Boolean> syncInProgressState = new State<>();
    private final State<Boolean> hasTeamState = new State<>();
    private final State<String> serverTimeState = new State<>();
    private final State<Boolean> teamInfoState = new State<>();
    private final State<Boolean> hasTrialState = new State<>();
    private final State<Boolean> loginState = new State<>();
    private final State<Boolean> syncState = new State<>();

    /**
     * Each flag owns a fixed preference key.
     */
    private final Credentials credentials = new Credentials();
    private final Flag autoSyncFlag = new Flag("flag_auto_sync");
    private final Flag notificationFlag = new Flag("flag_notification");
    private final Flag promoFlag = new Flag("flag_promo");
    private final Flag trialFlag = new Flag("flag_trial");

    /**
     * Synchronized with persist(), so the editor is created once even when two threads start
     * staging at the same time.
     */
    private synchronized SharedPreferences.Editor pending() {
        if (pending == null) {
            pending = preferences().edit();
        }
        return pending;
    }

    public AppSession setAuthorized(boolean authorized) {
        pending().putBoolean(LOGGED_IN, authorized);
        return this;
    }

    public AppSession setSyncEnabled(boolean syncEnabled) {
        pending().putBoolean(SYNC_ENABLED, syncEnabled);
        return this;
    }

    public AppSession setTeamMode(boolean teamMode) {
        pending().putBoolean(TEAM_MODE, teamMode);
        return this;
    }

    /**
     * Null removes both the user name and the key, so after persist() getApiKey returns null;
     * otherwise the two are staged as a pair.
     */
    public AppSession setApiKey(ApiKey apiKey) {
        if (apiKey == null) {
            pending().remove(USERNAME).remove(API_KEY);
        } else {
            pending().putString(USERNAME, apiKey.getUsername()).putString(API_KEY, apiKey.getKey());
        }
        return this;
    }

    public AppSession setEncryptionKey(String encryptionKey) {
        pending().putString(ENCRYPTION_KEY, encryptionKey);
        return this;
    }

    public AppSession setHmacKey(String hmacKey) {
        pending().putString(HMAC_KEY, hmacKey);
        return this;
    }

    /**
     * Writes the staged session values and tells the login and sync state observers.
     */
    public synchronized void persist() {
        // When nothing was staged the write is skipped, but both states are still republished.
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The editor is then dropped, so the next setter starts a fresh one.
        if (pending != null) {
            pending.apply();
            pending = null;
        }
        // Read after apply(), so the states reflect the values just staged.
        loginState.setValue(isLoggedIn());
        syncState.setValue(isSyncAllowed());
    }

    /**
     * The stored key, or null when logged out.
     */
    public ApiKey getApiKey() {
        String key = preferences().getString(API_KEY, null);
        return key == null ? null : new ApiKey(preferences().getString(USERNAME, null), key);
    }

    /**
     * Sync runs for a logged-in account with a paid plan or an active trial.
     */
    public boolean isSyncAllowed() {
        // Example: logged in with no pro flag but an active trial gives true; logged out gives
        // false whatever the plan.
        return isLoggedIn() && (preferences().getBoolean(PRO_MODE, false)
                || preferences().getBoolean(TRIAL_ACTIVE, false));
    }

    /**
     * Republishes the login state without writing anything.
     */
    public void onProfileReceived() {
        loginState.setValue(isLoggedIn());
    }

    public void setPlanType(String planType) {
        preferences().edit().putString(PLAN_TYPE, planType).apply();
    }

    /**
     * apply() updates memory at once, so isSyncAllowed already sees the new flag when the sync
     * state is republished.
     */
    public void setProMode(boolean proMode) {
        preferences().edit().putBoolean(PRO_MODE, proMode).apply();
        syncState.setValue(isSyncAllowed());
    }

    public void setEmailVerified(boolean emailVerified) {
        preferences().edit().putBoolean(EMAIL_VERIFIED, emailVerified).apply();
    }

    public AppSession setHMacSalt(String base64HMacSalt) {
        preferences().edit().putString(HMAC_SALT, base64HMacSalt).apply();
        return this;
    }

    public AppSession setSalt(String base64Salt) {
        preferences().edit().putString(SALT, base64Salt).apply();
        return this;
    }

    public void setTrialActive(boolean trialActive) {
        preferences().edit().putBoolean(TRIAL_ACTIVE, trialActive).apply();
        syncState.setValue(isSyncAllowed());
    }

    public void setTrialStatusReceived(boolean received) {
        preferences().edit().putBoolean(TRIAL_STATUS_RECEIVED, received).apply();
    }

    public void setTrialCreatedAt(String createdAt) {
        preferences().edit().putString(TRIAL_CREATED_AT, createdAt).apply();
    }

    public void setTrialValidUntil(String validUntil) {
        preferences().edit().putString(TRIAL_VALID_UNTIL, validUntil).apply();
    }

    public void setCloudSyncEnabled(boolean enabled) {
        preferences().edit().putBoolean(CLOUD_SYNC_ENABLED, enabled).apply();
    }

    public void setSyncRequired(boolean required) {
        preferences().edit().putBoolean(SYNC_REQUIRED, required).apply();
    }

    public MutableLiveData<Boolean> getSyncInProgressState() {
        return syncInProgressState;
    }

    public MutableLiveData<Boolean> getHasTeamState() {
        return hasTeamState;
    }

    public MutableLiveData<String> getServerTimeState() {
        return serverTimeState;
    }

    public MutableLiveData<Boolean> getTeamInfoState() {
        return teamInfoState;
    }

    public MutableLiveData<Boolean> getHasTrialState() {
        return hasTrialState;
    }

    public MutableLiveData<Boolean> getLoginState() {
        return loginState;
    }

    public MutableLiveData<Boolean> getSyncState() {
        return syncState;
    }

    /**
     * The account's name, "" when logged out.
     */
    public String getUserId() {
        return preferences().getString(USERNAME, "");
    }

    /**
     * False once the server has reported the account's trial as ended; the paywall then shows the
     * trial-expired screen instead of the features list.
     */
    public boolean isTermiusSubscriptionAllowed() {
        // Example: no trial status yet gives true; status received with the trial active gives
        // true; status received and the trial inactive gives false.
        return !preferences().getBoolean(TRIAL_STATUS_RECEIVED, false)
                || preferences().getBoolean(TRIAL_ACTIVE, false);
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public Flag getAutoSyncFlag() {
        return autoSyncFlag;
    }

    public Flag getNotificationFlag() {
        return notificationFlag;
    }

    public Flag getPromoFlag() {
        return promoFlag;
    }

    public Flag getTrialFlag() {
        return trialFlag;
    }

    /**
     * A state the sync service sets from its worker thread: there the value is posted to the main
     * thread.
     */
    private static final class State<T> extends MutableLiveData<T> {
        /**
         * LiveData.setValue may only run on the main thread. postValue hands the value over to the
         * main thread, so observers see it later, and of several quick posts only the last is
         * delivered.
         */
        @Override
        public void setValue(T value) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.setValue(value);
            } else {
                postValue(value);
            }
        }
    }

    public final class Credentials {
        public void setToken(String token) {
            // Written at once rather than staged, so no persist() call is needed for it.
            preferences().edit().putString("sa_credentials_token", token).apply();
        }
    }

    /**
     * A stored yes/no flag; null removes it.
     */
    public final class Flag {
        private final String key;

        Flag(String key) {
            this.key = key;
        }

        /**
         * Null removes the key instead of storing false, so a later read falls back to its
         * default.
         */
        public void set(Boolean value) {
            if (value == null) {
                preferences().edit().remove(key).apply();
            } else {
                preferences().edit().putBoolean(key, value).apply();
            }
        }
    }
}
