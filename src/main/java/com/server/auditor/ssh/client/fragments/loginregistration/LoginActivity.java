/*
 * submit checks the two fields, shows progress, starts listening to SyncServiceHelper, and then
 * starts a registration (regular or trial) or a login. Answers come back to onServiceCallback,
 * keyed by the "bundle_action" string. A successful registration chains into a login with the same
 * email and password. A successful trial registration finishes with the credentials. A successful
 * login generates keys and finishes once they are ready. A failed answer for any of these three
 * actions shows an error. The listener is removed on finishing and again in onDestroy.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.crypto.PasswordHasher;
import com.server.auditor.ssh.client.notifications.PushTokenHolder;
import com.server.auditor.ssh.client.notifications.PushTokenProvider;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;

import java.util.Map;

/**
 * Email and password screen. By the intent action it logs in (the default), registers and then
 * logs in ("sa_action_registration"), or registers for a trial ("sa_action_registration_for_trial").
 * It ends with RESULT_OK once logged in, and with RESULT_TRIAL_REGISTERED carrying the name and
 * password after a trial registration, for TrialLoginActivity to log in with.
 */
public class LoginActivity extends SshBaseFragmentActivity implements SyncCallbackResultReceiver {

    private static final String ACTION_REGISTRATION = "sa_action_registration";
    private static final String ACTION_REGISTRATION_FOR_TRIAL = "sa_action_registration_for_trial";
    /**
     * Chosen apart from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a trial
     * registration from a login.
     */
    private static final int RESULT_TRIAL_REGISTERED = 2;

    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView errorView;
    private ProgressDialogHelper progressDialog;

    /**
     * Kept from submit, because the callbacks reuse them: the chained login, the trial result and
     * key generation.
     */
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailEdit = findViewById(R.id.login_email);
        passwordEdit = findViewById(R.id.login_password);
        errorView = findViewById(R.id.login_error);
        Button submit = findViewById(R.id.login_submit);
        // Both registration actions label the button as register; any other action, including
        // none, labels it as login.
        submit.setText(isRegistration() ? R.string.login_button_register : R.string.login_button_login);
        submit.setOnClickListener(v -> submit());

        progressDialog = new ProgressDialogHelper(getString(R.string.progressdialog_login));
    }

    @Override
    protected void onDestroy() {
        // Once the screen is destroyed, later service answers no longer reach it.
        getSyncServiceHelper().removeListener(this);
        super.onDestroy();
    }

    private SyncServiceHelper getSyncServiceHelper() {
        return AppCacheStore.getInstance().getSyncServiceHelper();
    }

    private boolean isRegistration() {
        // True for either registration action; a null or any other action means login.
        return ACTION_REGISTRATION.equals(getIntent().getAction())
                || ACTION_REGISTRATION_FOR_TRIAL.equals(getIntent().getAction());
    }

    private void submit() {
        // The email is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        email = emailEdit.getText().toString().trim();
        password = passwordEdit.getText().toString();
        // Clears the previous attempt's server error before the new one.
        errorView.setText(null);
        // An empty field is refused here: nothing is sent, and the field shows why.
        if (email.isEmpty() || password.isEmpty()) {
            (email.isEmpty() ? emailEdit : passwordEdit).setError(getString(R.string.required_field));
            return;
        }
        progressDialog.show(this);
        // Added after the dialog, so the dialog has closed when this screen hears the answer.
        getSyncServiceHelper().addListener(this);
        if (isRegistration()) {
            // The server keeps the hashed password, as logins send only the hash.
            String hash = PasswordHasher.hash(password);
            // The same hash is passed in both password positions of the User.
            User user = new User(email, hash, hash);
            if (ACTION_REGISTRATION_FOR_TRIAL.equals(getIntent().getAction())) {
                getSyncServiceHelper().startTrialRegistration(user);
            } else {
                getSyncServiceHelper().startRegistration(user);
            }
        } else {
            login();
        }
    }

    private void login() {
        // A login sends only the hash of the kept password, whether it follows submit or a
        // registration.
        UserAuthModel userAuthModel = new UserAuthModel(email, PasswordHasher.hash(password));
        PushTokenHolder pushTokenHolder = PushTokenProvider.getHolder(this);
        // The token is read while the holder is held; the holder is released only after the login
        // request has started.
        userAuthModel.setPushToken(pushTokenHolder.getPushToken());
        getSyncServiceHelper().startExperimentalLogin(userAuthModel);
        pushTokenHolder.release(this);
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // Answers without a bundle or without an action are ignored.
        String action = resultData == null ? null : resultData.getString("bundle_action");
        if (action == null) {
            return;
        }
        // Only 200 and 201 count as success; any other code, such as 400, reaches showError
        // through the break.
        boolean success = resultCode == 200 || resultCode == 201;
        switch (action) {
            case "action_registration":
                if (success) {
                    // The chained login is a second request, so the progress dialog is shown again
                    // for it.
                    progressDialog.show(this);
                    login();
                    return;
                }
                break;
            case "action_registration_for_trial":
                if (success) {
                    // The trial result carries the plain password, not its hash, for
                    // TrialLoginActivity to log in with.
                    finishWithResult(RESULT_TRIAL_REGISTERED, new Intent()
                            .putExtra(TrialLoginActivity.EXTRA_NAME, email)
                            .putExtra(TrialLoginActivity.EXTRA_PASSWORD, password));
                    return;
                }
                break;
            case "action_login":
                if (success) {
                    // The login answer, email and password go to key generation; the screen
                    // finishes with RESULT_OK only in its completion callback.
                    getSyncServiceHelper().generateKeys(
                            () -> finishWithResult(RESULT_OK, null), resultData, email, password);
                    return;
                }
                break;
            default:
                // Answers for other actions belong to other requests, so they neither finish the
                // screen nor show an error.
                return;
        }
        showError(resultCode, resultData);
    }

    private void finishWithResult(int resultCode, Intent data) {
        // Stops listening at once: the next screen's answers are not for this one.
        getSyncServiceHelper().removeListener(this);
        setResult(resultCode, data);
        finish();
    }

    private void showError(int resultCode, Bundle resultData) {
        // The text shown is, in order of choice: the server's message, then the first text in the
        // error body, then the generic login_error text formatted with the code, for example 500.
        String message = resultData.getString("bundle_result_message");
        if (message == null) {
            message = firstMessage(resultData.getString("bundle_error_body"));
        }
        errorView.setText(message != null ? message : getString(R.string.login_error, resultCode));
    }

    /**
     * The first text of a server error body such as {"detail": "..."} or {"field": ["..."]}.
     */
    private static String firstMessage(String errorBody) {
        try {
            // For {"code": 3, "detail": "bad"}, the number is skipped and "bad" is returned. For
            // {"password": ["too short", "weak"]}, the first array element, "too short", is
            // returned. An empty array, or a body that is not a JSON object, gives null.
            JsonElement body = new JsonParser().parse(errorBody);
            for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonArray() && value.getAsJsonArray().size() > 0) {
                    value = value.getAsJsonArray().get(0);
                }
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    return value.getAsString();
                }
            }
        } catch (RuntimeException e) {
            // not a JSON object: no message to show
        }
        return null;
    }
}
