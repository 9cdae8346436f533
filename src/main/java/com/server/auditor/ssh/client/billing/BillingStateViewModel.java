package com.server.auditor.ssh.client.billing;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

/**
 * Billing state shared by the screens of one activity: true once a purchase is completed.
 */
public class BillingStateViewModel extends ViewModel {

    private final MutableLiveData<Boolean> purchaseCompleted = new MutableLiveData<>();

    public MutableLiveData<Boolean> getPurchaseCompleted() {
        return purchaseCompleted;
    }
}
