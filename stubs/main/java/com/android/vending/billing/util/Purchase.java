// Stand-in for the billing helper's purchase record: SKU and purchase state (0 = purchased).
package com.android.vending.billing.util;

public class Purchase
{
    private final String mSku;
    private final int mPurchaseState;

    Purchase(String sku, int purchaseState)
    {
        mSku = sku;
        mPurchaseState = purchaseState;
    }

    public String getSku()
    {
        return mSku;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }
}
