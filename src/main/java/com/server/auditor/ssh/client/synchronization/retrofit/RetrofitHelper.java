/*
 * Each public getter builds a new Retrofit whose OkHttp client is derived from one shared client.
 * Each derived client adds its own interceptor. That interceptor stamps every request with the
 * app's version code and, when an ApiKey is given, adds an Authorization header in either the new
 * or the old form. The getters differ only in the Gson they give the converter and in the key and
 * header form they pass to build. An interface built before the server URL setting changes keeps
 * the old URL.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST interfaces of the sync server. The server's base URL is read from the
 * preferences on every call, under SERVER_URL_KEY.
 */
public final class RetrofitHelper {

    /**
     * Preference key of the server's base URL. Retrofit rejects a base URL whose path does not end
     * in "/", so any stored value needs that ending.
     */
    public static final String SERVER_URL_KEY = "sync_server_url";
    /**
     * Used only when the preference has never been set.
     */
    private static final String DEFAULT_SERVER_URL = "https://localhost/";

    /**
     * Shared, so every derived client reuses its connection pool and dispatcher, which newBuilder
     * carries over.
     */
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    /**
     * Sends no Authorization header, and plain Gson drops null fields from request bodies.
     */
    public static SyncRestInterface getRegularSyncRestInterface() {
        return build(new Gson(), null, false).create(SyncRestInterface.class);
    }

    /**
     * Despite its name, it sends no Authorization header because the key is null; only its Gson
     * differs from the regular interface.
     */
    public static SyncRestInterface getAuthSyncRestInterface() {
        return getAuthSyncRestInterface(null);
    }

    /**
     * serializeNulls sends null fields as JSON null instead of dropping them; for example, a
     * UserAuthModel with no push token goes out with "push_token": null.
     */
    public static SyncRestInterface getAuthSyncRestInterface(ApiKey apiKey) {
        return build(new GsonBuilder().serializeNulls().create(), apiKey, false).create(SyncRestInterface.class);
    }

    /**
     * Uses the same Token header, but null fields are left out of request bodies.
     */
    public static SyncRestInterface getAuthSyncRestInterfaceWithoutSerializeNulls(ApiKey apiKey) {
        return build(new Gson(), apiKey, false).create(SyncRestInterface.class);
    }

    /**
     * Signs requests with the old "ApiKey username:key" header instead of "Token key".
     */
    public static SyncRestInterface getOldAuthSyncRestInterface(ApiKey apiKey) {
        return build(new GsonBuilder().serializeNulls().create(), apiKey, true).create(SyncRestInterface.class);
    }

    /**
     * Set up like getRegularSyncRestInterface, but returns the Retrofit itself rather than an
     * interface.
     */
    public static Retrofit getRetrofit() {
        return build(new Gson(), null, false);
    }

    private static Retrofit build(Gson gson, final ApiKey apiKey, final boolean oldAuth) {
        // Read once for each build, not for each request; it becomes 0 when the package lookup
        // fails.
        final String appVersion = String.valueOf(getAppVersionCode());
        // The interceptor is added only to this copy, so repeated builds never stack interceptors
        // on the shared client.
        OkHttpClient client = sHttpClient.newBuilder().addInterceptor(chain -> {
            // The server answers 490 when this version is older than it accepts.
            Request.Builder request = chain.request().newBuilder().header("X-App-Version", appVersion);
            // Without a key, the request goes out unsigned. For username "u" and key "k", the old
            // form gives "ApiKey u:k" and the new form gives "Token k".
            if (apiKey != null) {
                request.header("Authorization", oldAuth
                        ? "ApiKey " + apiKey.getUsername() + ":" + apiKey.getKey()
                        : "Token " + apiKey.getKey());
            }
            return chain.proceed(request.build());
        }).build();
        // Read at each build, so a changed URL reaches only the interfaces built after the change.
        String baseUrl = AppCacheStore.getInstance().getPreferences().getString(SERVER_URL_KEY, DEFAULT_SERVER_URL);
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    /**
     * Returns this app's version code from its package info, or 0 when the package manager cannot
     * find the app's own package.
     */
    private static int getAppVersionCode() {
        Context context = TermiusApplication.getTermiusAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
