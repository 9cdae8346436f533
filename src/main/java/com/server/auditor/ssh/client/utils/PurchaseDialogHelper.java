package com.server.auditor.ssh.client.utils;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PurchaseDialogHelper {

    private PurchaseDialogHelper() {
    }

    /**
     * Answers through the callback whether a network connection is up.
     */
    public static void checkInternetConnection(Activity activity, Function1<? super Boolean, Unit> callback) {
        callback.invoke(ConnectionUtils.isNetworkAvailable(activity));
    }
}
