/*
 * Runs account and synchronization requests against a REST backend, one intent at a time, on the
 * IntentService worker thread. onHandleIntent checks the network and the "unauthorized_request"
 * flag, stores the caller's ResultReceiver, action and optional API key in fields that every
 * handler reads, and then dispatches on the action string. Each handler runs a Retrofit call
 * synchronously, writes results into preferences, the session singleton or the reply bundle, and
 * usually answers the receiver with the HTTP status and a "bundle_action" entry. Handlers also
 * chain: a profile fetch goes on to load trial, subscription, team and settings data, and can
 * start a first full download. Bulk transfers set a "sync_in_progress" flag in preferences and a
 * matching session state, and clear both when they finish or when an IOException reaches the
 * dispatcher.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.auth.AuthSessionHolder;
import com.server.auditor.ssh.client.codec.CommandDecoder;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.notifications.PushTokenHolder;
import com.server.auditor.ssh.client.notifications.PushTokenProvider;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryRemote;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthResponseModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeEmailModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.IsTeamMemberResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.TeamInfo;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialStatus;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserProfile;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserTrial;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.RegistrationBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.TrialRegistrationBadRequest;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.DateUtils;

import timber.log.Timber;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * IntentService delivers queued intents one after another to onHandleIntent on a single worker
 * thread. The instance fields below are therefore overwritten per intent, but they are never
 * touched by two intents at once.
 */
public class SyncIntentService extends IntentService {

    /**
     * Worker thread name passed to IntentService by the no-argument constructor.
     */
    private static final String sNameSyncIntentService = "SyncIntentService";

    /**
     * Text put under "bundle_result_message" when the username check fails or returns no body.
     */
    private static final String DEFAULT_BAD_REQUEST_MESSAGE = "Enter a valid email address.";

    public enum MergeType {
        FirstMerge,
        DefaultMerge
    }

    /**
     * Replaced only when the incoming extras contain "bundle_api_key". Otherwise it keeps the key
     * from an earlier intent handled by this instance, or stays null. Several handlers return
     * without any reply when it is null.
     */
    private ApiKey mApiKey;
    private SharedPreferences mSharedPreferences;
    /**
     * Taken from every intent and may be null, so every send is guarded by a null check.
     */
    private ResultReceiver mResultReceiver;
    /**
     * Action of the current intent, echoed as "bundle_action" in most replies. Logout,
     * subscription, team info and the bulk download send a fixed action string instead.
     */
    private String mAction;

    /**
     * No-argument constructor needed by the Android framework to create the service.
     */
    public SyncIntentService() {
        super(sNameSyncIntentService);
    }

    public SyncIntentService(String name) {
        super(name);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Default preferences hold the sync flag, push token state, subscription and team strings,
        // and the last-sync timestamps.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A sync flag left set by an earlier run is cleared in both the cache store preferences
        // and the session state, so that no sync appears to be running before this instance does
        // any work.
        if (AppCacheStore.getInstance().getPreferences().getBoolean("sync_in_progress", false)) {
            AppCacheStore.getInstance().getPreferences().edit().putBoolean("sync_in_progress", false).apply();
            AppSession.getInstance().getSyncInProgressState().setValue(false);
        }

        Timber.d("onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("onHandleIntent");
        // A null intent or one without extras is dropped with only a log line, and no reply is
        // sent.
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle == null) {
            Timber.e("Bundle is null");
            return;
        }

        // The receiver is read again for each intent, so replies go to whoever sent this intent
        // rather than an earlier caller.
        mResultReceiver = intent.getParcelableExtra("bundle_result_receiver");
        mAction = intent.getAction();

        // With no network the intent is dropped silently, and the receiver gets nothing.
        if (ConnectionUtils.isNetworkAvailable(this))
        {
            // Once "unauthorized_request" is true, every action except relogin is dropped without
            // a reply, so relogin is the only way to recover.
            if (!mSharedPreferences.getBoolean("unauthorized_request", false) ||
                    mAction.equals("action_relogin"))
            {
                // The key is replaced only when supplied. Actions sent without it reuse the
                // field's current value.
                if (bundle.containsKey("bundle_api_key"))
                    mApiKey = bundle.getParcelable("bundle_api_key");

                try
                {
                    // The chain is matched in order, and an action not listed here falls through
                    // without a request or a reply.
                    if (mAction.equals("action_check_team_membership")) {
                        checkTeamMembership(bundle);
                    } else if (mAction.equals("action_login") ||
                            mAction.equals("action_relogin")) {
                        experimentalAuth(bundle);
                    } else if (mAction.equals("action_logout")) {
                        experimentalLogout();
                    } else if (mAction.equals("action_api_migration")) {
                        migrationAPI(bundle);
                    } else if (mAction.equals("action_cancel_request")) {
                        cancelRequest(bundle);
                    } else if (mAction.equals("action_check_username")) {
                        restCheckUsername(bundle);
                    } else if (mAction.equals("action_registration")) {
                        restRegistration(bundle);
                    } else if (mAction.equals("action_registration_for_trial")) {
                        restTrialRegistration(bundle);
                    } else if (mAction.equals("action_get_trial_status")) {
                        restGetTrialStatus();
                    } else if (mAction.equals("action_get_user_profile")) {
                        restGetUserProfile();
                    } else if (mAction.equals("action_full_profile_bulk_sync")) {
                        // The bulk upload needs the profile fetch to succeed first, because that
                        // fetch updates the session and so decides whether sync is allowed.
                        if (restGetUserProfile() && AppSession.getInstance().isSyncAllowed()) {
                            restSendBulkPut(bundle);
                        }
                    } else if (mAction.equals("action_activate_current_mobile_device") ||
                            mAction.equals("action_deactivate_current_mobile_device")) {
                        restSendDevice(mAction, bundle);
                    } else if (mAction.equals("action_activate_current_mobile_device_only")) {
                        restSendDeviceOnly(mAction);
                    } else if (mAction.equals("action_get_user_subscription_info")) {
                        restGetSubscription();
                    } else if (mAction.equals("action_get_team_info")) {
                        restGetTeamInfo();
                    } else if (mAction.equals("action_change_password")) {
                        restChangePassword(bundle);
                    } else if (mAction.equals("action_reset_password")) {
                        restResetPassword(bundle);
                    } else if (mAction.equals("action_get_bulk_with_last_synced")) {
                        // Settings are refreshed first, and the delta download then runs whether
                        // or not that fetch changed anything. An IOException in the first call
                        // skips the second.
                        restGetSettings();
                        restSendBulkGetWithLastSynced(bundle);
                    } else if (mAction.equals("action_first_sync")) {
                        restStartFirstSync(bundle);
                    } else if (mAction.equals("action_full_sync")) {
                        restSendBulkPut(bundle);
                    } else if (mAction.equals("action_reload_all_data")) {
                        restReloadAllData(bundle);
                    } else if (mAction.equals("action_verify_email")) {
                        restVerifyEmail(bundle);
                    } else if (mAction.equals("action_change_email")) {
                        restChangeEmail(bundle);
                    } else if (mAction.equals("action_put_settings")) {
                        restPutSettings(bundle);
                    } else if (mAction.equals("action_regenerate_crypto_specs")) {
                        restRegenerateCryptoSpecs(bundle);
                    } else if (mAction.equals("action_retrieve_all_history")) {
                        // Null limit and offset ask the server for its default first page. Later
                        // pages are loaded by recursion inside startLoadingHistory.
                        startLoadingHistory(null, null, bundle);
                    }
                }
                catch (IOException e)
                {
                    // A request that got no answer clears the sync flag; while the network is
                    // there, the receiver is answered with code 0.
                    mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
                    AppSession.getInstance().getSyncInProgressState().setValue(false);
                    // Network availability is checked again because the IOException may come from
                    // losing the connection mid-request. If it is gone, the caller gets no reply
                    // at all.
                    if (ConnectionUtils.isNetworkAvailable(this))
                    {
                        if (mResultReceiver != null) {
                            bundle.putString("bundle_action", mAction);
                            mResultReceiver.send(0, bundle);
                        }
                    }
                }
            }
        }
    }

