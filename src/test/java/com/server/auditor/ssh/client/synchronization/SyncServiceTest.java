/*
 * Exercises the sync intent service end to end against a local SyncServerStub. Each test points
 * the server URL preference at it, queues actions through SyncServiceHelper or raw intents, and
 * drains them with SyncServiceRunner. Each reply, whether it reaches the helper's listener or the
 * ResultReceiver that send() attaches, is appended to two parallel lists, so codes.get(i) and
 * replies.get(i) describe the same answer. last() finds the newest answer by its bundle_action.
 * Most tests first register and log in a fresh trial account, which also runs the first sync, then
 * check stored preferences, local rows, started services and shown dialogs.
 */
package com.server.auditor.ssh.client.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.crystalnix.termius.libtermius.wrappers.TerminalSession;
import com.google.gson.Gson;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.app.changepassword.LogoutHelper;
import com.server.auditor.ssh.client.crypto.PasswordHasher;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.stubs.SyncServerStub;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.dialogs.MergeIssueDialog;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private Application app;
    private final AppCacheStore store = AppCacheStore.getInstance();
    /**
     * Result codes and reply bundles are appended together by each receiver, so the same index
     * pairs them. They are not cleared within a test.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> replies = new ArrayList<>();
    private SyncServerStub server;
    /**
     * Counts ResetHeaderAfterLogoutEvent posts while this object is registered on the EventBus.
     */
    private int logoutEvents;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SyncServerStub.start();
        // commit() writes synchronously, so the local server's URL is in place before any request
        // is built.
        prefs().edit().putString(RetrofitHelper.SERVER_URL_KEY, server.getBaseUrl()).commit();
        // Collects replies to actions the helper starts. send() attaches its own receiver, which
        // appends to the same lists.
        helper().addListener((code, data) -> {
            codes.add(code);
            replies.add(data);
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs() {
        return store.getPreferences();
    }

    private SyncServiceHelper helper() {
        return store.getSyncServiceHelper();
    }

    /** An action the app has no helper call for, sent the way SyncServiceHelper sends them. */
    private void send(String action, Bundle extras) {
        // The session's current key is added only when the caller gave none, so a test can pass a
        // revoked key on purpose.
        if (!extras.containsKey("bundle_api_key")) {
            extras.putParcelable("bundle_api_key", AppSession.getInstance().getApiKey());
        }
        // The receiver posts to a main-looper handler, so replies land only when the runner idles
        // that looper after each intent.
        app.startService(new Intent(app, SyncIntentService.class).setAction(action).putExtras(extras)
                .putExtra("bundle_result_receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        codes.add(resultCode);
                        replies.add(resultData);
                    }
                }));
        // Under Robolectric, startService only records the intent. The runner feeds it, and any
        // service intents started in turn, to one service instance.
        SyncServiceRunner.runStartedIntents();
    }

    /** The index of the last reply for the action, -1 when none came. */
    private int last(String action) {
        // Walks back from the newest reply, so a repeated action reports its latest answer. For
        // example, with replies for login, sync and login, last("action_login") is 2.
        int i = replies.size() - 1;
        while (i >= 0 && !action.equals(replies.get(i).getString("bundle_action"))) {
            i--;
        }
        return i;
    }

    private void checkUsername(String username) {
        Bundle extras = new Bundle();
        extras.putString("bundle_username", username);
        send("action_check_username", extras);
    }

    private int code(String action) {
        int i = last(action);
        // -1 means no reply came, as for a full sync started too soon after the last one.
        return i < 0 ? -1 : codes.get(i);
    }

    private void login(String email, String password) {
        // The password goes out only as PasswordHasher's hash. The plain password is given to
        // generateKeys afterwards.
        helper().startExperimentalLogin(new UserAuthModel(email, PasswordHasher.hash(password)));
        SyncServiceRunner.runStartedIntents();
        boolean[] done = {false};
        // Needs a login reply: generateKeys takes the newest action_login bundle with the plain
        // password and signals through the callback when it is done.
        helper().generateKeys(() -> done[0] = true, replies.get(last("action_login")), email, password);
        SyncServiceRunner.runStartedIntents();
        // The flag shows that the callback ran once the runner had drained the key work.
        assertTrue(done[0]);
    }

    private void loginNewTrialAccount(String email) {
        String hash = PasswordHasher.hash("secret");
        helper().startTrialRegistration(new User(email, hash, hash));
        // The login fetches the profile, which starts the first sync of the account.
        login(email, "secret");
        assertEquals(200, code("action_first_sync"));
    }

    private void lastSyncedSecondsAgo(int seconds) {
        // The timestamp is written in UTC with milliseconds. seconds * 1000L multiplies in long
        // arithmetic, so 6 seconds gives a time 6000 ms before now.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        prefs().edit().putString("Last Synced Time for bulk",
                format.format(new Date(System.currentTimeMillis() - seconds * 1000L))).commit();
    }

    @Test
    public void accountActionsReplyWithServerCodesAndLoginStoresKeys() throws Exception {
        String hash = PasswordHasher.hash("pw");
        // The second registration of the same address draws the 400 and the message checked below.
        // The codes run: register, register again, two username checks, and a wrong-password
        // login.
        helper().startRegistration(new User("ann@example.com", hash, hash));
        helper().startRegistration(new User("ann@example.com", hash, hash));
        checkUsername("ann@example.com");
        checkUsername("free@example.com");
        helper().startExperimentalLogin(new UserAuthModel("ann@example.com", PasswordHasher.hash("wrong")));
        SyncServiceRunner.runStartedIntents();
        assertEquals(Arrays.asList(201, 400, 200, 200, 400), codes);
        assertEquals("A user with that username already exists.", replies.get(1).getString("bundle_result_message"));
        // bundle_result is true for a name already registered and false for a free one.
        assertTrue(replies.get(2).getBoolean("bundle_result"));
        assertFalse(replies.get(3).getBoolean("bundle_result"));
        assertFalse(AppSession.getInstance().isLoggedIn());

        login("ann@example.com", "pw");
        assertTrue(AppSession.getInstance().isLoggedIn());
        assertEquals("ann@example.com", AppSession.getInstance().getApiKey().getUsername());
        // The keys come from the password and the server's salts.
        PBEKeySpec spec = new PBEKeySpec("pw".toCharArray(), Base64.getDecoder().decode(prefs().getString("SA_SALT", null)), 10000, 256);
        assertEquals(Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded()), prefs().getString("remote_secret_key", null));

        // The session key identifies this device on the local server, which keeps the active flag
        // per key.
        String key = AppSession.getInstance().getApiKey().getKey();
        send("action_deactivate_current_mobile_device", new Bundle());
        assertFalse(server.isDeviceActive(key));
        send("action_activate_current_mobile_device", new Bundle());
        assertTrue(server.isDeviceActive(key));
    }

    @Test
    public void fullSyncUploadsAndReloadDownloadsWithReferences() {
        loginNewTrialAccount("bob@example.com");
        // A group and a host that refers to it by local id, both unsynced.
        long groupId = store.getGroupDBAdapter().add(new GroupDBModel("prod"));
        store.getHostDBAdapter().add(new HostDBModel("web", "web.example.com", groupId, null, null));

        // Within five seconds of the last sync nothing is uploaded and nothing answers.
        helper().startFullSync();
        SyncServiceRunner.runStartedIntents();
        assertEquals(-1, code("action_full_sync"));

        lastSyncedSecondsAgo(6);
        helper().startFullSync();
        SyncServiceRunner.runStartedIntents();
        assertEquals(200, code("action_full_sync"));
        // After the upload, no local item is still counted as unsynced.
        assertEquals(0, store.getUnsyncedDataCounter().calcUnsyncedDataCount());

        send("action_reload_all_data", new Bundle());
        // After the reload there is still exactly one host, and its group id resolves to the prod
        // group in the local table.
        List<HostDBModel> hosts = store.getHostDBAdapter().getAllItems();
        assertEquals(1, hosts.size());
        assertEquals("prod", store.getGroupDBAdapter().getItemByLocalId(hosts.get(0).getGroupId()).getTitle());
    }

    @Test
    public void historyLoadsEveryPage() {
        loginNewTrialAccount("cy@example.com");
        // 45 connection history rows, hosts h0 to h44, each parsed from JSON into the history API
        // model.
        for (int i = 0; i < 45; i++) {
            store.getLastConnectionDbAdapter().add(new LastConnectionDbModel(new Gson().fromJson(
                    "{\"command\":\"ssh\",\"host\":\"h" + i + "\",\"port\":22}", HistoryApiModel.class)));
        }
        // Past the five-second guard, so the sync runs and uploads the history.
        lastSyncedSecondsAgo(6);
        helper().startFullSync();
        SyncServiceRunner.runStartedIntents();

        int before = codes.size();
        send("action_retrieve_all_history", new Bundle());
        assertEquals(before + 1, codes.size()); // one reply, from the last page
        assertEquals(200, code("action_retrieve_all_history"));
        // The count matches what was uploaded, so the pages were joined without duplicates or
        // gaps.
        assertEquals(45, store.getLastConnectionDbAdapter().getAllItems().size());
    }

    @Test
    public void rejectedUploadShowsMergeIssueAndOkDeletesAndSyncs() {
        loginNewTrialAccount("dee@example.com");
        HostDBModel gone = new HostDBModel("old", "old.example.com", null, null, null);
        // A server id that the local server never issued, so the bulk upload refuses this host.
        gone.setIdOnServer(9999L);
        long localId = store.getHostDBAdapter().add(gone);
        Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        lastSyncedSecondsAgo(6);
        helper().startFullSync();
        SyncServiceRunner.runStartedIntents();

        // The 400 reply carries the refused item, and the dialog names it by the host's label.
        assertEquals(400, code("action_full_sync"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("old"));
        // OK deletes the refused host locally and queues a new full sync.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(store.getHostDBAdapter().getItemByLocalId(localId));
        assertEquals("action_full_sync", shadowOf(app).getNextStartedService().getAction());
    }

    private BulkBadRequest rejected(String objectType, long localId) {
        // Bad-request JSON that names the object type, local id and error text.
        return new Gson().fromJson("{\"object_type\":\"" + objectType + "\",\"local_id\":" + localId
                + ",\"error_message\":\"refused\"}", BulkBadRequest.class);
    }

    @Test
    public void mergeIssueForUnknownTypeOrMissingGroupDeletesNothing() {
        long hostId = store.getHostDBAdapter().add(new HostDBModel("web", "web.example.com", null, null, null));
        MergeIssueDialog mergeIssueDialog = new MergeIssueDialog(
                Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get());
        // Cancel on a host refusal and OK on an unknown object type both leave the host in place.
        mergeIssueDialog.show(rejected("host_set", hostId), helper());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        mergeIssueDialog.show(rejected("vault_set", hostId), helper());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(store.getHostDBAdapter().getItemByLocalId(hostId));

        // A group deleted since the upload is still described, and OK syncs again.
        mergeIssueDialog.show(rejected("group_set", 4242L), helper());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("action_full_sync", shadowOf(app).getNextStartedService().getAction());
    }

    private boolean syncing() {
        // Defaults to false, so a missing flag also counts as not syncing.
        return prefs().getBoolean("sync_in_progress", false);
    }

    @Test
    public void syncFlagIsClearedHoweverAnActionEnds() {
        // Sent before any login: whatever the outcome, the flag must end up cleared.
        send("action_first_sync", new Bundle());
        assertFalse(syncing());
        loginNewTrialAccount("ida@example.com");
        send("action_deactivate_current_mobile_device", new Bundle());
        assertFalse(syncing());
        send("action_activate_current_mobile_device_only", new Bundle());
        assertFalse(syncing());
        prefs().edit().remove("Last Synced Time for bulk").commit();
        send("action_get_bulk_with_last_synced", new Bundle());
        assertFalse(syncing());

        // A request that gets no answer is still answered, and the flag cleared.
        lastSyncedSecondsAgo(6);
        server.stop();
        send("action_full_sync", new Bundle());
        assertFalse(syncing());
        // Code 0 marks a reply to a request that got no HTTP answer.
        assertEquals(0, code("action_full_sync"));
    }

    @Subscribe
    public void onLogout(ResetHeaderAfterLogoutEvent event) {
        logoutEvents++;
    }

    @Test
    public void logoutThreeWays() {
        EventBus.getInstance().register(this);
        loginNewTrialAccount("eve@example.com");
        store.getGroupDBAdapter().add(new GroupDBModel("prod"));
        prefs().edit().putString("TEAM_INFO_NAME", "Ops").commit();
        // An open session, checked after logout to see that it no longer takes input.
        TerminalSession session = SessionManager.getInstance().openSession();
        SshNavigationDrawerActivity activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();

        // The menu logout is expected to wipe the session key, local data, last-synced time and
        // team info, and to open the login view.
        shadowOf(activity).clickMenuItem(R.id.logout_menu_item);
        session.write("ls");
        // A write after logout gets nothing back, so the session was closed.
        assertEquals("", session.getReceived());
        assertFalse(AppSession.getInstance().isLoggedIn());
        assertNull(AppSession.getInstance().getApiKey());
        assertTrue(store.getGroupDBAdapter().getAllItems().isEmpty());
        assertNull(prefs().getString("Last Synced Time for bulk", null));
        assertNull(prefs().getString("TEAM_INFO_NAME", null));
        assertEquals("VIEW_LOGIN_FRAGMENT", shadowOf(activity).getNextStartedActivity().getAction());
        // The launcher fetched the profile of the stored login before the logout.
        assertEquals("action_get_user_profile", shadowOf(app).getNextStartedService().getAction());
        assertEquals("action_logout", shadowOf(app).getNextStartedService().getAction());

        // logout keeps team info and sends the global refresh; without navigation neither.
        prefs().edit().putString("TEAM_INFO_NAME", "Ops").commit();
        shadowOf(app).clearBroadcastIntents();
        LogoutHelper.logout(app);
        assertEquals("Ops", prefs().getString("TEAM_INFO_NAME", null));
        assertEquals("action_send_connections", shadowOf(app).getBroadcastIntents().get(0).getAction());
        shadowOf(app).clearBroadcastIntents();
        LogoutHelper.logoutWithoutNavigation(app);
        assertNull(prefs().getString("TEAM_INFO_NAME", null));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // One event each from the menu, logout and logoutWithoutNavigation.
        assertEquals(3, logoutEvents);
        EventBus.getInstance().unregister(this);
    }

    @Test
    public void unauthorizedRequestDropsAllButRelogin() {
        loginNewTrialAccount("fay@example.com");
        // Replacing the stored key makes the local server answer 401.
        prefs().edit().putString("SA_KEY", "revoked").commit();
        lastSyncedSecondsAgo(6);
        helper().startFullSync();
        SyncServiceRunner.runStartedIntents();
        assertEquals(401, code("action_full_sync"));

        int before = codes.size();
        checkUsername("fay@example.com");
        // While unauthorized, the service drops this request without any reply.
        assertEquals(before, codes.size());

        Bundle relogin = new Bundle();
        // The relogin credentials go in under UserAuthModel's class name as the key.
        relogin.putParcelable(UserAuthModel.class.getName(), new UserAuthModel("fay@example.com", PasswordHasher.hash("secret")));
        send("action_relogin", relogin);
        assertEquals(200, code("action_relogin"));
        assertFalse(prefs().getBoolean("unauthorized_request", false));
    }

    @Test
    public void outdatedAppGets490WithMessage() {
        loginNewTrialAccount("gus@example.com");
        // Every app version is below Integer.MAX_VALUE, so each request is refused as outdated.
        server.setMinimalVersion(Integer.MAX_VALUE);
        send("action_get_user_profile", new Bundle());
        assertEquals(490, code("action_get_user_profile"));
        assertTrue(replies.get(last("action_get_user_profile")).getString("bundle_outdated_message").contains("no longer supported"));
        // The default of true makes this pass only when the flag is stored as false, not merely
        // absent.
        assertFalse(prefs().getBoolean("sync_in_progress", true));
    }

    @Test
    public void subscriptionAndTeamValuesRemovedOnFailure() {
        loginNewTrialAccount("hal@example.com");
        // The local server gets a team named Ops, owned by another address, for this user.
        server.setTeam("hal@example.com", "Ops", "boss@example.com");
        send("action_get_team_info", new Bundle());
        assertEquals("Ops", prefs().getString("TEAM_INFO_NAME", null));
        // SA_SERV_TIME is already stored although no subscription request has been sent in this
        // test.
        assertTrue(prefs().contains("SA_SERV_TIME"));

        Bundle revoked = new Bundle();
        // A revoked key in the extras takes the place of the session key in send().
        revoked.putParcelable("bundle_api_key", new ApiKey("hal@example.com", "revoked"));
        send("action_get_team_info", revoked);
        send("action_get_user_subscription_info", revoked);
        assertEquals(401, code("action_get_team_info"));
        assertEquals(401, code("action_get_user_subscription_info"));
        // On 401, both team values and both subscription times are removed rather than left stale.
        assertFalse(prefs().contains("TEAM_INFO_NAME") || prefs().contains("TEAM_INFO_OWNER"));
        assertFalse(prefs().contains("SA_SERV_TIME") || prefs().contains("SA_UPD_AT_TIME"));
    }
}
