package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Base64;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.crypto.keys.KeyGenerationRequest;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import timber.log.Timber;

/**
 * Starts the sync service's actions for the app. Each intent carries the stored API key under
 * "bundle_api_key" and a receiver under "bundle_result_receiver"; the replies reach the listeners
 * on the main thread.
 */
public class SyncServiceHelper {

    private static final int KEY_ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    private final Context context;
    private final List<SyncCallbackResultReceiver> listeners = new ArrayList<>();

    private final ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            for (SyncCallbackResultReceiver listener : new ArrayList<>(listeners)) {
                listener.onServiceCallback(resultCode, resultData);
            }
        }
    };

    public SyncServiceHelper(Context context) {
        this.context = context;
    }

    public void addListener(SyncCallbackResultReceiver listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SyncCallbackResultReceiver listener) {
        listeners.remove(listener);
    }

    /**
     * Logs this device in ("action_login"); the model carries the hashed password.
     */
    public void startExperimentalLogin(UserAuthModel userAuthModel) {
        Bundle extras = new Bundle();
        extras.putParcelable(UserAuthModel.class.getName(), userAuthModel);
        start("action_login", extras, receiver);
    }

    /**
     * Registers an account; the user carries the password hashed, as the login sends it.
     */
    public void startRegistration(User user) {
        start("action_registration", userExtras(user), receiver);
    }

    public void startTrialRegistration(User user) {
        start("action_registration_for_trial", userExtras(user), receiver);
    }

    /**
     * Gets the account's profile; the service goes on to trial, subscription, team, settings and
     * the first sync when sync is allowed.
     */
    public void startGetUserProfile() {
        start("action_get_user_profile", new Bundle(), receiver);
    }

    public void startFullSync() {
        start("action_full_sync", new Bundle(), receiver);
    }

    /**
     * Tells the server this device logs out; call it before the local logout drops the key.
     */
    public void startLogout() {
        start("action_logout", new Bundle(), receiver);
    }

    /**
     * After a login: gets the account's crypto salts from the server for the key in the login
     * reply, derives the encryption and HMAC keys from the password, stores them with the key,
     * marks the session logged in, fetches the profile, sends a purchase saved while logged out and
     * runs the request. Without salts nothing changes.
     */
    public void generateKeys(final KeyGenerationRequest request, Bundle loginResult,
                             final String name, final String password) {
        final ApiKey apiKey = loginResult.getParcelable("bundle_api_key");
        Bundle extras = new Bundle();
        extras.putParcelable("bundle_api_key", apiKey);
        start("action_regenerate_crypto_specs", extras, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                SharedPreferences preferences = AppCacheStore.getInstance().getPreferences();
                String salt = preferences.getString("SA_SALT", null);
                String hmacSalt = preferences.getString("SA_HMAC_SALT", null);
                if (resultCode != 200 || salt == null || hmacSalt == null) {
                    Timber.e("No crypto specs for %s: %d", name, resultCode);
                    return;
                }
                AppSession.getInstance()
                        .setApiKey(apiKey)
                        .setEncryptionKey(deriveKey(password, salt))
                        .setHmacKey(deriveKey(password, hmacSalt))
                        .setAuthorized(true);
                AppSession.getInstance().persist();
                startGetUserProfile();
                // A purchase made while logged out is attached to the account now.
                String purchaseToken = preferences.getString("sa_pro_purchase_tooken", null);
                if (purchaseToken != null) {
                    AppCacheStore.getInstance().getSubscriptionUpdater().updateSubscription(context,
                            purchaseToken, preferences.getString("sa_pro_subscription_sku", null));
                }
                request.proceed();
            }
        });
    }

    private static String deriveKey(String password, String base64Salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                    Base64.decode(base64Salt, Base64.DEFAULT), KEY_ITERATIONS, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle userExtras(User user) {
        Bundle extras = new Bundle();
        extras.putParcelable("bundle_user_object", user);
        return extras;
    }

    private void start(String action, Bundle extras, ResultReceiver resultReceiver) {
        if (!extras.containsKey("bundle_api_key")) {
            extras.putParcelable("bundle_api_key", AppSession.getInstance().getApiKey());
        }
        Intent intent = new Intent(context, SyncIntentService.class);
        intent.setAction(action);
        intent.putExtras(extras);
        intent.putExtra("bundle_result_receiver", resultReceiver);
        context.startService(intent);
    }
}
