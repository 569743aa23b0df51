/*
 * Robolectric tests of the Play billing helper and its SkuInventory, run with no store present.
 * Purchases answer BILLING_UNAVAILABLE, while the handling of purchase updates, order states and
 * subscriptions is checked against the SQLite file _gpc_inventory.db. Store objects are built from
 * JSON, and private members (the helper's update listener, purchaseSkuAsync, Elysium's helper
 * field) are reached by reflection, so renaming them breaks these tests.
 */
package com.brineria.android.billinghelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;
import com.brineria.gameworks_payment_java.Elysium;
import com.valbevan.app.GameMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IapCheckoutTest {
    /**
     * One day in milliseconds, 86,400,000; the order-state test dates rows two and four days back
     * with it.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Activity activity;

    @Before
    public void setUp() {
        // A fresh plain activity per test serves as the Context for the helper and for the
        // database under its files directory.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A purchase as the store reports it; purchaseState 0 is purchased, 4 pending. */
    private static Purchase purchase(String token, String sku, int purchaseState, boolean acknowledged,
                                     boolean autoRenewing, long time) throws Exception {
        // The order id is built from the token, giving each test purchase a distinct id; quantity
        // is fixed at one.
        JSONObject json = new JSONObject()
                .put("orderId", "GPA." + token)
                .put("packageName", "com.valbevan.app")
                .put("productId", sku)
                .put("purchaseTime", time)
                .put("purchaseState", purchaseState)
                .put("purchaseToken", token)
                .put("acknowledged", acknowledged)
                .put("autoRenewing", autoRenewing)
                .put("quantity", 1);
        return new Purchase(json.toString(), "signature");
    }

    private static ProductDetails details(String sku, String type) throws Exception {
        JSONObject json = new JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("title", sku)
                .put("name", sku)
                .put("description", sku);
        // The JSON constructor is fetched with getDeclaredConstructor and made accessible before
        // use. Title, name and description reuse the sku so every field in the JSON is filled.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json.toString());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private int stateOf(String token) {
        // Reads the states table straight from the database file, read-only and bypassing
        // InventoryDBOperator. It returns -1 when the token has no row; try-with-resources closes
        // the cursor and then the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getFilesDir().getPath() + "/_gpc_inventory.db", null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT state FROM states WHERE token=?", new String[]{token})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    private static PurchasesUpdatedListener updatesOf(IapCheckout checkout) throws Exception {
        // The helper's private update listener, fetched so a test can deliver purchase updates
        // directly, with no connection.
        Field field = IapCheckout.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        return (PurchasesUpdatedListener) field.get(checkout);
    }

    @Test
    public void gameStartCreatesTheHelperAndWithoutAStoreBillingIsUnavailable() throws Exception {
        // Starting the game activity must leave Elysium's static helper set.
        Robolectric.buildActivity(GameMainActivity.class).setup();
        Field helper = Elysium.class.getDeclaredField("iapCheckout");
        helper.setAccessible(true);
        assertNotNull(helper.get(null));

        IapCheckout checkout = new IapCheckout(activity);
        CompletableFuture<String> purchase = new CompletableFuture<>();
        checkout.purchaseSku("gems_100", (code, sku, token) -> purchase.complete(code + " " + sku + " [" + token + "]"));
        // With no Play store, purchaseSku answers with BILLING_UNAVAILABLE, the sku and an empty
        // token. The ten-second get fails the test instead of hanging if no answer comes.
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE + " gems_100 []", purchase.get(10, TimeUnit.SECONDS));

        boolean[] loaded = {false};
        checkout.queryInventoryDetails(Collections.singletonList(new SkuProduct("gems_100", true, false)), products -> loaded[0] = true);
        // Runs one second of main-looper time; the details callback must still not have fired when
        // the store is unavailable.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(loaded[0]);
    }

    /**
     * Product details kept by the inventory from an earlier helper are not this helper's cache, so
     * each purchase is refused to its own caller. The purchase is handed on as purchaseSku does
     * once the store's connection answers OK.
     */
    @Test
    public void purchaseBeforeDetailsAreCachedIsRefusedToItsOwnCaller() throws Exception {
        SkuInventory.getInstance().update(Collections.singletonList(details("gems_100", BillingClient.ProductType.INAPP)));
        IapCheckout checkout = new IapCheckout(activity);
        // Reached by reflection using its exact parameter types, String and
        // PurchaseRequestListener.
        Method purchase = IapCheckout.class.getDeclaredMethod("purchaseSkuAsync", String.class, IapCheckout.PurchaseRequestListener.class);
        purchase.setAccessible(true);
        List<String> answers = new ArrayList<>();

        purchase.invoke(checkout, "gems_100", (IapCheckout.PurchaseRequestListener) (code, sku, token) -> answers.add("first " + code));
        // A second request for the same sku right after the first; each listener must get its own
        // answer, in call order.
        purchase.invoke(checkout, "gems_100", (IapCheckout.PurchaseRequestListener) (code, sku, token) -> answers.add("second " + code));

        int unavailable = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        assertEquals(Arrays.asList("first " + unavailable, "second " + unavailable), answers);
    }

    @Test
    public void purchaseUpdatesAcknowledgeNonConsumablesMarkConsumablesAndStorePending() throws Exception {
        IapCheckout checkout = new IapCheckout(activity);
        // Only iap_removeads is registered, as non-consumable; the gems skus are unregistered and
        // so count as consumable.
        SkuInventory.getInstance().updateSkuProduct(new SkuProduct("iap_removeads", false, false));
        long now = System.currentTimeMillis();

        // One OK update carrying a purchased non-consumable, a purchased consumable and a pending
        // purchase, all unacknowledged.
        updatesOf(checkout).onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(
                purchase("upd-noads", "iap_removeads", 0, false, false, now),
                purchase("upd-gems", "gems_100", 0, false, false, now),
                purchase("upd-pending", "gems_500", 4, false, false, now)));

        List<ShadowLog.LogItem> acks = ShadowLog.getLogsForTag("IapCheckout");
        // Exactly one acknowledge log line and no consume line: only the non-consumable is
        // acknowledged, the pending one is left alone, and the consumable is not consumed here.
        assertEquals(1, acks.stream().filter(item -> item.msg.contains("exec acknowledge actions")).count());
        assertEquals(0, acks.stream().filter(item -> item.msg.contains("exec consuming actions")).count());
        // The non-consumable is stored as STATE_PURCHASED, the consumable at raw state 2 and the
        // pending purchase as STATE_PENDING.
        assertEquals(InventoryDBOperator.STATE_PURCHASED, stateOf("upd-noads"));
        assertEquals(2, stateOf("upd-gems"));
        assertEquals(InventoryDBOperator.STATE_PENDING, stateOf("upd-pending"));
        // The pending purchase stays retrievable by token, with its sku as the first product.
        assertEquals("gems_500", checkout.getPurchaseDetail("upd-pending").getProducts().get(0));
    }

    @Test
    public void orderStatesNeverGoDownAndSortIntoMissingAndOwned() {
        InventoryDBOperator db = new InventoryDBOperator(activity);
        long now = System.currentTimeMillis();
        db.setOrderState("owned", InventoryDBOperator.STATE_ACKNOWLEDGED, now);
        // The later PENDING write on the same token must not lower the stored ACKNOWLEDGED state.
        db.setOrderState("owned", InventoryDBOperator.STATE_PENDING, now);
        db.setOrderState("purchased", InventoryDBOperator.STATE_PURCHASED, now);
        // A state-2 row dated two days back, and a PURCHASED row four days back that must fall
        // outside the missing-order window.
        db.setOrderState("consumable", 2, now - 2 * DAY);
        db.setOrderState("old", InventoryDBOperator.STATE_PURCHASED, now - 4 * DAY);

        // Only the acknowledged token counts as owned; the pending write did not change it.
        assertArrayEquals(new String[]{"owned"}, db.findOwnedOrders());
        List<String> missing = Arrays.asList(db.findMissingOrders());
        // Missing orders are the recent PURCHASED and state-2 rows, expected in this order; the
        // four-day-old row is left out.
        assertEquals(Arrays.asList("purchased", "consumable"), missing);
    }

    @Test
    public void ordersAreAnsweredFromTheStoreWithoutAConnection() throws Exception {
        IapCheckout checkout = new IapCheckout(activity);
        long now = System.currentTimeMillis();
        // Order states are written through the inventory, and both requests are then answered from
        // them with no store connection.
        SkuInventory.getInstance().updateOrderToken("disk-owned", InventoryDBOperator.STATE_ACKNOWLEDGED, now);
        SkuInventory.getInstance().updateOrderToken("disk-missing", InventoryDBOperator.STATE_PURCHASED, now);

        CompletableFuture<String[]> owned = new CompletableFuture<>();
        CompletableFuture<String[]> missing = new CompletableFuture<>();
        checkout.requestOwnedOrders(owned::complete);
        checkout.requestMissingOrders(missing::complete);

        // Each future completes with only the token of its own kind.
        assertArrayEquals(new String[]{"disk-owned"}, owned.get(10, TimeUnit.SECONDS));
        assertArrayEquals(new String[]{"disk-missing"}, missing.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void subscriptionsFollowTheirPurchasesAndResetWithout() throws Exception {
        // Constructed and discarded; the test relies only on what construction sets up.
        new IapCheckout(activity);
        SkuInventory inventory = SkuInventory.getInstance();
        // Three subscription skus are registered from details of type SUBS.
        inventory.update(Arrays.asList(details("vip_month", BillingClient.ProductType.SUBS),
                details("vip_year", BillingClient.ProductType.SUBS),
                details("vip_week", BillingClient.ProductType.SUBS)));
        // vip_week is bought at time 1000, one second after the epoch, and is absent from the next
        // update.
        inventory.updateSubscriptions(Collections.singletonList(purchase("sub-week", "vip_week", 0, true, true, 1000)));
        long now = System.currentTimeMillis();

        // The new update lists only month and year, so vip_week's row resets to token "0" and
        // state 0.
        inventory.updateSubscriptions(Arrays.asList(
                purchase("sub-month", "vip_month", 0, true, true, now),
                purchase("sub-year", "vip_year", 0, true, false, now)));

        for (SkuSubscriptionBean bean : inventory.findSkuSubscriptionDetails()) {
            if (bean.getSku().equals("vip_month")) {
                assertEquals("sub-month", bean.getToken());
                // An auto-renewing subscription reads state 1, a non-renewing one state 2.
                assertEquals(1, bean.getState());
                assertTrue(bean.isAutoRenewing());
            } else if (bean.getSku().equals("vip_year")) {
                assertEquals(2, bean.getState());
                assertFalse(bean.isAutoRenewing());
            } else if (bean.getSku().equals("vip_week")) {
                assertEquals("0", bean.getToken());
                assertEquals(0, bean.getState());
            }
        }
        // One row per registered subscription sku, the reset one included.
        assertEquals(3, inventory.findSkuSubscriptionDetails().size());
    }

    @Test
    public void unregisteredSkusAreConsumableAndNotSubscriptions() {
        SkuInventory inventory = SkuInventory.getInstance();
        inventory.updateSkuProduct(new SkuProduct("flags_noads", false, false));
        inventory.updateSkuProduct(new SkuProduct("flags_vip", false, true));

        // Unregistered skus default to consumable and not a subscription; registered flags come
        // back as given.
        assertTrue(inventory.isConsumable("flags_unknown"));
        assertFalse(inventory.isSubscription("flags_unknown"));
        assertFalse(inventory.isConsumable("flags_noads"));
        assertFalse(inventory.isSubscription("flags_noads"));
        assertTrue(inventory.isSubscription("flags_vip"));
    }
}
