package com.server.auditor.ssh.client;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.pincode.PinCodeController;

/**
 * The app's base activity. It hands the device-credential answer to the app lock.
 */
public class SshBaseFragmentActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PinCodeController.REQUEST_CONFIRM_CREDENTIAL) {
            new PinCodeController().onCredentialResult(this, resultCode);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
