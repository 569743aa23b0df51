/*
 * Keeps an in-memory view of billing product details, recent purchases and per-sku type flags, and
 * mirrors purchase and subscription state into a SQLite store through InventoryDBOperator. Callers
 * take the single instance, call initiaize with an Activity to open the store, then feed it
 * product details and purchases from the billing client. Lookups check the in-memory maps first
 * and fall back to the database. Database writes are serialized on one lock object, while the maps
 * are concurrent, so reads take no lock. Unknown skus default to consumable and to
 * non-subscription.
 */
package com.brineria.android.billinghelper;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SkuInventory {
    private InventoryDBOperator dbOperator;
    /**
     * Guards the methods that write to the database, so purchase, subscription and token-state
     * updates do not interleave; the lookup methods do not take it.
     */
    private final Object mLock = new Object();

    /**
     * Product details keyed by product id, filled only by update(List); its values drive
     * getAllDetails and both subscription passes.
     */
    private Map<String, ProductDetails> detailCaches = new ConcurrentHashMap<>();
    /**
     * Purchases keyed by purchase token; update(Purchase) empties it once it holds more than 32
     * entries.
     */
    private Map<String, Purchase> purchaseCaches = new ConcurrentHashMap<>();
    /**
     * Consumable and subscription flags keyed by sku, set only through updateSkuProduct.
     */
    private Map<String, SkuProduct> skuProductCaches = new ConcurrentHashMap<>();

    private static SkuInventory sInstance;

    private SkuInventory() {
    }

    public static SkuInventory getInstance() {
        if (sInstance == null) {
            synchronized (SkuInventory.class) {
                if (sInstance == null) {
                    sInstance = new SkuInventory();
                }
            }
        }
        return sInstance;
    }

    /**
     * Initialize the SKU Inventory using the Activity.
     *
     * @param activity Activity that we are using.
     */
    public void initiaize(Activity activity) {
        // Must run before update, updateSubscriptions, findMissingOrders and the other
        // database-backed calls, which dereference dbOperator; the operator opens or creates the
        // database file right away.
        this.dbOperator = new InventoryDBOperator(activity);
    }

    public List<ProductDetails> getAllDetails() {
        // Null rather than an empty list signals that initiaize has not run, even if details are
        // already cached.
        if (dbOperator == null) return null;
        List<ProductDetails> list = new ArrayList<>();
        for (ProductDetails detail : detailCaches.values()) {
            if (detail == null) continue;
            list.add(detail);
        }
        return list;
    }

    public void updateSkuProduct(SkuProduct skuProduct) {
        if (skuProduct == null || TextUtils.isEmpty(skuProduct.getSku())) {
            return;
        }
        skuProductCaches.put(skuProduct.getSku(), skuProduct);
    }

    public boolean isConsumable(String productSku) {
        // A sku never registered through updateSkuProduct counts as consumable, so
        // isNonConsumablePurchased returns false for it.
        if (skuProductCaches.containsKey(productSku)) {
            SkuProduct skuProduct = skuProductCaches.get(productSku);
            if (skuProduct == null) return true;
            return skuProduct.IsConsumable();
        }

        return true;
    }

    public boolean isSubscription(String productSku) {
        if (skuProductCaches.containsKey(productSku)) {
            SkuProduct skuProduct = skuProductCaches.get(productSku);
            if (skuProduct == null) return true;
            return skuProduct.IsSubscription();
        }

        // Unregistered skus are treated as one-time products, not subscriptions.
        return false;
    }

    /**
     * True only for a sku registered as non-consumable whose cached or stored purchase is in the
     * PURCHASED state; pending purchases do not count.
     */
    public boolean isNonConsumablePurchased(String sku) {
        if (!isConsumable(sku)) {
            Purchase purchase = findPurchaseDetailWithSkuFirstOrDefault(sku);
            if (purchase != null) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Updates the set of Purchase data.
     */
    public void update(Purchase purchaseDetail) {
        synchronized (mLock) {
            if (purchaseDetail == null) return;

            // Once the map holds more than 32 tokens it is emptied before the new one is added, so
            // older purchases are then found only through the database.
            if (purchaseCaches.size() > 32) {
                purchaseCaches.clear();
            }

            purchaseCaches.put(purchaseDetail.getPurchaseToken(), purchaseDetail);
            // The raw purchase row is written before the state row, so token and sku lookups can
            // later rebuild the Purchase from its JSON and signature.
            dbOperator.updatePurchaseResult(purchaseDetail);
            // Maps billing state to stored order state: purchased and acknowledged gives 3,
            // purchased but not acknowledged gives 1, anything else 0. Because setOrderState never
            // lowers a stored state, a later pending report cannot undo an acknowledgement.
            if (purchaseDetail.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchaseDetail.isAcknowledged())
                dbOperator.setOrderState(purchaseDetail.getPurchaseToken(), InventoryDBOperator.STATE_ACKNOWLEDGED, purchaseDetail.getPurchaseTime());
            else if (purchaseDetail.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchaseDetail.isAcknowledged())
                dbOperator.setOrderState(purchaseDetail.getPurchaseToken(), InventoryDBOperator.STATE_PURCHASED, purchaseDetail.getPurchaseTime());
            else {
                //Unspecified or PENDING
                dbOperator.setOrderState(purchaseDetail.getPurchaseToken(), InventoryDBOperator.STATE_PENDING, purchaseDetail.getPurchaseTime());
            }
        }
    }

    public void updateSubscriptions(List<Purchase> queryPurchases) {
        synchronized (mLock) {
            if (queryPurchases == null) return;

            // Only subscription products already present in detailCaches are considered; a
            // purchase for a sku whose details were never loaded is ignored.
            List<ProductDetails> details = getAllDetails();

            Map<String, Purchase> subscriptionPurchases = new HashMap<>();
            for (Purchase p : queryPurchases) {
                if (p == null) continue;

                for (String sku : p.getProducts()) {
                    // Each product in a multi-product purchase maps to the same Purchase; if two
                    // purchases list the same sku, the later one in the list wins.
                    subscriptionPurchases.put(sku, p);
                }
            }
            for (ProductDetails detail : details) {
                if (detail.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    if (subscriptionPurchases.containsKey(detail.getProductId())) {
                        Purchase p = subscriptionPurchases.get(detail.getProductId());
                        if (p != null) {
                            // Stored state is 1 for an auto-renewing subscription and 2 for one
                            // that will not renew; expiry time is always written as 0.
                            dbOperator.setSubscriptionState(detail.getProductId(), p.getPurchaseToken(),
                                    p.isAutoRenewing() ? 1 : 2,
                                    0, p.getPurchaseTime(), p.isAutoRenewing());
                        }
                    } else {
                        // A subscription product absent from the queried purchases is reset to
                        // token "0", state 0 and zero times, which isSubscriptionActivated reads
                        // as inactive.
                        dbOperator.setSubscriptionState(detail.getProductId(), "0", 0, 0, 0, false);
                    }
                }
            }
        }
    }

    //find unacknowledged orders from the last three days in local database
    public String[] findMissingOrders() {
        // Returns null when the database could not be opened or the query failed; otherwise it
        // returns an array, possibly empty.
        return dbOperator.findMissingOrders();
    }

    //find acknowledged orders in local database
    public String[] findOwnedOrders() {
        return dbOperator.findOwnedOrders();
    }

    public void updateOrderToken(String token, int state, long timestamp) {
        synchronized (mLock) {
            dbOperator.setOrderState(token, state, timestamp);
        }
    }

    /**
     * Checks the cache by token, then the database; null if neither holds it.
     */
    public Purchase findPurchaseDetail(String purchaseToken) {
        if (purchaseCaches.containsKey(purchaseToken)) {
            return purchaseCaches.get(purchaseToken);
        }

        return dbOperator.findPurchaseDetailByToken(purchaseToken);
    }

    public Purchase findPurchaseDetailWithSkuFirstOrDefault(String productSku) {

        Purchase p = null;

        // Scans every cached purchase. The inner break ends only the current purchase's product
        // list, so when several cached purchases include the sku, the one visited last is kept.
        for (Purchase purchase : purchaseCaches.values()) {
            List<String> purchaseProductSkus = purchase.getProducts();
            for (String productId : purchaseProductSkus) {
                if (productId.equals(productSku)) {
                    p = purchase;
                    break;
                }
            }
        }

        if (p == null) {
            //not found in recent cache,find in database
            List<Purchase> details = dbOperator.findPurchaseDetailBySku(productSku);
            if (details != null && details.size() > 0) {
                return details.get(0);
            }
        }

        return p;
    }

    /**
     * Updates the set of ProductDetails data.
     */
    public void update(List<ProductDetails> skuDetailList) {
        synchronized (mLock) {
            // A later entry with the same product id replaces the earlier one; the list itself
            // must not be null.
            for (ProductDetails details : skuDetailList) {
                if (details == null) {
                    continue;
                }

                String productId = details.getProductId();
                detailCaches.put(productId, details);
            }
        }
    }

    public ProductDetails getSkuDetail(String productSku) {
        if (detailCaches.containsKey(productSku)) {
            return detailCaches.get(productSku);
        }
        return null;
    }

    /**
     * Returns the stored row for each loaded subscription product that has one; products never
     * written by updateSubscriptions are skipped.
     */
    public List<SkuSubscriptionBean> findSkuSubscriptionDetails() {
        List<ProductDetails> details = getAllDetails();
        List<SkuSubscriptionBean> subscriptions = new ArrayList<>();
        for (ProductDetails detail : details) {
            if (detail.getProductType().equals(BillingClient.ProductType.SUBS)) {
                SkuSubscriptionBean subscription = dbOperator.findSubscriptionDetailBySku(detail.getProductId());
                if (subscription != null) {
                    subscriptions.add(subscription);
                }
            }
        }

        return subscriptions;
    }
}
