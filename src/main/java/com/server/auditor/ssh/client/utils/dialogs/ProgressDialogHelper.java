/*
 * Shows a progress dialog that the user cannot cancel and registers itself with the sync service
 * helper held by AppCacheStore. The dialog closes only through onServiceCallback, so show must run
 * before the service answers. The callback first unregisters this helper and then dismisses the
 * dialog if it is still up.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

/**
 * A progress dialog shown while the sync service works on a request; it closes itself when the
 * service answers.
 */
public class ProgressDialogHelper implements SyncCallbackResultReceiver {

    private final String message;
    /**
     * Null until show runs, which is why isShowing checks for null first.
     */
    private ProgressDialog dialog;

    public ProgressDialogHelper(String message) {
        this.message = message;
    }

    public void show(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        AppCacheStore.getInstance().getSyncServiceHelper().addListener(this);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // Unregistering first means later answers from the service no longer reach this helper.
        // The dismiss is skipped when the dialog was never shown or is already gone.
        AppCacheStore.getInstance().getSyncServiceHelper().removeListener(this);
        if (isShowing()) {
            dialog.dismiss();
        }
    }
}
