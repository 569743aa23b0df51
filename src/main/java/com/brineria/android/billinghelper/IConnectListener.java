/*
 * Callback that receives the billing setup's response code from ConnectAsyncTask.
 */
package com.brineria.android.billinghelper;

public interface IConnectListener {
    void onResponse(int responseCode);
}
