// Stand-in for the billing helper's inventory: product details and owned purchases by SKU.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasDetails(String sku)
    {
        return mSkuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    /**
     * Public here, while the sample's Inventory keeps its adders package-private.
     */
    public void addSkuDetails(SkuDetails d)
    {
        mSkuMap.put(d.getSku(), d);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(Purchase p)
    {
        mPurchaseMap.put(p.getSku(), p);
    }

    public List<String> getAllOwnedSkus()
    {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    public void erasePurchase(String sku)
    {
        mPurchaseMap.remove(sku);
    }
}
