/*
 * Declares the sync server's endpoints for Retrofit, which turns each method into an HTTP call.
 * Paths have no leading slash, so Retrofit appends them to the base URL's path instead of
 * replacing it. Each Call does nothing until it is executed or enqueued. Account, device,
 * settings, bulk sync and history endpoints share this one interface. The auth header and null
 * handling therefore depend on which RetrofitHelper getter created the instance.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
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

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The sync server's REST endpoints, relative to the base URL RetrofitHelper reads from settings.
 */
public interface SyncRestInterface {

    /**
     * The Void reply means success shows only in the status code; a rejection's body has the shape
     * of RegistrationBadRequest.
     */
    @POST("api/v1/account/register/")
    Call<Void> postUser(@Body User user);

    /**
     * A rejected trial registration returns errors in the shape of TrialRegistrationBadRequest.
     */
    @POST("api/v1/account/register/trial/")
    Call<Void> postTrialUser(@Body UserTrial userTrial);

    /**
     * Retrofit URL-encodes the username into the query string, and that username is an email.
     */
    @GET("api/v1/account/check-username/")
    Call<CheckUserName> checkUserName(@Query("username") String username);

    /**
     * The older login, which returns a bare ApiKey; deviceAuth instead wraps the key in
     * AuthResponseModel.
     */
    @POST("api/v1/account/login/")
    Call<ApiKey> login(@Body UserLoginModel userLoginModel);

    /**
     * The v2 device login; its key sits under "api_key" in the reply.
     */
    @POST("api/v2/device/auth/")
    Call<AuthResponseModel> deviceAuth(@Body UserAuthModel userAuthModel);

    /**
     * The body carries only a push token, so the old-style key has to come from the header that
     * getOldAuthSyncRestInterface writes.
     */
    @POST("api/v2/device/register/")
    Call<AuthResponseModel> registerDevice(@Body MigrationDeviceModel migrationDeviceModel);

    @POST("api/v1/account/logout/")
    Call<Void> logout();

    /**
     * Takes the same credential body as deviceAuth rather than relying on a header.
     */
    @POST("api/v1/account/team-member/")
    Call<IsTeamMemberResponse> isTeamMember(@Body UserAuthModel userAuthModel);

    @GET("api/v1/account/profile/")
    Call<UserProfile> getUserProfile();

    @GET("api/v1/account/trial/")
    Call<TrialStatus> getTrialStatus();

    @GET("api/v1/account/subscription/")
    Call<UserSubscription> getUserSubscription();

    /**
     * Attaches a store purchase ("purchase_token", "sku", optional "trial_duration") to the account.
     */
    @POST("api/v1/account/subscription/")
    Call<Void> postSubscription(@Body Map<String, Object> purchase);

    @GET("api/v1/account/team/")
    Call<TeamInfo> getTeamInfo();

    /**
     * A POST with no body, despite its getter-like name.
     */
    @POST("api/v1/account/crypto/regenerate/")
    Call<CryptoSpec> getCryptoRegenerate();

    /**
     * The reply is an ApiKey, so the key that is valid after the change comes from this answer.
     */
    @POST("api/v1/account/change-password/")
    Call<ApiKey> postUserChangePassword(@Body ChangePasswordModel changePasswordModel);

    /**
     * Reuses the User body. Depending on the Gson in use, its null fields are either dropped or
     * sent as null.
     */
    @POST("api/v1/account/reset-password/")
    Call<Void> postPasswordReset(@Body User user);

    @POST("api/v1/account/change-email/")
    Call<Void> postChangeEmail(@Body ChangeEmailModel changeEmailModel);

    @GET("api/v1/account/verify-email/")
    Call<Void> getEmailConfirmation();

    @GET("api/v1/settings/")
    Call<SASettings> getMobileSettings();

    @PUT("api/v1/settings/")
    Call<Void> putSettings(@Body SASettings settings);

    @PUT("api/v1/device/")
    Call<Void> putDeviceActivationStatus(@Body MobileDevice mobileDevice);

    /**
     * The "now" value in the reply is the lastSynced value to pass to the next fullDataLastSynced
     * call.
     */
    @POST("api/v1/bulk/")
    Call<BulkModelFullData> postFullBulk(@Body BulkModel bulkModel);

    /**
     * A null lastSynced asks for every object.
     */
    @GET("api/v1/bulk/")
    Call<BulkModelFullData> fullDataLastSynced(@Query("last_synced") String lastSynced);

    /**
     * Integer rather than int, so Retrofit leaves out a null parameter; for example, (50, 100)
     * requests api/v1/history/?limit=50&offset=100.
     */
    @GET("api/v1/history/")
    Call<HistoryPageResponse> getHistoryPaginated(@Query("limit") Integer limit, @Query("offset") Integer offset);
}