    /**
     * No request is made here. The caller is answered at once with 200 and its own bundle.
     */
    private void cancelRequest(Bundle bundle) throws IOException {
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(200, bundle);
        }
    }

    /**
     * Registers the device through the old-auth interface using the current key, with the push
     * token added to the migration model. On success the new key is returned under
     * "bundle_api_key", and otherwise the raw error body text. The reply code is the HTTP status.
     */
    private void migrationAPI(Bundle bundle) throws IOException {
        PushTokenHolder pushTokenHolder = PushTokenProvider.getHolder(this);
        MigrationDeviceModel migrationDeviceModel = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel");
        // The push token comes from the provider's holder and is set on the parcelled model before
        // it is sent.
        migrationDeviceModel.setPushToken(pushTokenHolder.getPushToken());

        SyncRestInterface restInterface = RetrofitHelper.getOldAuthSyncRestInterface(mApiKey);
        Call<AuthResponseModel> response = restInterface.registerDevice(migrationDeviceModel);
        Response<AuthResponseModel> responseResult = response.execute();
        if (responseResult.isSuccessful() && responseResult.body() != null)
        {
            AuthResponseModel responseBody = responseResult.body();
            bundle.putParcelable("bundle_api_key", responseBody.getApiKey());
        }
        else {
            bundle.putString("bundle_error_body", responseResult.errorBody().string());
        }

        if (mResultReceiver != null)
        {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * Posts the new user with the unauthenticated interface. A successful response leaves the
     * bundle unchanged, so the caller can rely only on the status code.
     */
    private void restRegistration(Bundle bundle) throws IOException {
        User userModel = bundle.getParcelable("bundle_user_object");
        SyncRestInterface restInterface = RetrofitHelper.getRegularSyncRestInterface();
        Call<Void> response = restInterface.postUser(userModel);
        Response<Void> responseResult = response.execute();
        if (!responseResult.isSuccessful())
        {
            ResponseBody errorBody = responseResult.errorBody();
            if (errorBody != null) {
                // The error body is decoded with the same Retrofit converter setup used for normal
                // responses, so the error JSON is parsed the same way. The empty annotation array
                // means no per-call converter options.
                Converter<ResponseBody, RegistrationBadRequest> errorConverter = RetrofitHelper.getRetrofit()
                        .responseBodyConverter(RegistrationBadRequest.class, new Annotation[0]);

                RegistrationBadRequest errorModel = errorConverter.convert(errorBody);
                if (errorModel != null)
                {
                    bundle.putParcelable("bundle_result", errorModel);
                    // Only the username error is copied as the message. The full error model goes
                    // under "bundle_result" for other field errors.
                    bundle.putString("bundle_result_message", errorModel.getUsernameError());
                }
            }
        }
        if (mResultReceiver != null)
        {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * Asks the server to send an email confirmation. Only the status code comes back, and the
     * bundle is unchanged.
     */
    private void restVerifyEmail(Bundle bundle) throws IOException {
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<Void> response = restInterface.getEmailConfirmation();
        Response<Void> responseResult = response.execute();
        if (mResultReceiver != null)
        {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * The no-null serializer leaves unset fields of the model out of the request. The error body
     * is read and "is_successful" is set only when a receiver exists, because nothing else uses
     * them.
     */
    private void restChangeEmail(Bundle bundle) throws IOException{
        ChangeEmailModel changeEmailModel = bundle.getParcelable("bundle_user_object");
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey);
        Response<Void> response = restInterface.postChangeEmail(changeEmailModel).execute();
        if (mResultReceiver != null) {
            if (!response.isSuccessful()) {
                bundle.putString("bundle_error_body", response.errorBody().string());
            }
            bundle.putBoolean("is_successful",
                    response.isSuccessful());
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Applies a fetched profile to the session and preferences, then runs the follow-up requests.
     * isWidgetEnabled captures the sync permission before the profile changes it. Example: if sync
     * was not allowed before and the profile turns it on, the two values differ at the end and
     * "action_send_connections" is broadcast.
     */
    private void handleUserProfileResponse(boolean isSuccessful, UserProfile userProfile) {
        boolean isWidgetEnabled = AppSession.getInstance().isSyncAllowed();
        SharedPreferences.Editor userEditor = mSharedPreferences.edit();
        if (isSuccessful && userProfile != null) {
            AppSession.getInstance().onProfileReceived();
            AppSession.getInstance().setPlanType(userProfile.getPlanType());
            AppSession.getInstance().setProMode(userProfile.isProMode());
            AppSession.getInstance().setEmailVerified(userProfile.isEmailVerified());
            AppSession.getInstance().getHasTeamState().setValue(userProfile.isHasTeam());

            // The two-factor setting is stored only when the profile carries a user id. Without
            // one, the stored value stays as it was.
            if (userProfile.getUserId() != null) {
                userEditor.putBoolean("settings_two_factor_enabled", userProfile.isTwoFactorAuth());
            }
        }

        // The widget flag and "profile received" marker are written on failure as well. On failure
        // the widget flag simply records the unchanged session permission.
        userEditor.putBoolean("is_widget_enabled", AppSession.getInstance().isSyncAllowed());
        userEditor.putBoolean("key_is_user_profile_received", true);
        userEditor.apply();

        // A failed fetch or an empty body clears the sync flag and stops, so none of the follow-up
        // requests run.
        if (!isSuccessful || userProfile == null) {
            AppCacheStore.getInstance().getPreferences().edit()
                    .putBoolean("sync_in_progress", false).apply();
            AppSession.getInstance().getSyncInProgressState().setValue(false);
            return;
        }


        try {
            // The follow-ups run synchronously in this order: trial, subscription, team info only
            // for team users, settings only when sync is allowed. An IOException in any of them
            // skips the rest and lands in the catch below.
            restGetTrialStatus();
            restGetSubscription();
            if (userProfile.isHasTeam()) {
                restGetTeamInfo();
            }
            if (AppSession.getInstance().isSyncAllowed()) {
                restGetSettings();
            }
            // An empty bulk timestamp means no full download has been stored yet, so a first sync
            // starts and clears the sync flag itself when done. In every other case the flag is
            // cleared here.
            if (AppSession.getInstance().isSyncAllowed() && TextUtils.isEmpty(mSharedPreferences.getString("Last Synced Time for bulk", ""))) {
                restStartFirstSync(new Bundle());
            } else {
                AppCacheStore.getInstance().getPreferences().edit()
                        .putBoolean("sync_in_progress", false).apply();
                AppSession.getInstance().getSyncInProgressState().setValue(false);
            }

            if (isWidgetEnabled != AppSession.getInstance().isSyncAllowed()) {
                Intent i = new Intent("action_send_connections");
                TermiusApplication.getTermiusAppContext().sendBroadcast(i);
            }

        } catch (IOException e) {
            AppCacheStore.getInstance().getPreferences().edit()
                    .putBoolean("sync_in_progress", false).apply();
            AppSession.getInstance().getSyncInProgressState().setValue(false);
            Timber.d(e);
        }
    }

    /**
     * Returns true only for a 2xx response with a body. A failed response, including a 2xx with no
     * body, is passed to handleUserProfileResponse as a null profile, which follows the failure
     * path.
     */
    private boolean restGetUserProfile() throws IOException {
        boolean isSuccessful;
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<UserProfile> response = restInterface.getUserProfile();
        Response<UserProfile> responseResult = response.execute();
        UserProfile userProfile = null;
        if (responseResult.isSuccessful() && responseResult.body() != null) {
            userProfile = responseResult.body();
            isSuccessful = true;
        } else {
            isSuccessful = false;
            // Status 490 carries a minimal-version error. It is parsed with Gson and reported in a
            // separate reply holding "bundle_outdated_message". Any parsing error is swallowed and
            // no such reply is sent.
            if (responseResult.code() == 490 && responseResult.errorBody() != null) {
                try {
                    MinimalVersionErrorModel errorModel = new Gson().fromJson(responseResult.errorBody()
                            .string(), MinimalVersionErrorModel.class);
                    if (errorModel != null && mResultReceiver != null) {
                        Bundle outdatedBundle = new Bundle();
                        outdatedBundle.putString("bundle_action", mAction);
                        outdatedBundle.putString("bundle_outdated_message", errorModel.toString());
                        mResultReceiver.send(responseResult.code(), outdatedBundle);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        // Profile handling runs on both outcomes so the sync flag and the profile-received marker
        // are always updated.
        handleUserProfileResponse(responseResult.isSuccessful(), userProfile);
        return isSuccessful;
    }

    /**
     * The logout request is queued asynchronously with empty callbacks, so its outcome is ignored.
     * The caller gets 204 straight away with a fixed "action_logout" action, whatever the server
     * answers.
     */
    private void experimentalLogout() {
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        restInterface.logout().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });

        if (mResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle_action", "action_logout");
            mResultReceiver.send(204, bundle);
        }
    }

    /**
     * Handles both login and relogin. It uses the interface built without a key and posts the
     * parcelled auth model. On success the returned key goes into the bundle and the auth session
     * holder is told about the authorization. On failure the error body text is returned instead.
     */
    private void experimentalAuth(Bundle bundle) throws IOException {
        UserAuthModel model = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel");
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface();
        Call<AuthResponseModel> response = restInterface.deviceAuth(model);
        Response<AuthResponseModel> responseResult = response.execute();
        if (responseResult.isSuccessful() && responseResult.body() != null) {
            AuthResponseModel responseBody = responseResult.body();
            bundle.putParcelable("bundle_api_key", responseBody.getApiKey());
            AuthSessionHolder.INSTANCE.onAuthorized();
        } else {
            bundle.putString("bundle_error_body", responseResult.errorBody().string());
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * The unsynced-data count is computed before the request. It is returned, together with the
     * membership flag, only when the server answers with a body. On error the body text is
     * returned if there is one, and the reply code is the HTTP status captured right after the
     * call.
     */
    private void checkTeamMembership(Bundle bundle) throws IOException {
        UserAuthModel model = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel");
        int unsyncedDataCount = AppCacheStore.getInstance().getUnsyncedDataCounter().calcUnsyncedDataCount();
        SyncRestInterface restInterface = RetrofitHelper.getRegularSyncRestInterface();
        Call<IsTeamMemberResponse> response = restInterface.isTeamMember(model);
        Response<IsTeamMemberResponse> responseResult = response.execute();
        final int resultCode = responseResult.code();
        IsTeamMemberResponse responseBody = null;
        if (responseResult.isSuccessful() && responseResult.body() != null) {
            responseBody = responseResult.body();
        } else {
            ResponseBody errorBody = responseResult.errorBody();
            if (errorBody != null) {
                bundle.putString("bundle_error_body", errorBody.string());
            }
        }
        if (responseBody != null) {
            bundle.putBoolean("bundle_is_team_member", responseBody.isTeamMember());
            bundle.putInt("bundle_unsynced_data_count", unsyncedDataCount);
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(resultCode, bundle);
        }
    }

    /**
     * Posts a login model and receives the API key itself as the response body. It is returned
     * under "bundle_api_key"; on failure the error body text is returned.
     */
    private void restLogin(Bundle bundle) throws IOException {
        UserLoginModel loginModel = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel");
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface();
        Call<ApiKey> response = restInterface.login(loginModel);
        Response<ApiKey> responseResult = response.execute();
        if (responseResult.isSuccessful() && responseResult.body() != null) {
            ApiKey responseBody = responseResult.body();
            bundle.putParcelable("bundle_api_key", responseBody);
        } else {
            bundle.putString("bundle_error_body",responseResult.errorBody().string());
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * A 2xx response with a body yields the boolean "bundle_result". Any other response yields the
     * fixed message above, whatever the server sent.
     */
    private void restCheckUsername(Bundle bundle) throws IOException {
        String username = bundle.getString("bundle_username");
        SyncRestInterface restInterface = RetrofitHelper.getRegularSyncRestInterface();
        Call<CheckUserName> response = restInterface.checkUserName(username);
        Response<CheckUserName> responseResult = response.execute();

        if (responseResult.isSuccessful() && responseResult.body() != null) {
            CheckUserName checker = responseResult.body();
            if (checker != null) {
                bundle.putBoolean("bundle_result", checker.getResult());
            }
        } else {
            bundle.putString("bundle_result_message", DEFAULT_BAD_REQUEST_MESSAGE);
        }

        if (mResultReceiver != null)
        {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * Builds the trial request from the parcelled user's name and both password fields plus the
     * "send_sync_email" extra. Errors are decoded the same way as in restRegistration, using the
     * trial error model.
     */
    private void restTrialRegistration(Bundle bundle) throws IOException {
        User userModel = bundle.getParcelable("bundle_user_object");
        boolean isSendSyncEmail = bundle.getBoolean("send_sync_email");
        UserTrial userTrial = new UserTrial(userModel.getUsername(), userModel.getPassword1(),
                userModel.getPassword2(), isSendSyncEmail);
        SyncRestInterface restInterface = RetrofitHelper.getRegularSyncRestInterface();
        Call<Void> response = restInterface.postTrialUser(userTrial);
        Response<Void> responseResult = response.execute();
        if (!responseResult.isSuccessful())
        {
            ResponseBody errorBody = responseResult.errorBody();
            if (errorBody != null) {
                Converter<ResponseBody, TrialRegistrationBadRequest> errorConverter = RetrofitHelper.getRetrofit()
                        .responseBodyConverter(TrialRegistrationBadRequest.class, new Annotation[0]);

                TrialRegistrationBadRequest errorModel = errorConverter.convert(errorBody);
                if (errorModel != null)
                {
                    bundle.putParcelable("bundle_result", errorModel);
                    bundle.putString("bundle_result_message", errorModel.getUsernameError());
                }
            }
        }
        if (mResultReceiver != null)
        {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * Sends no reply of its own and only updates the session. The trial counts as present only
     * when both dates are non-empty. Example: a createdAt value with an empty validUntil gives
     * false. Any failed response marks the status as not received and the trial as absent.
     */
    private void restGetTrialStatus() throws IOException {
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<TrialStatus> response = restInterface.getTrialStatus();
        Response<TrialStatus> responseResult = response.execute();
        if (responseResult.isSuccessful() && responseResult.body() != null) {
            TrialStatus subscription = responseResult.body();
            if (subscription != null) {
                AppSession.getInstance().setTrialActive(subscription.isActive());
                AppSession.getInstance().setTrialStatusReceived(true);
                AppSession.getInstance().setTrialCreatedAt(subscription.getCreatedAt());
                AppSession.getInstance().setTrialValidUntil(subscription.getValidUntil());
                AppSession.getInstance().getHasTrialState().setValue(!TextUtils.isEmpty(subscription.getCreatedAt()) && !TextUtils.isEmpty(subscription.getValidUntil()));
            }
        } else {
            AppSession.getInstance().setTrialStatusReceived(false);
            AppSession.getInstance().getHasTrialState().setValue(false);
        }
    }

    /**
     * The password change arrives as a JSON string and is turned back into a model with Gson. On
     * success the response body, an API key, is returned under "bundle_api_key".
     */
    private void restChangePassword(Bundle bundle) throws IOException {
        String passwordModelJson = bundle.getString("bundle_change_password_object");
        ChangePasswordModel model = new Gson().fromJson(passwordModelJson, ChangePasswordModel.class);
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey);
        Response<ApiKey> response = restInterface.postUserChangePassword(model).execute();


        if (mResultReceiver != null) {
            if (response.isSuccessful()) {
                bundle.putParcelable("bundle_api_key", response.body());
            } else {
                bundle.putString("bundle_error_body", response.errorBody().string());
            }

            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Uses the unauthenticated interface, since the user cannot sign in. Only the status code is
     * returned.
     */
    private void restResetPassword(Bundle bundle) throws IOException {
        User userModel = bundle.getParcelable("bundle_user_object");

        SyncRestInterface restInterface = RetrofitHelper.getRegularSyncRestInterface();
        Response<Void> response = restInterface.postPasswordReset(userModel).execute();
        if (mResultReceiver != null)
        {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Fetches settings only for a logged-in session and applies them through the model's apply
     * method with the application context. It never replies, and failures other than IOException
     * are ignored.
     */
    private void restGetSettings() throws IOException {
        if (AppSession.getInstance().isLoggedIn())
        {
            SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
            Call<SASettings> response = restInterface.getMobileSettings();
            Response<SASettings> responseResult = response.execute();
            if (responseResult.isSuccessful()) {
                SASettings settings = responseResult.body();
                if (settings != null) {
                    settings.apply(TermiusApplication.getTermiusAppContext());
                }
            }
        }
    }

    /**
     * Sends the parcelled settings model unchanged and reports only the status code.
     */
    private void restPutSettings(Bundle bundle) throws IOException {
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Response<Void> response = restInterface.putSettings(bundle.getParcelable("bundle_sa_settings"))
                .execute();
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Loads command history page by page by calling itself. Only the call for the last page, or
     * for a page that fails, replies to the receiver. A null API key returns with no reply.
     * Recursion depth grows by one per page.
     */
    private void startLoadingHistory(Integer limit, Integer offset, Bundle bundle) throws IOException {
        final String versionCodeKey = "version_code";

        CommandDecoder commandDecoder = new CommandDecoder();
        if (mApiKey == null) {
            return;
        }

        SyncRestInterface syncRestInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<HistoryPageResponse> historyCall = syncRestInterface.getHistoryPaginated(limit, offset);
        Response<HistoryPageResponse> response = historyCall.execute();


        if (response.isSuccessful()) {
            // Offset is null only on the first call, so all local last-connection rows are deleted
            // once before the first page is inserted. Rows from pages already stored stay if a
            // later page fails.
            if (offset == null)
                AppCacheStore.getInstance().getLastConnectionDbAdapter().remove(null);

            HistoryPageResponse historyPage = response.body();
            List<HistoryRemote> historyRemotes = historyPage.getObjects();

            JsonParser jsonParser = new JsonParser();
            Gson gson = new Gson();

            for(HistoryRemote remote : historyRemotes) {
                // Entries whose command decodes to empty text are skipped. Any other decoded text
                // is parsed as a JSON object.
                String decodedCommand = commandDecoder.decode(remote.getCommand());

                if (TextUtils.isEmpty(decodedCommand)) {
                    continue;
                }

                JsonObject jsonObject = jsonParser.parse(decodedCommand).getAsJsonObject();

                if (jsonObject.has(versionCodeKey)) {
                    int versionCode = jsonObject.get(versionCodeKey).getAsInt();
                    LastConnectionDbModel lastConnectionDbModel = null;

                    // Only entries carrying version_code 1 become local rows. Entries with another
                    // version, or with no version_code, are skipped.
                    if (versionCode == 1) {
                        HistoryApiModel historyApiModel = gson.fromJson(jsonObject, HistoryApiModel.class);
                        if (historyApiModel != null) {
                            lastConnectionDbModel = new LastConnectionDbModel(historyApiModel);
                        }
                    }

                    if (lastConnectionDbModel != null) {
                        // Each imported row gets a server id of -1, the id of the device the entry
                        // came from, and status 1.
                        lastConnectionDbModel.setIdOnServer(-1L);
                        lastConnectionDbModel.setDeviceId(remote.getDevice().getId());
                        lastConnectionDbModel.setStatus(1);
                        AppCacheStore.getInstance().getLastConnectionDbAdapter().add(lastConnectionDbModel);
                    }
                }
            }

            // Limit and offset are filled from the first page's page model. Recursive calls pass
            // both, so the page model is consulted only once for these values.
            if (limit == null) {
                limit = historyPage.getPageModel().getLimit();
            }

            if (offset == null) {
                offset = historyPage.getPageModel().getOffset();
            }

            int totalCount = historyPage.getPageModel().getTotalCount();
            // Another page is loaded when the server gives a next link or the loaded range is
            // short of the total. Example: limit 50 and total 120 load offsets 0, 50 and 100. At
            // offset 100, 50 + 100 = 150 is not below 120, so with no next link the recursion
            // stops there.
            boolean hasMore = historyPage.getPageModel().getNext() != null
                    || limit + offset < totalCount;

            if (hasMore) {
                offset += limit;
                startLoadingHistory(limit, offset, bundle);
                // This log runs after the recursive call returns, so the offset lines appear in
                // reverse page order.
                Timber.d("histsync offset %d", offset);
                // the last page reports the result
                return;
            }
            Timber.d("histsync done");
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Builds a device description from the helper with active set according to the action,
     * attaches the stored push token, and sends it. The reply bundle is new and holds only the
     * action. An activation then refreshes the profile, which clears the flag. An IOException
     * along the way leaves the flag set for the dispatcher's catch to clear.
     */
    private void restSendDevice(String action, Bundle bundle) throws IOException {
        if (mApiKey == null) {
            return;
        }
        // The sync flag is set here; the profile refresh after an activation clears it, otherwise
        // it is cleared at the end.
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        AppSession.getInstance().getSyncInProgressState().setValue(true);

        boolean isActive = action.equals("action_activate_current_mobile_device");

        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        MobileDevice mobileDevice = new MobileDevice();
        mobileDevice.setToken(mobileDeviceHelper.getToken());
        mobileDevice.setOsVersion(mobileDeviceHelper.getOsVersion());
        mobileDevice.setMobileType(mobileDeviceHelper.getType());
        mobileDevice.setName(mobileDeviceHelper.getName());
        mobileDevice.setSubName(mobileDeviceHelper.getSubName());
        mobileDevice.setActive(isActive);

        mobileDevice.setPushToken(mSharedPreferences.getString("fcm_push_token", null));
        Response<Void> response = restInterface.putDeviceActivationStatus(mobileDevice).execute();
        if (response.isSuccessful()) {
            // The pending push-token resend flag is cleared only after the server accepted a
            // device record carrying the current token.
            boolean isPendingResendPushToken = mSharedPreferences.getBoolean("is_need_resend_fcm_push_token", false);
            if (isPendingResendPushToken) {
                mSharedPreferences.edit().putBoolean("is_need_resend_fcm_push_token", false).apply();
            }
        }
        if (mResultReceiver != null) {
            Bundle statusBundle = new Bundle();
            statusBundle.putString("bundle_action", action);

            mResultReceiver.send(response.code(), statusBundle);
        }

        if (action.equals("action_activate_current_mobile_device")) {
            restGetUserProfile();
        } else {
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            AppSession.getInstance().getSyncInProgressState().setValue(false);
        }
    }

    /**
     * Same request as restSendDevice, with the device always marked active. The action it receives
     * is "action_activate_current_mobile_device_only", so the check at the end is false and the
     * flag is cleared without a profile fetch.
     */
    private void restSendDeviceOnly(String action) throws IOException {
        if (mApiKey == null) {
            return;
        }
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        AppSession.getInstance().getSyncInProgressState().setValue(true);

        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        MobileDevice mobileDevice = new MobileDevice();
        mobileDevice.setToken(mobileDeviceHelper.getToken());
        mobileDevice.setOsVersion(mobileDeviceHelper.getOsVersion());
        mobileDevice.setMobileType(mobileDeviceHelper.getType());
        mobileDevice.setName(mobileDeviceHelper.getName());
        mobileDevice.setSubName(mobileDeviceHelper.getSubName());
        mobileDevice.setActive(true);

        mobileDevice.setPushToken(mSharedPreferences.getString("fcm_push_token", null));
        Response<Void> response = restInterface.putDeviceActivationStatus(mobileDevice).execute();
        if (response.isSuccessful()) {
            boolean isPendingResendPushToken = mSharedPreferences.getBoolean("is_need_resend_fcm_push_token", false);
            if (isPendingResendPushToken) {
                mSharedPreferences.edit().putBoolean("is_need_resend_fcm_push_token", false).apply();
            }
        }

        if (mResultReceiver != null) {
            Bundle statusBundle = new Bundle();
            statusBundle.putString("bundle_action", action);

            mResultReceiver.send(response.code(), statusBundle);
        }

        if (action.equals("action_activate_current_mobile_device")) {
            restGetUserProfile();
        } else {
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            AppSession.getInstance().getSyncInProgressState().setValue(false);
        }
    }

    /**
     * Stores the subscription's valid-until, server time and updated-at strings, and mirrors the
     * server time into the session. Any failure removes all three keys and sets the server time to
     * null. A reply, with a fixed action, is sent only on a failed response.
     */
    private void restGetSubscription() throws IOException {
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<UserSubscription> response = restInterface.getUserSubscription();
        Response<UserSubscription> responseResult = response.execute();

        if (responseResult.isSuccessful() && responseResult.body() != null) {
            UserSubscription subscription = responseResult.body();
            if (subscription != null) {
                mSharedPreferences.edit()
                        .putString("SA_SUB_VALID", subscription.getValidUntil())
                        .putString("SA_SERV_TIME", subscription.getServerTime())
                        .putString("SA_UPD_AT_TIME", subscription.getUpdatedAt())
                        .apply();
                AppSession.getInstance().getServerTimeState().setValue(subscription.getServerTime());
            } else {
                mSharedPreferences.edit()
                        .remove("SA_SUB_VALID")
                        .remove("SA_SERV_TIME")
                        .remove("SA_UPD_AT_TIME")
                        .apply();
                AppSession.getInstance().getServerTimeState().setValue((String) null);
            }
        } else {
            mSharedPreferences.edit()
                    .remove("SA_SUB_VALID")
                    .remove("SA_SERV_TIME")
                    .remove("SA_UPD_AT_TIME")
                    .apply();
            AppSession.getInstance().getServerTimeState().setValue((String) null);
        }

        if (mResultReceiver != null && !responseResult.isSuccessful()) {
            Bundle statusBundle = new Bundle();
            statusBundle.putString("bundle_action", "action_get_user_subscription_info");
            mResultReceiver.send(responseResult.code(), statusBundle);
        }
    }

    /**
     * Stores the team name and owner and sets the team state to true. Any failure removes both
     * keys and sets the state to null. As with the subscription, only a failed response is
     * reported, with a fixed action.
     */
    private void restGetTeamInfo() throws IOException {
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<TeamInfo> response = restInterface.getTeamInfo();
        Response<TeamInfo> responseResult = response.execute();

        if (responseResult.isSuccessful() && responseResult.body() != null) {
            TeamInfo teamInfo = responseResult.body();
            if (teamInfo != null) {
                mSharedPreferences.edit()
                        .putString("TEAM_INFO_NAME", teamInfo.getName())
                        .putString("TEAM_INFO_OWNER", teamInfo.getOwner())
                        .apply();
                AppSession.getInstance().getTeamInfoState().setValue(true);
            } else {
                mSharedPreferences.edit()
                        .remove("TEAM_INFO_NAME")
                        .remove("TEAM_INFO_OWNER")
                        .apply();
                AppSession.getInstance().getTeamInfoState().setValue(null);
            }
        } else {
            mSharedPreferences.edit()
                    .remove("TEAM_INFO_NAME")
                    .remove("TEAM_INFO_OWNER")
                    .apply();
            AppSession.getInstance().getTeamInfoState().setValue(null);
        }

        if (mResultReceiver != null && !responseResult.isSuccessful()) {
            Bundle statusBundle = new Bundle();
            statusBundle.putString("bundle_action", "action_get_team_info");
            mResultReceiver.send(responseResult.code(), statusBundle);
        }
    }

    /**
     * On success both salts from the response are stored through the session's chained setters.
     * The reply carries only the status code, on success or failure.
     */
    private void restRegenerateCryptoSpecs(Bundle bundle) throws IOException {
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<CryptoSpec> response = restInterface.getCryptoRegenerate();
        Response<CryptoSpec> responseResult = response.execute();
        if (responseResult.isSuccessful() && responseResult.body() != null) {
            CryptoSpec cryptoSpec = responseResult.body();

            if (cryptoSpec != null) {
                AppSession.getInstance().setHMacSalt(cryptoSpec.getBase64HMacSalt()).setSalt(cryptoSpec.getBase64Salt());
            }
        }

        if (mResultReceiver != null)
        {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * Uploads local changes as a full bulk request. It needs a logged-in session and a stored bulk
     * timestamp, which means a first download has been saved, and returns with no reply if either
     * is missing.
     */
    private void restSendBulkPut(Bundle bundle) throws IOException {
        String lastSynced = mSharedPreferences.getString("Last Synced Time for bulk", "");

        if (!AppSession.getInstance().isLoggedIn() || TextUtils.isEmpty(lastSynced)) {
            return;
        }

        Date lastSyncedDate = DateUtils.parseDate(lastSynced);
        // skip when the last sync finished less than five seconds ago
        if (System.currentTimeMillis() - lastSyncedDate.getTime() < 5000L)
        {
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            AppSession.getInstance().getSyncInProgressState().setValue(false);
            return;
        }

        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        AppSession.getInstance().getSyncInProgressState().setValue(true);


        AppCacheStore appCacheStore = AppCacheStore.getInstance();
        BulkModelCreator bulkModelCreator = new BulkModelCreator();
        // The bulk model is built from the local cache store relative to the stored timestamp. The
        // true argument is passed as this upload path requires.
        BulkModel bulkModel = bulkModelCreator.getBulkModel(true, appCacheStore, lastSynced);


        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<BulkModelFullData> response;
        response = restInterface.postFullBulk(bulkModel);
        Response<BulkModelFullData> responseResult = response.execute();
        // The handler processes the response, and its return value is ignored here. The reply
        // below uses the HTTP status.
        new BulkResponseHandler(mSharedPreferences).handleBulkResponse(mAction, responseResult, bundle);
        if (responseResult.isSuccessful()) {
            // "last_sync_datetime" is stamped with the current time only after a successful
            // upload.
            mSharedPreferences.edit().putString("last_sync_datetime",
                    SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
        }

        mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
        AppSession.getInstance().getSyncInProgressState().setValue(false);
        if (mResultReceiver != null)
        {
            // As in the profile fetch, status 490 adds the minimal-version message to this reply,
            // and a parsing error just leaves it out.
            if (responseResult.code() == 490 && responseResult.errorBody() != null) {
                try {
                    MinimalVersionErrorModel errorModel = new Gson().fromJson(responseResult.errorBody()
                            .string(), MinimalVersionErrorModel.class);
                    if (errorModel != null) {
                        bundle.putString("bundle_outdated_message", errorModel.toString());
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * Downloads changes since the stored bulk timestamp. An empty timestamp or a null key returns
     * with no reply and without touching the sync flag.
     */
    private void restSendBulkGetWithLastSynced(Bundle bundle) throws IOException {
        String lastSynced = mSharedPreferences.getString("Last Synced Time for bulk", "");
        if (lastSynced.isEmpty()) {
            return;
        }

        // Spaces become 'T', so a stored value of the form "date time" is sent as "dateTtime".
        lastSynced = lastSynced.replace(" ", "T");
        if (mApiKey == null)
        {
            return;
        }
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        AppSession.getInstance().getSyncInProgressState().setValue(true);
        SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<BulkModelFullData> response = restInterface.fullDataLastSynced(lastSynced);
        Response<BulkModelFullData> responseResult = response.execute();
        new BulkResponseHandler(mSharedPreferences).handleBulkResponse(mAction, responseResult, bundle);
        if (responseResult.isSuccessful()) {
            mSharedPreferences.edit().putString("last_sync_datetime",
                    SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
        }
        mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
        AppSession.getInstance().getSyncInProgressState().setValue(false);
        if (mResultReceiver != null)
        {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseResult.code(), bundle);
        }
    }

    /**
     * Wipes the local synced tables and then runs a first sync to fetch everything again.
     * Identities are deleted only where local_config_id is NULL, so identities linked to a local
     * config survive.
     */
    private void restReloadAllData(Bundle bundle) throws IOException {
        AppCacheStore.getInstance().getHostDBAdapter().remove(null);
        AppCacheStore.getInstance().getGroupDBAdapter().remove(null);
        AppCacheStore.getInstance().getSshConfigDBAdapter().remove(null);
        AppCacheStore.getInstance().getTelnetConfigDBAdapter().remove(null);
        AppCacheStore.getInstance().getIdentityDBAdapter().remove(String.format("%s IS NULL", "local_config_id"));
        AppCacheStore.getInstance().getSshKeyDBAdapter().remove(null);
        AppCacheStore.getInstance().getTagDBAdapter().remove(null);
        AppCacheStore.getInstance().getTagHostDBAdapter().remove(null);
        AppCacheStore.getInstance().getSnippetDBAdapter().remove(null);
        AppCacheStore.getInstance().getPFRulesDBAdapter().remove(null);
        AppCacheStore.getInstance().getKnownHostsDBAdapter().remove(null);
        AppCacheStore.getInstance().getHostDBAdapter().remove(null);
        restStartFirstSync(bundle);
    }

    /**
     * Every caller of this method gets its reply under "action_get_first_bulk" handling, with the
     * reply action fixed inside sendBulkGet.
     */
    private void restStartFirstSync(Bundle bundle) throws IOException {
        sendBulkGet("action_get_first_bulk", bundle);
    }

    /**
     * Does nothing when the user is not logged in or no API key is set; otherwise it sets the sync
     * flag for the download.
     */
    private void sendBulkGet(String action, Bundle bundle) throws IOException {
        if (AppSession.getInstance().isLoggedIn())
        {
            if (mApiKey == null)
            {
                return;
            }
            mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
            AppSession.getInstance().getSyncInProgressState().setValue(true);
            int result;
            SyncRestInterface restInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
            // A null timestamp asks the server for the complete data set instead of a delta.
            Response<BulkModelFullData> responseResult = restInterface.fullDataLastSynced(null).execute();
            // The reply code is the value returned by the bulk handler, not the HTTP status as in
            // the other bulk methods.
            result = new BulkResponseHandler(mSharedPreferences).handleBulkResponse(action, responseResult, bundle);
            if (responseResult.isSuccessful()) {
                mSharedPreferences.edit().putString("last_sync_datetime",
                        SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
            }

            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            AppSession.getInstance().getSyncInProgressState().setValue(false);

            if (mResultReceiver != null) {
                // The reply action is always "action_first_sync", even when this download was
                // started by a data reload or by the profile chain.
                bundle.putString("bundle_action", "action_first_sync");
                mResultReceiver.send(result, bundle);
            }
        }
    }
}
