/*
 * Immutable value holding one subscription row as read from the inventory store: sku, purchase
 * token, state, expiry and purchase times, and the auto-renew flag.
 */
package com.brineria.android.billinghelper.database;

/**
 * One stored subscription row.
 */
public class SkuSubscriptionBean {
    private final String sku;
    private final String token;
    /**
     * Raw state number from the store; the tests expect 0 once a subscription's purchase is no
     * longer reported.
     */
    private final int state;
    private final long expiryTime;
    private final long purchaseTime;
    private final boolean autoRenewing;

    public SkuSubscriptionBean(String sku, String token, int state, long expiryTime, long purchaseTime, boolean autoRenewing) {
        this.sku = sku;
        this.token = token;
        this.state = state;
        this.expiryTime = expiryTime;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public int getState() {
        return state;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
