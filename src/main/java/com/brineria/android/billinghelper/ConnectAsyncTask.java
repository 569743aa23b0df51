/*
 * Wraps a billing client so a caller can start its connection and get only the setup's integer
 * response code through IConnectListener. A later disconnect is logged and not passed on.
 */
package com.brineria.android.billinghelper;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Opens the billing connection and reports the setup's response code to the listener.
 */
public class ConnectAsyncTask {
    private final BillingClient billingClient;

    private ConnectAsyncTask(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    /**
     * Creates the wrapper. The client must not be null, since whenReady calls it directly.
     */
    public static ConnectAsyncTask With(BillingClient billingClient) {
        return new ConnectAsyncTask(billingClient);
    }

    public void whenReady(final IConnectListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("IapCheckout", "billing setup finished, code " + billingResult.getResponseCode());
                // A null listener is allowed; the setup result is then only logged.
                if (listener != null)
                    listener.onResponse(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("IapCheckout", "billing service disconnected");
            }
        });
    }
}
