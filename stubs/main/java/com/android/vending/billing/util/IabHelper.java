// Stand-in for Google Play's in-app billing helper: products from billing_store.txt, purchases kept in SharedPreferences.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    // Only a test in this package sets this; the store then answers purchases as paid.
    static boolean sPaid = false;

    private Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The key is ignored, so no purchase here is signature-checked; the billing sample's IabHelper
     * verifies purchases against it.
     */
    public IabHelper(Context ctx, String base64PublicKey)
    {
        mContext = ctx;
    }

    /**
     * Empty here; the sample's helper switches its debug logging on or off.
     */
    public void enableDebugLogging(boolean enable)
    {
    }

    public void startSetup(OnIabSetupFinishedListener listener)
    {
        deliver(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener)
    {
        Inventory inv = new Inventory();
        if (querySkuDetails && skus != null)
        {
            Map<String, SkuDetails> store = store();
            for (String sku : skus)
            {
                if (store.containsKey(sku))
                {
                    inv.addSkuDetails(store.get(sku));
                }
            }
        }
        for (String sku : prefs().getAll().keySet())
        {
            inv.addPurchase(new Purchase(sku, 0));
        }
        deliver(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv));
    }

    /**
     * No purchase screen opens here: the answer is decided at once from billing_store.txt, the
     * stored purchases and sPaid, then posted to the listener, whereas the sample's helper starts
     * the Play purchase flow and answers through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
    {
        int code = !store().containsKey(sku) ? BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
                : prefs().contains(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                : sPaid ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED;
        String msg = switch (code)
        {
            case BILLING_RESPONSE_RESULT_OK -> "Success";
            case BILLING_RESPONSE_RESULT_USER_CANCELED -> "User canceled";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE -> "Item unavailable";
            default -> "Item already owned";
        };
        Purchase purchase = null;
        if (code == BILLING_RESPONSE_RESULT_OK)
        {
            prefs().edit().putBoolean(sku, true).apply();
            purchase = new Purchase(sku, 0);
        }
        Purchase p = purchase;
        deliver(() -> listener.onIabPurchaseFinished(new IabResult(code, msg), p));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // No purchase screen is ever opened, so no result belongs to this helper.
        return false;
    }

    public void consume(Purchase purchase)
    {
        prefs().edit().remove(purchase.getSku()).apply();
    }

    public void dispose()
    {
        mContext = null;
    }

    private void deliver(Runnable r)
    {
        mHandler.post(() ->
        {
            if (mContext != null)
            {
                r.run();
            }
        });
    }

    private SharedPreferences prefs()
    {
        return mContext.getSharedPreferences("billing_store", Context.MODE_PRIVATE);
    }

    private static Map<String, SkuDetails> store()
    {
        Map<String, SkuDetails> store = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                IabHelper.class.getResourceAsStream("/billing_store.txt"), StandardCharsets.UTF_8)))
        {
            for (String line; (line = in.readLine()) != null; )
            {
                String[] f = line.trim().split("\\s*[\t,]\\s*");
                if (f.length == 3 && !f[0].startsWith("#"))
                {
                    store.put(f[0], new SkuDetails(f[0], f[1], f[2]));
                }
            }
        } catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return store;
    }
}
