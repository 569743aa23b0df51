/*
 * Wraps a billing client for one Activity to load product details, run purchase flows and consume
 * or acknowledge purchases, mirroring purchases and order statuses into the SkuInventory
 * singleton. Each request goes through whenReady, which runs its callback at once when the client
 * is connected and otherwise hands it to ConnectAsyncTask. A purchase needs product details loaded
 * first by queryInventoryDetails, which sets isSkuDetailCached. purchaseSku then stores the
 * listener and procSku and raises inPurchasingAction, so the next update reaching
 * purchasesUpdatedListener is answered to that listener. Updates outside a flow acknowledge
 * non-consumables and mark consumable orders, and dispose ends the connection.
 */
package com.brineria.android.billinghelper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class IapCheckout {
    /**
     * Static, so one lock is shared by every instance; queryInventoryDetails and purchaseSku hold
     * it only while handing their work to whenReady.
     */
    private static final Object mLock = new Object();
    /**
     * Starts false and is set true only after a successful product details query; the cached path
     * in queryInventoryDetails and the purchase check in purchaseSkuAsync both depend on it.
     */
    private boolean isSkuDetailCached = false;
    private Activity m_Activity;
    private BillingClient billingClient;
    /**
     * Listener for the purchase in flight, stored by purchaseSkuAsync, set to null on several
     * early exits there, and read by purchasesUpdatedListener when the flow result comes back.
     */
    private PurchaseRequestListener m_PurchaseRequestListener;
    /**
     * True from just before launchBillingFlow until the next update is handled or the launch
     * fails; it decides whether an update answers purchaseSku or is a background update.
     */
    private boolean inPurchasingAction = false;
    /**
     * Product id of the purchase in flight, set just before the billing flow launches and compared
     * with the first product of each returned purchase.
     */
    private String procSku;

    /**
     * Registered on the client in the constructor; after handling a flow result it clears
     * inPurchasingAction, so each launched flow is answered by exactly one update.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> inAppPurchases) {
            // Any OK update with a list first refreshes the inventory with all its purchases,
            // before either branch below decides how to answer.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && inAppPurchases != null) {
                for (Purchase purchase : inAppPurchases) {
                    SkuInventory.getInstance().update(purchase);
                }
            }

            // result of a purchase started by purchaseSkuAsync
            if (inPurchasingAction) {
                // see if purchase succeeded
                if (inAppPurchases != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // token stays empty unless a purchase whose first product equals procSku is
                    // PURCHASED; if several match, the last one wins, and every purchase in the
                    // list is refreshed in the inventory either way.
                    Log.w("IapCheckout", "purchases ok...");
                    String token = "";
                    for (Purchase p : inAppPurchases) {
                        // Only the first product of a purchase is compared, so a purchase holding
                        // several products matches only by its first id.
                        if (procSku.equals(p.getProducts().get(0)) &&
                                p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            boolean isAcknowledge = p.isAcknowledged();
                            token = p.getPurchaseToken();
                        }

                        //sync update cache and data orders.
                        SkuInventory.getInstance().update(p);
                    }

                    if (m_PurchaseRequestListener != null) {
                        // An OK result with no matching PURCHASED purchase, such as one that is
                        // still PENDING, is reported as ERROR with an empty token instead of OK.
                        if (TextUtils.isEmpty(token))
                            m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ERROR, procSku, "");
                        else
                            m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, token);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    if (m_PurchaseRequestListener != null)
                        m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                    if (m_PurchaseRequestListener != null)
                        m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // With a list, every purchase is refreshed and its order set to code 3 with
                    // its purchase time, and the listener gets the last token in the list, which
                    // need not belong to procSku.
                    Log.w("IapCheckout", "purchases updating... last purchase not finished, refresh missing order");
                    if (inAppPurchases != null) {
                        String token = "";
                        for (Purchase purchase : inAppPurchases) {
                            token = purchase.getPurchaseToken();
                            SkuInventory.getInstance().update(purchase);
                            SkuInventory.getInstance().updateOrderToken(token,
                                    3,
                                    purchase.getPurchaseTime());
                        }

                        if (m_PurchaseRequestListener != null)
                            m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, token);
                    } else {
                        // Without a list, falls back to the stored purchase for procSku; only an
                        // acknowledged one gives a token with ITEM_ALREADY_OWNED, otherwise the
                        // listener gets ERROR and an empty token.
                        Purchase purchase = SkuInventory.getInstance().findPurchaseDetailWithSkuFirstOrDefault(procSku);
                        if (purchase != null && purchase.isAcknowledged()) {
                            String token = purchase.getPurchaseToken();
                            if (m_PurchaseRequestListener != null)
                                m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, token);
                        } else {
                            if (m_PurchaseRequestListener != null)
                                m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ERROR, procSku, "");
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED &&
                        inAppPurchases != null) {
                    // Orders for all listed tokens are set to code 4 and the listener gets
                    // ITEM_NOT_OWNED with an empty token; with a null list this code falls through
                    // to the last branch instead.
                    Log.d("IapCheckout", "purchases updating... last purchase not finished, refresh missing order");
                    for (Purchase purchase : inAppPurchases) {
                        String token = purchase.getPurchaseToken();
                        SkuInventory.getInstance().updateOrderToken(token,
                                4,
                                purchase.getPurchaseTime());
                    }

                    if (m_PurchaseRequestListener != null)
                        m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                } else {
                    // Catches every other outcome, including OK or ITEM_NOT_OWNED with a null
                    // list; for example OK with null is passed on as OK with an empty token.
                    Log.d("IapCheckout", "purchases updating...exec purchasing actions got an error, code" + billingResult.getResponseCode());
                    if (m_PurchaseRequestListener != null)
                        m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                }


                // the purchasing action is finished
                inPurchasingAction = false;
            } else if (inAppPurchases != null) {
                // Update outside a purchase flow; a null list skips everything here, and only the
                // three codes below are acted on.
                Log.d("IapCheckout", "purchases updating...normal updates");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    for (Purchase p : inAppPurchases) {
                        //sync update cache and data orders.
                        SkuInventory.getInstance().update(p);

                        // Pending or unspecified purchases are only stored in the inventory and
                        // are neither acknowledged nor marked.
                        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }

                        // The first product decides the kind, looked up in SkuInventory, so
                        // products never registered there are judged by whatever isConsumable
                        // returns for unknown ids.
                        boolean isConsumable = SkuInventory.getInstance().isConsumable(p.getProducts().get(0));
                        // Acknowledging goes through finishPurchase, which looks the purchase up
                        // again in SkuInventory by its token after the update just above.
                        if (isConsumable == false) {
                            // non consumables are only acknowledged here
                            finishPurchase(p.getPurchaseToken(), false);
                        } else {
                            // Consumables are not consumed here; their order is only set to code
                            // 2, and consumption happens only when finishPurchase is called with
                            // isConsumable true.
                            SkuInventory.getInstance()
                                    .updateOrderToken(p.getPurchaseToken(),
                                            2,
                                            p.getPurchaseTime());
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED &&
                        inAppPurchases != null) {
                    // An already-owned result outside a flow only sets the listed orders to code
                    // 2, without refreshing the purchases themselves.
                    Log.d("IapCheckout", "purchases updating... last purchase not finished, refresh missing order");
                    for (Purchase purchase : inAppPurchases) {
                        String token = purchase.getPurchaseToken();
                        SkuInventory.getInstance().updateOrderToken(token,
                                2,
                                purchase.getPurchaseTime());
                    }

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED &&
                        inAppPurchases != null) {
                    // Same code 4 marking as in the flow branch, but with no listener to answer.
                    Log.d("IapCheckout", "purchases updating... last purchase not finished, refresh missing order");
                    for (Purchase purchase : inAppPurchases) {
                        String token = purchase.getPurchaseToken();
                        SkuInventory.getInstance().updateOrderToken(token,
                                4,
                                purchase.getPurchaseTime());
                    }
                }


            }
        }
    };

    private Activity getActivity() {
        return m_Activity;
    }

    /**
     * SkuInventory is initialised before the client is built so the update listener can write into
     * it; pending purchases are enabled for one-time products so PENDING purchases reach the
     * listener. The client is not connected here; the first whenReady call triggers the
     * connection.
     */
    public IapCheckout(Activity activity) {
        SkuInventory.getInstance().initiaize(activity);

        m_Activity = activity;
        PendingPurchasesParams.Builder pparams = PendingPurchasesParams.newBuilder();
        pparams.enableOneTimeProducts();
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(pparams.build())
                .build();
    }

    /**
     * Ends the connection but keeps the client object, so a later request finds it not ready and
     * goes through ConnectAsyncTask again.
     */
    public void dispose() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Synchronized on this instance; when connected the handler runs on the calling thread with
     * OK. showInAppMessaging, requestSkuSubscriptions, requestOwnedOrders, requestMissingOrders
     * and finishPurchase ignore the code they get, while queryInventoryDetails, queryPurchases and
     * purchaseSku check it.
     */
    private synchronized void whenReady(IConnectListener onReadyHandler) {
        if (billingClient.isReady()) {
            if (onReadyHandler != null)
                onReadyHandler.onResponse(BillingClient.BillingResponseCode.OK);
        } else {
            ConnectAsyncTask.With(billingClient).whenReady(onReadyHandler);
        }
    }

    /**
     * Reads only the local inventory and makes no billing query, so the result reflects the last
     * update or queryPurchases refresh.
     */
    public Purchase getPurchaseDetail(String sku) {
        return SkuInventory.getInstance().findPurchaseDetail(sku);
    }



    /**
     * Asks the client to show transactional messages over the Activity; only a
     * SUBSCRIPTION_STATUS_UPDATED result triggers queryPurchases, and NO_ACTION_NEEDED or any
     * other result does nothing.
     */
    public void showInAppMessaging() {

        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {
                InAppMessageParams params =
                        InAppMessageParams.newBuilder()
                                .addInAppMessageCategoryToShow(
                                        InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                                .build();

                billingClient.showInAppMessages(
                        getActivity(),
                        params,
                        new InAppMessageResponseListener() {
                            @Override
                            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                                if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {

                                } else if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                                    queryPurchases();
                                }
                            }
                        });
            }
        });
    }


    /**
     * Returns cached details only when isSkuDetailCached is true and SkuInventory holds a
     * non-empty list; on that path skuProducts is ignored, so a second call with other products
     * still gets the earlier details.
     */
    public void queryInventoryDetails(List<SkuProduct> skuProducts, InventoryListener inventoryListener) {
        // use the cached product details if they were loaded before

        List<ProductDetails> cachedProducts = SkuInventory.getInstance().getAllDetails();
        if (cachedProducts != null && cachedProducts.isEmpty() == false &&
                isSkuDetailCached) {
            if (inventoryListener != null)
                inventoryListener.onLoaded(cachedProducts);
        } else {
            synchronized (mLock) {
                whenReady(new IConnectListener() {
                    @Override
                    public void onResponse(int responseCode) {
                        // On a failed connection only a log line is written and inventoryListener
                        // is never called.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            queryInAppsDetails(skuProducts, inventoryListener);

                        } else {
                            Log.e("IapCheckout", handleError(responseCode));
                        }
                    }
                });

            }
        }
    }


    /**
     * Builds the query from skuProducts, skipping null entries and empty ids; each kept product is
     * typed SUBS or INAPP by IsSubscription and registered in SkuInventory before the query runs.
     * For [A as in-app, null, B with an empty id] only A is queried.
     */
    private void queryInAppsDetails(List<SkuProduct> skuProducts, InventoryListener inventoryListener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        for (SkuProduct skuProduct : skuProducts) {
            if (skuProduct != null &&
                    TextUtils.isEmpty(skuProduct.getSku()) == false) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuProduct.getSku())
                        .setProductType(skuProduct.IsSubscription() ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
                        .build()
                );

                SkuInventory.getInstance().updateSkuProduct(skuProduct);
            }
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                // Details are stored before queryPurchases starts; that refresh runs
                // asynchronously, so purchase data may still be arriving when onLoaded is called.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                    syncInventory(productDetailsList);

                    // get updated content status
                    queryPurchases();

                    // sku cached loaded
                    isSkuDetailCached = true;

                    // updated views
                    if (inventoryListener != null)
                        inventoryListener.onLoaded(productDetailsList);

                } else {
                    // On failure isSkuDetailCached stays as it was and inventoryListener is not
                    // called, so callers get no error callback.
                    Log.e("IapCheckout", handleError(billingResult.getResponseCode()));
                }
            }

            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetailsList) {

            }
        });

    }

    /**
     * Refreshes in-app and subscription purchases without reporting back.
     */
    public void queryPurchases() {
        queryPurchases(null);
    }

    /**
     * Starts two independent queries, in-app and subscriptions, and calls connectListener with OK
     * right after starting them, before either result arrives. A failed connection passes its code
     * on and starts no query. Only exceptions thrown while starting are caught here, not those
     * inside the async callbacks.
     */
    public void queryPurchases(IConnectListener connectListener) {
        try {
            whenReady(new IConnectListener() {
                @Override
                public void onResponse(int responseCode) {
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        if (connectListener != null)
                            connectListener.onResponse(responseCode);
                        return;
                    }

                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

                    billingClient.queryPurchasesAsync(params,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecordList) {
                                    // Each returned in-app purchase refreshes the inventory; a
                                    // failed result or null list is dropped silently.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && purchaseHistoryRecordList != null) {

                                        for (Purchase p : purchaseHistoryRecordList) {
                                            GLog.Log("queryPurchases: refresh " + p.toString());

                                            SkuInventory.getInstance().update(p);
                                        }
                                    }
                                }
                            }
                    );

                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                    // On OK, updateSubscriptions is called even when the list is
                                    // null or empty, after any listed purchases have been
                                    // refreshed individually.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                        if (list != null && list.isEmpty() == false) {
                                            for (Purchase p : list) {
                                                GLog.Log("queryPurchases: refresh subscription " + p.toString());

                                                SkuInventory.getInstance().update(p);
                                            }
                                        }

                                        SkuInventory.getInstance().updateSubscriptions(list);
                                    }
                                }
                            });


                    if (connectListener != null)
                        connectListener.onResponse(responseCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the queried product details in SkuInventory, which purchaseSkuAsync later reads
     * through getSkuDetail.
     */
    private void syncInventory(List<ProductDetails> productDetailsList) {
        SkuInventory.getInstance().update(productDetailsList);
    }

    /**
     * Entry point for buying one product; if the connection fails, the listener gets that code,
     * the sku and an empty token, and inPurchasingAction is cleared.
     */
    public void purchaseSku(String sku, PurchaseRequestListener purchaseRequestListener) {
        synchronized (mLock) {

            whenReady(new IConnectListener() {
                @Override
                public void onResponse(int responseCode) {
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        purchaseSkuAsync(sku, purchaseRequestListener);

                    } else {
                        inPurchasingAction = false;
                        if (purchaseRequestListener != null)
                            purchaseRequestListener.onResponse(responseCode, sku, "");

                    }
                }
            });
        }
    }

    /**
     * Runs a chain of checks before opening the purchase UI: feature support, loaded details, a
     * known product, ownership of a non-consumable, then unfinished orders. Each early exit
     * answers the listener directly, so purchasesUpdatedListener only answers a flow this method
     * actually launched.
     */
    private void purchaseSkuAsync(String sku, PurchaseRequestListener purchaseRequestListener) {

        // check if billing system support the feature
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        // The early exit happens only with a non-null listener; with a null listener the
        // unsupported case falls through to the checks below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            if (purchaseRequestListener != null) {
                Log.e("IapCheckout", "FEATURE_NOT_SUPPORTED");
                purchaseRequestListener.onResponse(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, sku, "");
                m_PurchaseRequestListener = null;

                // Posted through runOnUiThread so the toast is created on the main thread,
                // whichever thread this method runs on.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getActivity(),
                                "Your Android device might have an older version of the Google Play Store app that doesn't support certain products types,", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                return;
            }
        }

        inPurchasingAction = false;

        // Details must have been loaded by queryInventoryDetails; otherwise the answer is
        // ITEM_UNAVAILABLE. With a null listener this check is skipped and null is stored as the
        // listener.
        if (isSkuDetailCached == false &&
                purchaseRequestListener != null) {
            Log.e("IapCheckout", "sku details not cached");
            purchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku, "");
            m_PurchaseRequestListener = null;
            return;
        } else {
            m_PurchaseRequestListener = purchaseRequestListener;
        }


        // A product missing from the loaded details is answered with ITEM_UNAVAILABLE and the
        // stored listener is cleared.
        final ProductDetails detail = SkuInventory.getInstance().getSkuDetail(sku);
        if (detail == null) {
            if (m_PurchaseRequestListener != null) {
                m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku, "");
            }
            m_PurchaseRequestListener = null;
            return;
        }

        // Consumables and subscriptions skip the ownership check and go straight to the
        // unfinished-order check below.
        if (SkuInventory.getInstance().isConsumable(sku) ||
                SkuInventory.getInstance().isSubscription(sku)) {
            // check if there is a missing order which should be consumed
        } else {
            // a non-consumable that is already acknowledged is owned
            Purchase purchase = SkuInventory.getInstance().findPurchaseDetailWithSkuFirstOrDefault(sku);
            // An acknowledged non-consumable is answered ITEM_ALREADY_OWNED with its stored token;
            // no flow is launched, inPurchasingAction stays false and the listener stays stored.
            if (purchase != null &&
                    purchase.isAcknowledged()) {
                Log.w("IapCheckout", "already owned: sku=" + sku);
                String token = purchase.getPurchaseToken();
                if (m_PurchaseRequestListener != null) {
                    m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, sku, token);
                }

                return;
            }
        }

        // An unfinished order is handed back instead of buying again. With tokens [t1, t2], where
        // t1 is pending and t2 is PURCHASED, the listener gets OK with t2 and no billing UI opens;
        // the token is not checked against sku.
        requestMissingOrders(new MissingOrdersRequestListener() {
            @Override
            public void onResponse(String[] tokens) {
                Log.d("IapCheckout", "check whether miss orders last time:" + Utility.JsonSerialize(tokens, false));

                boolean containTokens = false;
                String token = "";
                // tokens must not be null here, since iterating a null array throws.
                for (String exitedToken : tokens) {
                    token = exitedToken;
                    Purchase purchase = SkuInventory.getInstance().findPurchaseDetail(exitedToken);
                    if (purchase != null &&
                            purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        containTokens = true;
                        break;
                    }
                }

                if (containTokens) {
                    Log.w("IapCheckout", "find order missing:" + token + "; sku=" + sku);
                    if (m_PurchaseRequestListener != null) {
                        m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.OK, sku, token);
                    }

                } else {

                    Log.d("IapCheckout", "start purchasing with sku:" + sku);
                    List<BillingFlowParams.ProductDetailsParams>
                            productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(detail)
                                    .build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // procSku and the flag are set before launchBillingFlow, so an update arriving
                    // while the launch is still in progress is already treated as this flow's
                    // result.
                    procSku = sku;// keep the sku incoming
                    inPurchasingAction = true;


                    // Launch the billing flow
                    BillingResult result = billingClient.launchBillingFlow(getActivity(), billingFlowParams);
                    // OK only means the UI was started; the outcome arrives later through
                    // purchasesUpdatedListener. A failed launch is answered here and clears the
                    // flag, so no update is expected.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d("IapCheckout", "launching billing flow");
                    } else {
                        Log.e("IapCheckout", "launchBillingFlow fail:" + handleError(result.getResponseCode()));


                        if (m_PurchaseRequestListener != null)
                            m_PurchaseRequestListener.onResponse(result.getResponseCode(), sku, "");

                        inPurchasingAction = false;
                    }


                }

            }
        });

    }

    /**
     * Reads only the subscription details SkuInventory already holds; no billing query is made and
     * the connection result is ignored.
     */
    public void requestSkuSubscriptions(SubscriptionRequestListener subscriptionRequestListener) {
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {
                List<SkuSubscriptionBean> subscriptions = SkuInventory.getInstance().findSkuSubscriptionDetails();


                if (subscriptionRequestListener != null) {
                    subscriptionRequestListener.onResponse(subscriptions);
                }
            }
        });
    }


    /**
     * queryPurchases only starts asynchronous queries, so findOwnedOrders is read at once and
     * reflects the inventory as it was before that refresh finishes.
     */
    public void requestOwnedOrders(OwnedOrdersRequestListener ownedOrdersRequestListener) {
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {

                // refresh the purchases
                queryPurchases();

                if (ownedOrdersRequestListener != null) {
                    ownedOrdersRequestListener.onResponse(SkuInventory.getInstance().findOwnedOrders());
                }
            }
        });
    }


    /**
     * Reads the unfinished-order tokens from SkuInventory once the client is connected, ignoring
     * the connection result; purchaseSkuAsync uses this before every purchase.
     */
    public void requestMissingOrders(MissingOrdersRequestListener missingOrdersRequestListener) {
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {
                if (missingOrdersRequestListener != null) {
                    missingOrdersRequestListener.onResponse(SkuInventory.getInstance().findMissingOrders());
                }
            }
        });
    }



    /**
     * A null or empty token returns at once; otherwise the token is either consumed or
     * acknowledged once connected, with the connection result unchecked. Both paths need the token
     * to be known to SkuInventory.
     */
    public void finishPurchase(String producePurchaseToken, boolean isConsumable) {
        if (TextUtils.isEmpty(producePurchaseToken)) return;

        Log.d("IapCheckout", "finishPurchase");

        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {
                Log.d("IapCheckout", "finishPurchase");
                if (isConsumable)
                    consumePurchaseAsync(producePurchaseToken);
                else
                    acknowledgePurchaseAsync(producePurchaseToken);
            }
        });

    }

    /**
     * A token SkuInventory cannot find is ignored without any callback. The purchase time is read
     * before the async call so the callback can record it: OK sets the order to code 3,
     * ITEM_NOT_OWNED sets code 0, and other results are only logged.
     */
    private void consumePurchaseAsync(String producedPurchaseToken) {
        Log.d("IapCheckout", "consume updating...exec consuming actions");
        final Purchase purchase = SkuInventory.getInstance().findPurchaseDetail(producedPurchaseToken);

        if (purchase != null) {
            final long date = purchase.getPurchaseTime();

            // refresh the order details.
            SkuInventory.getInstance().update(purchase);

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d("IapCheckout", "consume updating...update tokens:" + purchaseToken);
                        SkuInventory.getInstance().updateOrderToken(purchaseToken,
                                3, date);

                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        SkuInventory.getInstance().updateOrderToken(purchaseToken, 0, date);

                    } else {
                        Log.e("IapCheckout", "consume updating...fail");
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * A purchase that is already acknowledged is refreshed but triggers no call and no order
     * change. A successful acknowledgement sets the order to code 3 with the purchase time, and a
     * failure changes nothing.
     */
    private void acknowledgePurchaseAsync(final String producedPurchaseToken) {
        Log.d("IapCheckout", "acknowledge updating...exec acknowledge actions");
        final Purchase purchase = SkuInventory.getInstance().findPurchaseDetail(producedPurchaseToken);
        if (purchase != null) {
            final long date = purchase.getPurchaseTime();

            // refresh the order details.
            SkuInventory.getInstance().update(purchase);
            if (purchase.isAcknowledged() == false) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    SkuInventory.getInstance().updateOrderToken(producedPurchaseToken,
                                            3, date);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Formats a response code for logs as "errCode:<code> , <name>"; codes without a case, such as
     * OK with value 0, give "errCode:0 , unknown error".
     */
    private static String handleError(int errCode) {
        String errMsg = "";
        switch (errCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errMsg = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                errMsg = "ERROR";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errMsg = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errMsg = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                errMsg = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errMsg = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errMsg = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                errMsg = "NETWORK_ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errMsg = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                errMsg = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errMsg = "SERVICE_DISCONNECTED";
                break;
            default:
                errMsg = "unknown error";
        }
        return "errCode:" + errCode + " , " + errMsg;
    }

    /**
     * Called from queryInventoryDetails with either the cached details or the freshly queried
     * list.
     */
    public interface InventoryListener {
        void onLoaded(List<ProductDetails> products);
    }

    /**
     * responseCode is a billing response code; purchaseToken is empty whenever no token is
     * available for the answer.
     */
    public interface PurchaseRequestListener {
        void onResponse(int responseCode, String sku, String purchaseToken);
    }

    /**
     * Receives the unfinished-order tokens from SkuInventory; purchaseSkuAsync checks each one
     * against the stored purchases.
     */
    public interface MissingOrdersRequestListener {
        void onResponse(String[] tokens);
    }

    /**
     * Receives the owned-order tokens from SkuInventory, read before the refresh that
     * requestOwnedOrders starts has finished.
     */
    public interface OwnedOrdersRequestListener {
        void onResponse(String[] tokens);
    }

    /**
     * Receives the subscription details already stored in SkuInventory.
     */
    public interface SubscriptionRequestListener {
        void onResponse(List<SkuSubscriptionBean> datas);
    }
}
