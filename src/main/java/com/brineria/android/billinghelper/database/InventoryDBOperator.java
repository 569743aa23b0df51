/*
 * Stores billing data in a SQLite file under the app's files directory, in three tables: raw
 * purchase JSON and signature by token, an order state and date per token, and one subscription
 * row per sku. The constructor opens the database at once. If opening fails, every public lookup
 * and write checks mDB and hasPermission and returns an empty or null result, or does nothing.
 * Each write first queries for an existing row by token or sku and then inserts or updates,
 * keeping one row per key. Errors inside most queries are caught and logged or dropped rather than
 * passed to callers.
 */
package com.brineria.android.billinghelper.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

//database for storing sku inventory cache
public class InventoryDBOperator extends SQLiteOpenHelper {
    /**
     * The constructor prefixes this name with getFilesDir, so the file lives in the app's files
     * directory under a full path.
     */
    private static final String DEFAULT_NAME = "_gpc_inventory.db";
    private static final int DEFAULT_VERSION = 1;
    private SQLiteDatabase mDB;
    /**
     * isInitialized makes access() open the database at most once; hasPermission is false whenever
     * opening failed, and every query method checks it together with mDB.
     */
    private boolean isInitialized, hasPermission = false;

    public static final String TABLE_PURCHASES_DETAIL = "purchases";
    public static final String TABLE_PENDING_STATES = "states";
    public static final String TABLE_SUBSCRIPTIONS = "subscriptions";

    public InventoryDBOperator(Activity context) {
        super(context, context.getFilesDir().getPath() + "/" + DEFAULT_NAME, null, DEFAULT_VERSION);
        access();
    }

