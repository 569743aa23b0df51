/*
 * Immutable description of one sellable sku, with its consumable and subscription flags fixed in
 * the constructor.
 */
package com.brineria.android.billinghelper;

/**
 * A product the game sells: its sku and whether it is consumed after purchase or is a
 * subscription.
 */
public class SkuProduct {
    private final String sku;
    private final boolean isConsumable;
    private final boolean isSubscription;

    /**
     * The two flags are independent; nothing here stops a product from being marked both
     * consumable and subscription.
     */
    public SkuProduct(String sku, boolean isConsumable, boolean isSubscription) {
        this.sku = sku;
        this.isConsumable = isConsumable;
        this.isSubscription = isSubscription;
    }

    public String getSku() {
        return sku;
    }

    public boolean IsConsumable() {
        return isConsumable;
    }

    public boolean IsSubscription() {
        return isSubscription;
    }
}
