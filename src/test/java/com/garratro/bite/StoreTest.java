/*
 * Checks the store side of BiteNativeActivity under Robolectric against the billing helper stub,
 * which prices products from billing_store.txt and keeps purchases in SharedPreferences. Each test
 * launches the game with Start.launch and calls Start.settle before checking billing results,
 * since the stub posts its answers to the main looper. It reads what the game reported from the
 * strings in ShadowBiteGlue.calls. Paid purchases depend on the helper's static sPaid flag, which
 * tests set by reflection.
 */
package com.garratro.bite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.util.IabHelper;

import host.ShadowBiteGlue;
import host.Start;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    static final String PREMIUM = "xwt_iap_premium";

    /**
     * getDeclaredField finds only fields declared on the given type, not inherited ones; a null
     * target sets a static field.
     */
    static void setField(Object target, Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @After
    public void unpaid() throws Exception
    {
        // sPaid is static, so without this reset a paid store from one test would reach the next.
        setField(null, IabHelper.class, "sPaid", false);
    }

    @Test
    public void offersAreRequestedOnStartAndPriced() throws Exception
    {
        BiteNativeActivity game = Start.launch();

        assertTrue(game.isStoreAvailable());
        assertTrue(ShadowBiteGlue.calls.contains("RequestOffersComplete(0)"));
        assertEquals("$4.99", game.getPriceString(PREMIUM));
        assertEquals("", game.getPriceString("xwt_iap_unknown"));
    }

    @Test
    public void moreThanTenOffersGoInBatchesOfTenAndCompleteOnceAfterTheLast() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        final List<Integer> batches = new ArrayList<>();
        // Swaps in a helper that records each batch size and then delegates, so the answers still
        // come from the stub.
        setField(game, BiteNativeActivity.class, "mHelper", new IabHelper(game, "")
        {
            @Override
            public void queryInventoryAsync(boolean details, List<String> skus, QueryInventoryFinishedListener listener)
            {
                batches.add(skus.size());
                super.queryInventoryAsync(details, skus, listener);
            }
        });
        // 23 SKUs give batches of 10, 10 and 3; the one priced afterwards is last, so it arrives
        // in the final batch.
        String[] skus = new String[23];
        for (int i = 0; i < 22; i++)
        {
            skus[i] = "xwt_iap_item" + i;
        }
        skus[22] = "xwt_iap_coins_large";
        ShadowBiteGlue.calls.clear();

        assertTrue(game.beginRequestOffers(skus));
        assertFalse(game.beginRequestOffers(skus));
        Start.settle();

        assertEquals(Arrays.asList(10, 10, 3), batches);
        // Three batches still end in exactly one completion report.
        assertEquals(Collections.singletonList("RequestOffersComplete(0)"), ShadowBiteGlue.calls);
        assertEquals("$9.99", game.getPriceString("xwt_iap_coins_large"));
    }

    @Test
    public void billingResponsesMapToTheGamesCodes()
    {
        // Pairs of billing response and expected game code: both cancel codes give 3, and 2, 5, 8
        // and -1002 all give 1.
        int[][] codes = {{0, 0}, {1, 3}, {-1005, 3}, {3, 5}, {4, 6}, {7, 7}, {2, 1}, {5, 1}, {8, 1}, {-1002, 1}};
        for (int[] code : codes)
        {
            assertEquals("response " + code[0], code[1], BiteNativeActivity.IapErrorToBite(code[0]));
        }
    }

    @Test
    public void theStoreAnswersUnpaidAndUnknownProductsAreUnavailable() throws Exception
    {
        BiteNativeActivity game = Start.launch();

        // With sPaid false the stub answers USER_CANCELED, which the game reports as 3; an unknown
        // SKU gets ITEM_UNAVAILABLE, reported as 6.
        assertFalse(game.beginPurchase(PREMIUM));
        Start.settle();
        assertFalse(game.beginPurchase("xwt_iap_unknown"));
        Start.settle();

        assertTrue(ShadowBiteGlue.calls.contains("PurchaseFailed(" + PREMIUM + ", 3)"));
        assertTrue(ShadowBiteGlue.calls.contains("PurchaseFailed(xwt_iap_unknown, 6)"));
        assertFalse(game.hasValidReceipt(PREMIUM));
        assertFalse(game.hasValidInAppPurchase());
    }

    @Test
    public void aPaidPurchaseIsOwnedAfterTheRefreshAndBuyingItAgainCompletesAsOwned() throws Exception
    {
        BiteNativeActivity game = Start.launch();
        setField(null, IabHelper.class, "sPaid", true);
        ShadowBiteGlue.calls.clear();

        game.beginPurchase(PREMIUM);
        Start.settle();
        assertEquals(Arrays.asList("PurchaseComplete(" + PREMIUM + ", 0)", "RequestOffersComplete(0)"), ShadowBiteGlue.calls);
        assertTrue(game.hasValidReceipt(PREMIUM));
        assertTrue(game.hasValidInAppPurchase());

        // The purchase lives in SharedPreferences, so the fresh activity sees it; buying again
        // gets ITEM_ALREADY_OWNED, which the game still reports as a completed purchase with 0.
        Start.controller.pause().stop().destroy();
        game = Start.launch();
        ShadowBiteGlue.calls.clear();
        game.beginPurchase(PREMIUM);
        Start.settle();
        assertEquals("PurchaseComplete(" + PREMIUM + ", 0)", ShadowBiteGlue.calls.get(0));
        assertTrue(game.hasValidReceipt(PREMIUM));
    }
}