    private void access() {
        synchronized (this) {
            if (isInitialized) {
                return;
            }

            try {
                // On API 28 and later, the open flags create the file if needed and skip localized
                // collators; earlier versions use the helper's default open flags.
                if (Build.VERSION.SDK_INT >= 28) {
                    setOpenParams(new SQLiteDatabase.OpenParams.Builder().setOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS).build());
                }

                // Opening a fresh file runs onCreate here, so the tables exist before any query.
                mDB = getWritableDatabase();

                isInitialized = true;
                hasPermission = true;
            } catch (Throwable t) {
                // The failure is logged and leaves mDB null, which turns every later operation
                // into a no-op.
                t.printStackTrace();
                hasPermission = false;
            }
        }
    }

    /**
     * Creates all three tables with IF NOT EXISTS. The purchases table's sku column holds one
     * product id per row and is indexed for findPurchaseDetailBySku; no index is created on the
     * token columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //--------------------------------------create purchase detail table--------------------------------------------
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL); ",
                TABLE_PURCHASES_DETAIL,
                "token",
                "sku",
                "json",
                "signature"
        ));
        //--------------------------------------create token state table-----------------------------------------------
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [%s] VARCHAR NOT NULL , [%s] INTEGER ,[%s] INTEGER);",
                TABLE_PENDING_STATES, "token", "state", "date"));
        //--------------------------------------create subscription table-----------------------------------------------
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL , [%s] INTEGER ,[%s] INTEGER ,[%s] INTEGER ,[%s] INTEGER);",
                TABLE_SUBSCRIPTIONS, "sku", "token", "state", "expiry_time", "purchase_time", "auto_renewing"));
        //--------------------------------------create index------------------------------------------------------------
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS idx_sku_id ON %s(%s);", TABLE_PURCHASES_DETAIL, "sku"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Rebuilds Purchase objects from the stored JSON and signature, one per row for the sku, in
     * the order SQLite returns them. Any error ends the scan and returns the rows read so far; an
     * unopened database gives an empty list.
     */
    public List<Purchase> findPurchaseDetailBySku(String productSku) {
        List<Purchase> result = new ArrayList<>();

        if (mDB == null) return result;
        if (!hasPermission) return result;
        Cursor query = null;
        try {
            query = mDB.query(TABLE_PURCHASES_DETAIL, new String[]{"_id", "token", "sku", "json", "signature"}, "sku=?", new String[]{productSku}, null, null, null);
            while (query.moveToNext()) {
                Purchase purchase = new Purchase(query.getString(3), query.getString(4));
                result.add(purchase);
            }
        } catch (Throwable t) {
            //ignore
        } finally {
            if (query != null) {
                query.close();
            }
        }

        return result;
    }

    /**
     * Returns the first row for the token, or null when there is none, the database is unopened or
     * the query fails.
     */
    public Purchase findPurchaseDetailByToken(String purchaseToken) {
        if (mDB == null) return null;
        if (!hasPermission) return null;
        Cursor query = null;
        Purchase purchase = null;
        try {
            query = mDB.query(TABLE_PURCHASES_DETAIL, new String[]{"_id", "token", "sku", "json", "signature"}, "token=?", new String[]{purchaseToken}, null, null, null);
            if (query.moveToNext()) {
                purchase = new Purchase(query.getString(3), query.getString(4));
            }
        } catch (Throwable t) {
            //ignore
        } finally {
            if (query != null) {
                query.close();
            }
        }

        return purchase;
    }

    /**
     * auto_renewing is stored as 0 or 1 and read back as a boolean by testing for a value above
     * zero; a missing row or error gives null.
     */
    public SkuSubscriptionBean findSubscriptionDetailBySku(String productSku) {
        if (mDB == null) return null;
        if (!hasPermission) return null;
        Cursor query = null;
        SkuSubscriptionBean result = null;

        try {
            query = mDB.query(TABLE_SUBSCRIPTIONS, new String[]{"_id", "sku", "token", "state", "expiry_time", "purchase_time", "auto_renewing"}, "sku=?", new String[]{productSku}, null, null, null);
            if (query.moveToNext()) {
                result = new SkuSubscriptionBean(query.getString(1), query.getString(2), query.getInt(3), query.getLong(4), query.getLong(5), query.getInt(6) > 0);
            }
        } catch (Exception ignored) {

        } finally {
            if (query != null) {
                query.close();
            }
        }

        return result;
    }

    /**
     * Larger numbers mean further along: 0 pending, 1 purchased, 3 acknowledged. setOrderState
     * keeps the larger of the stored and new values, and findMissingOrders selects anything below
     * 3.
     */
    public static final int STATE_PURCHASED = 1;
    public static final int STATE_ACKNOWLEDGED = 3;
    public static final int STATE_PENDING = 0;

    public String[] findMissingOrders() {
        if (mDB == null || !hasPermission) return null;
        Cursor query = null;
        try {
            String[] orders;

            Date date = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Example: if now is day 10 at noon, the cutoff is day 7 at noon in milliseconds,
            // matching the millisecond purchase times stored in the date column. A token in state
            // 1 with a day-8 date is returned; one dated day 6 is not.
            c.add(Calendar.DATE, -3); //3 days backward

            long lastTime = c.getTime().getTime();


            // Both numbers are bound as strings; because the state and date columns have INTEGER
            // affinity, SQLite converts them to numbers before comparing.
            query = mDB.query(TABLE_PENDING_STATES, new String[]{"_id", "token", "state", "date"}, "state < ? AND date>=?", new String[]{Integer.toString(STATE_ACKNOWLEDGED), Long.toString(lastTime)}, null, null, null);
            List<String> arrayList = new ArrayList<>();
            while (query.moveToNext()) {
                arrayList.add(query.getString(1));
            }
            query.close();
            orders = new String[arrayList.size()];
            orders = arrayList.toArray(orders);

            return orders;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }

        return null;
    }

    /**
     * Returns the token of every stored order in state 3, regardless of its date.
     */
    public String[] findOwnedOrders() {

        if (mDB == null) return null;
        if (!hasPermission) return null;

        Cursor query = null;
        query = mDB.query(TABLE_PENDING_STATES, new String[]{"_id", "token", "state", "date"}, "state=?", new String[]{Integer.toString(STATE_ACKNOWLEDGED)}, null, null, null);
        List<String> arrayList = new ArrayList<>();
        while (query.moveToNext()) {
            arrayList.add(query.getString(1));
        }
        query.close();
        String[] orders = new String[arrayList.size()];
        orders = arrayList.toArray(orders);

        return orders;
    }

    /**
     * States 1, 2 and 3 count as active. A missing row, or state 0, which updateSubscriptions
     * writes for products absent from the latest purchase query, counts as inactive.
     */
    public boolean isSubscriptionActivated(String productSku) {
        if (mDB == null) return false;
        if (!hasPermission) return false;

        Cursor query = null;
        boolean subscribed = false;

        try {
            query = mDB.query(TABLE_SUBSCRIPTIONS, new String[]{"_id", "sku", "token", "state", "expiry_time", "purchase_time", "auto_renewing"}, "sku=?", new String[]{productSku}, null, null, null);
            if (query.moveToNext()) {
                int state = query.getInt(3);
                subscribed = state == 1 || state == 2 || state == 3;
            }
            query.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }

        return subscribed;
    }

    /**
     * Upserts the single row for the sku; every column is overwritten, including the token and
     * both times.
     */
    public void setSubscriptionState(String productSku, String token, int state, long expiryTime, long purchaseTime, boolean autoRenew) {
        if (mDB == null) return;
        if (!hasPermission) return;

        Cursor query = null;
        try {
            query = mDB.query(TABLE_SUBSCRIPTIONS, new String[]{"_id", "sku", "token", "state", "expiry_time", "purchase_time", "auto_renewing"}, "sku=?", new String[]{productSku}, null, null, null);

            // An empty cursor means no row exists for this sku yet, so the row is inserted rather
            // than updated.
            boolean isNewOrder = !query.moveToNext();

            ContentValues contentValues = new ContentValues();

            contentValues.put("sku", productSku);
            contentValues.put("token", token);
            contentValues.put("state", state);
            contentValues.put("expiry_time", expiryTime);
            contentValues.put("purchase_time", purchaseTime);
            contentValues.put("auto_renewing", autoRenew ? 1 : 0);

            if (isNewOrder) {
                //this sku doesn't exist in database, creates new row
                mDB.insert("subscriptions", null, contentValues);
            } else {
                //sku is existing in database, makes an update
                mDB.update("subscriptions", contentValues, "sku=?", new String[]{productSku});
            }

            query.close();

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Upserts the state row for a token but never lowers its state. With 3 stored and 0 given, the
     * row stays 3; with 1 stored and 3 given, it becomes 3. The date is always replaced by the new
     * timestamp, even when the state is kept.
     */
    public void setOrderState(String token, int state, long timestamp) {
        if (mDB == null) return;
        if (!hasPermission) return;

        Cursor query = null;
        try {
            query = mDB.query(TABLE_PENDING_STATES, new String[]{"_id", "token", "state", "date"}, "token=?", new String[]{token}, null, null, null);

            int newState;
            boolean isNewOrder;

            if (query.moveToNext()) {
                isNewOrder = false;
                newState = query.getInt(2);
            } else {
                isNewOrder = true;
                // -1 lets any given state, including 0, win for a new token.
                newState = -1;
            }

            //keep the higher of the stored state and the given state
            if (state >= newState) {
                newState = state;
            }

            ContentValues contentValues = new ContentValues();

            contentValues.put("token", token);
            contentValues.put("state", newState);
            contentValues.put("date", timestamp);

            if (isNewOrder) {
                //this token doesn't exist in database, creates new row
                mDB.insert("states", null, contentValues);
            } else {
                //token is existing in database, makes an update
                mDB.update("states", contentValues, "token=?", new String[]{token});
            }

            query.close();

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }


    public void updatePurchaseResult(Purchase purchase) {
        if (mDB == null) return;
        if (!hasPermission) return;
        // Only the first product id is stored in the sku column, so findPurchaseDetailBySku
        // matches a multi-product purchase only by that id.
        String productSku = purchase.getProducts().get(0);
        String purchaseToken = purchase.getPurchaseToken();
        String json = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        ContentValues contentValues = new ContentValues();

        contentValues.put("token", purchaseToken);
        contentValues.put("sku", productSku);
        contentValues.put("json", json);
        contentValues.put("signature", signature);

        boolean isNewDetail;
        Cursor query = null;
        try {
            query = mDB.query(TABLE_PURCHASES_DETAIL, new String[]{"_id", "token"}, "token=?", new String[]{purchaseToken}, null, null, null);
            // Checking existence by token decides between insert and update, so reporting a
            // purchase again refreshes its JSON and signature instead of adding a second row.
            isNewDetail = !query.moveToNext();
            query.close();

            if (isNewDetail) {
                //this token doesn't exist in database, creates new row
                mDB.insert("purchases", null, contentValues);
            } else {
                //token is existing in database, makes an update
                mDB.update("purchases", contentValues, "token=?", new String[]{purchaseToken});
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }
}
