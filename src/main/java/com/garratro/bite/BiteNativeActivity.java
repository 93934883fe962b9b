/*
 * Hosts the native game in a NativeActivity and gives native code a set of Java services.
 * Asynchronous outcomes go back to native code through static BiteGlue callbacks. Each onResume
 * drives the main flows. Billing setup leads through onIabSetupFinished to refreshInventory, whose
 * query listener walks the product list in batches of ten before calling RequestOffersComplete.
 * Silent Play Games sign-in fills the snapshot and achievement clients that the cloud-save methods
 * need; the A methods queue their B counterparts off the main thread, gated by m_CloudBusy and
 * client presence. Display, audio and TV facts are computed once and cached in fields.
 */
package com.garratro.bite;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.vending.expansion.downloader.Helpers;
import com.garratro.xwt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the billing setup listener itself, so initIap passes this to startSetup and setup
 * results arrive in onIabSetupFinished.
 */
public class BiteNativeActivity extends NativeActivity implements IabHelper.OnIabSetupFinishedListener
{
    /**
     * Loads the native library when the class is initialised, before any instance of the activity
     * exists.
     */
    static
    {
        System.loadLibrary("game");
    }

    /**
     * Cached TV answer, valid only once m_bTV_Initialized is true; see isTV.
     */
    boolean m_bTV = false;
    boolean m_bTV_Initialized = false;
    /**
     * Audio defaults kept when the device reports nothing usable; InitAudioStats overwrites them
     * at most once.
     */
    int m_iFramesPerBuffer = 4096;
    int m_iSampleRate = 44100;
    boolean m_bAudioStats_Initialized = false;

    /**
     * Ad requests and display are forwarded to this manager, which is created with the activity in
     * onCreate.
     */
    AdManager m_rAdManager = new AdManager();

    // Billing
    private IabHelper mHelper = null;
    /**
     * Set only by a successful onIabSetupFinished and cleared by initIap; together with a non-null
     * mHelper it makes up isStoreAvailable.
     */
    private boolean m_bStoreAvailable;

    /**
     * Details and purchases from each query batch are merged into this inventory rather than
     * replacing it, so entries persist across refreshes.
     */
    private Inventory m_Inventory = new Inventory();

    /**
     * Queue of SKUs still to query in the current refresh; a non-empty queue means a refresh is in
     * progress, which refreshInventory uses as its guard.
     */
    private ArrayList<String> m_SKUsToRequest = new ArrayList<>();
    /**
     * Current batch: either the queue itself or a view of its first ten entries, so clearing that
     * range of the queue also empties the batch.
     */
    private List<String> m_RequestedSKU;
    /**
     * True while the refresh is asking for product details; a failed query with this set gets one
     * retry without details, after which it stays false.
     */
    private boolean m_bIapDetailsAvailable = false;
    /**
     * SKU of the purchase flow in progress, read by the purchase listener to report results, and
     * reset to an empty string when that listener finishes.
     */
    private String m_strPurchaseSKU;
    /**
     * Request code for the purchase flow; onActivityResult offers every result to the helper
     * first, which claims the ones for its flow.
     */
    private static final int IAB_REQUEST_ID = 123;
    /**
     * SKUs the store reported as already owned during a purchase attempt; hasValidReceipt accepts
     * these without a purchase record.
     */
    private List<String> m_lAlreadyOwnedSkus = new ArrayList<>();
    /**
     * Product list used by refreshInventory; beginRequestOffers replaces it with the list it is
     * given.
     */
    private String[] m_astrKnownSKUs = new String[]{"xwt_iap_premium"};

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener m_fnQueryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // Called by the helper for each batch. It merges the batch into m_Inventory, removes the
        // batch from the queue and starts the next batch of up to ten. Native code therefore gets
        // RequestOffersComplete once, after the last batch, with the code of the last query.
        // Example: 23 SKUs are queried as 10, 10 and 3, and the callback after the third batch
        // finds the queue empty and reports.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // Is it a failure?
            if (result.isFailure())
            {
                LOGe("<IAP> QueryInventoryFinished FAILURE! " + result);

                // Only the first failure of a details query is retried. The flag is cleared before
                // the retry, so if the retry fails too the queue is dropped and the failure is
                // reported.
                if (m_bIapDetailsAvailable)
                {
                    m_bIapDetailsAvailable = false;

                    try
                    {
                        // The retry asks for owned items only, with no SKU list, and returns
                        // because this same listener runs again with its result.
                        mHelper.queryInventoryAsync(false, null, m_fnQueryListener);
                        return;
                    } catch (Exception e)
                    {
                        LOGe("<IAP> BiteNativeActivity::refreshInventory: " + e.toString());
                    }
                }

                m_SKUsToRequest.clear();
            } else
            {
                LOGi("<IAP> QueryInventoryFinished success! ");
            }

            // Translated before the null check so both exit paths report the code of this query's
            // result.
            int iError = IapErrorToBite(result.getResponse());

            // Without an inventory there is nothing to merge, so the refresh ends at once with the
            // translated code.
            if (inventory == null)
            {
                m_SKUsToRequest.clear();
                BiteGlue.RequestOffersComplete(iError);
                return;
            }

            for (String strRequestedSKU : m_RequestedSKU)
            {
                // Existing local entries are only logged; addSkuDetails and addPurchase below
                // still add the new data.
                if (m_Inventory.hasDetails(strRequestedSKU))
                {
                    LOGi("<IAP> WARNING: Local inventory already has details for: " + strRequestedSKU);
                }

                if (inventory.hasDetails(strRequestedSKU))
                {
                    LOGi("<IAP> Adding details for: " + strRequestedSKU);

                    SkuDetails sd = inventory.getSkuDetails(strRequestedSKU);

                    m_Inventory.addSkuDetails(sd);

                    String strTitle = "{ " + sd.getSku() + ", " + sd.getTitle() + ", " + sd.getPrice() + " }";

                    LOGi("<IAP> AVAILABLE: " + strTitle);
                }

                if (m_Inventory.hasPurchase(strRequestedSKU))
                {
                    LOGi("<IAP> WARNING: Local inventory already has purchase of: " + strRequestedSKU);
                }

                if (inventory.hasPurchase(strRequestedSKU))
                {
                    LOGi("<IAP> OWNED: " + strRequestedSKU);

                    m_Inventory.addPurchase(inventory.getPurchase(strRequestedSKU));
                }
            } // next sku to request

            // Drops this batch from the head of the queue. When the batch is a view of that range
            // it is emptied too, and it is replaced just below.
            m_SKUsToRequest.subList(0, m_RequestedSKU.size()).clear();

            // Each query is capped at ten SKUs; a longer remainder is split, and the rest waits
            // for the next callback.
            if (m_SKUsToRequest.size() > 10)
            {
                m_RequestedSKU = m_SKUsToRequest.subList(0, 10);
            } else
            {
                m_RequestedSKU = m_SKUsToRequest;
            }

            if (m_RequestedSKU.size() > 0)
            {
                for (String strRequestedSKU : m_RequestedSKU)
                {
                    LOGi("<IAP> BiteNativeActivity::refreshInventory: Requesting: " + strRequestedSKU);
                }

                try
                {
                    // Later batches keep the details mode the refresh is in; returning leaves the
                    // queue intact for the next callback.
                    mHelper.queryInventoryAsync(m_bIapDetailsAvailable, m_RequestedSKU, m_fnQueryListener);
                    return;
                } catch (Exception e)
                {
                    LOGe("<IAP> BiteNativeActivity::refreshInventory: " + e.toString());
                }
            }

            // Reached when no batch is left or the next query threw; emptying the queue lets
            // refreshInventory start a new refresh.
            m_SKUsToRequest.clear();

            BiteGlue.RequestOffersComplete(iError);
        }
    };


    // This is the callback for when a purchase is complete
    IabHelper.OnIabPurchaseFinishedListener m_fnPurchaseFlowListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // Runs after onActivityResult hands the purchase result to the helper. An already-owned
        // response counts as success: the SKU is remembered in m_lAlreadyOwnedSkus, and native
        // code gets PurchaseComplete with the OK code rather than the 7 that IapErrorToBite gives
        // for that response.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            LOGi("<IAP> IAB onIabPurchaseFinished: " + result + " for " + m_strPurchaseSKU + " Response: " + result.getResponse());

            boolean bAlreadyOwned = false;

            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
            {
                bAlreadyOwned = true;
            }

            if (result.isSuccess() || bAlreadyOwned)
            {
                if (bAlreadyOwned)
                {
                    LOGi("<IAP> Already Owned - added to local list: " + m_strPurchaseSKU);

                    m_lAlreadyOwnedSkus.add(m_strPurchaseSKU);
                } else
                {
                    LOGi("<IAP> Purchase successful: " + m_strPurchaseSKU);
                }

                // Starts a new inventory query so m_Inventory gains the new purchase;
                // refreshInventory does nothing and returns false if another refresh is still
                // queued.
                refreshInventory();

                int iError = IapErrorToBite(IabHelper.BILLING_RESPONSE_RESULT_OK);

                BiteGlue.PurchaseComplete(m_strPurchaseSKU, iError);
            } else
            {
                LOGe("<IAP> IAB Purchase failed: " + result + " id = " + m_strPurchaseSKU);

                int iError = IapErrorToBite(result.getResponse());

                BiteGlue.PurchaseFailed(m_strPurchaseSKU, iError);
            }

            // Cleared after reporting, so a later callback without a new beginPurchase reports an
            // empty SKU.
            m_strPurchaseSKU = "";
        }
    };


    /**
     * Passed to enableDebugLogging in initIap.
     */
    static final boolean mDebug = false;

    /**
     * Parameters collected between FlurryBegin and FlurryEnd; null outside that span, which makes
     * FlurryPushKeyValue do nothing.
     */
    HashMap<String, String> flurryParams = null;
    String flurryID;

    /**
     * Both logging helpers have empty bodies, so their messages are built but never written
     * anywhere.
     */
    private static void LOGi(String message)
    {
    }

    private static void LOGe(String message)
    {
    }

    static final String LOG_TAG = "<JAVA>";

    /**
     * Next request code for a scheduled notification. Each alarm gets its own code so none
     * replaces another, and CancelLocalNotifications walks every code below this value.
     */
    private int m_iLocalNotificationCounter = 0;

    /**
     * Used only from the background thread started by RefreshInternetTimeAsync.
     */
    NTP_UTC_Time m_InternetTimeClient = new NTP_UTC_Time();


    /**
     * Display cutout captured when the window is attached on API 28 and later. It stays null on
     * earlier versions, and then every safe-inset getter returns the full-screen values.
     */
    public DisplayCutout m_Cutout;

    @Override // Activity
    public void onAttachedToWindow()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            m_Cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        }
    }

    @Override // Activity
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override // Activity
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LOGi("onCreate");

        setContentView(R.layout.main);

        // Sign-in client built with the games defaults plus the app-folder Drive scope;
        // signInSilently and startSignInUI both use it, so it must exist before onResume runs.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER) // Drive.SCOPE_APPFOLDER is the only Drive scope allowed for apps to access their data saved in the designated folder in the user's Drive
                .build());

        // Shows the splash dialog over the native surface until DisableLoadingSplash or onDestroy
        // dismisses it.
        setLoading(this, true);

        setResult(Activity.RESULT_OK);

        // Keeps the display on while the activity window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fills the display metrics cache early, so later size queries reuse it.
        getDisplayMetrics();

        m_rAdManager.Create(this);
    }

    @Override // Activity
    protected void onDestroy()
    {
        LOGi("onDestroy");

        // Releases the billing helper. If none was created, the call throws inside
        // disposeBillingHelper and the exception is only logged.
        disposeBillingHelper();

        // Dismisses the splash and drops the static reference, which would otherwise keep holding
        // a dialog built on this activity.
        setLoading(this, false);
        mProgressDialog = null;

        super.onDestroy();
    }

    /**
     * Static, so it reflects whichever instance last paused or resumed; written only by onPause
     * and onResume.
     */
    static boolean m_bActive;

    @Override // Activity
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        LOGi("onNewIntent");
    }

    @Override // Activity
    protected void onPause()
    {
        super.onPause();

        LOGi("onPause");

        m_bActive = false;
    }

    @Override // Activity
    protected void onResume()
    {
        super.onResume();

        LOGi("onResume");

        m_bActive = true;

        // The layout is set again on every resume, not only in onCreate.
        setContentView(R.layout.main);

        // Is loading?

        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            // If the splash is still up, it gets the same fullscreen treatment, so system bars do
            // not show through the dialog while it covers the game.
            Window window = mProgressDialog.getWindow();

            if (window != null)
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

                /* Let the splash window draw into the display cutout area
					so it is not blocked by the cutout. */

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
            }
        }

        // Remove notifications
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications already posted are cleared whenever the game returns to the foreground;
        // scheduled alarms are left in place.
        nm.cancelAll();

        // Resume sequence: sign in, check remote data and version, fetch network time on its own
        // thread, then request offers. On the first pass the offer request only starts billing
        // setup, and onIabSetupFinished runs the query.
        signInSilently();
        CheckMasterData();
        CheckVersion();
        RefreshInternetTimeAsync();

        beginRequestOffers(m_astrKnownSKUs);
    }

    @Override // Activity
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Focus loss is ignored; immersive mode is reapplied each time focus returns.
        if (!hasFocus) return;

        // Hide the navigation buttons and take us into full screen mode!
        LOGi("GoFullScreen");

        // Sign-in popups are pointed at the currently visible window before the flags change.
        UpdateViewForGPGPopups();

        // Sticky immersive mode shows the bars only briefly after a swipe, and the layout flags
        // keep content laid out as if the bars were absent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }


    /**
     * Single static splash dialog shared by setLoading, onResume and UpdateViewForGPGPopups; a
     * non-null reference does not mean it is showing.
     */
    static ProgressDialog mProgressDialog;

    /**
     * Shows a fresh non-cancelable splash when bLoading is true, otherwise dismisses the current
     * one if any. The context must be an Activity; a failed cast or show throws inside the try and
     * is only logged. The content view is set after show so that it replaces the dialog's default
     * progress layout.
     */
    public static void setLoading(Context context, boolean bLoading)
    {
        try
        {
            if (bLoading)
            {
                Activity act = (Activity) context;
                mProgressDialog = new ProgressDialog(act, R.style.AppTheme);

                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                mProgressDialog.setContentView(R.layout.activity_splash);
            } else if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
            }
        } catch (Exception e)
        {
            LOGe(e.toString());
        }
    }

    /**
     * Public hook that dismisses the splash shown in onCreate.
     */
    public void DisableLoadingSplash()
    {
        setLoading(this, false);
    }


    /**
     * NEW_TASK opens the viewer in its own task instead of on top of the game. If no app handles
     * the URI, startActivity throws and the exception reaches the caller.
     */
    public void openURL(String strURL)
    {
        Uri uriUrl = Uri.parse(strURL);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(launchBrowser);
    }


    /**
     * Schedules a one-off alarm that broadcasts title and text to BiteNotificationReceiver after
     * secondsInFuture. Example: 3600 gives a trigger time 3,600,000 ms after now on the wall
     * clock. RTC_WAKEUP with setAndAllowWhileIdle lets it fire even while the device is idle.
     */
    public void ScheduleLocalNotification(long secondsInFuture, String title, String text)
    {
        LOGi("<NATIVE><NOTIFY> scheduleLocalNotification");

        final String TITLE = "extra_title";
        final String MESSAGE = "extra_message";

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null)
        {
            LOGi("<NATIVE><NOTIFY> couldn't get alarm manager");

            return;
        }

        Intent intent = new Intent(this, BiteNotificationReceiver.class);

        intent.putExtra(TITLE, title);
        intent.putExtra(MESSAGE, text);

        // The post-increment gives each alarm a new request code, so PendingIntents built from the
        // same intent stay distinct instead of overwriting one another under FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, m_iLocalNotificationCounter++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long when = System.currentTimeMillis() + (secondsInFuture * 1000);

        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pendingIntent);
    }

    public void CancelLocalNotifications()
    {
        LOGi("CancelLocalNotifications");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null)
        {
            LOGi("couldn't get alarm manager");

            return;
        }

        // Covers only the codes handed out since the counter was last reset; the counter belongs
        // to this activity instance.
        for (int i = 0; i < m_iLocalNotificationCounter; i++)
        {
            Intent intent = new Intent(this, BiteNotificationReceiver.class);
            // PendingIntent matching ignores extras, so an intent without title and message still
            // matches the one scheduled with the same request code. FLAG_ONE_SHOT would not match:
            // it is part of a PendingIntent's identity, so the flags are the scheduling ones.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.cancel(pendingIntent);
        }

        // Reset so new notifications reuse codes from zero.
        m_iLocalNotificationCounter = 0;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null)
        {
            return;
        }

        // Also removes notifications that have already been shown.
        nm.cancelAll();
    }

    // --- In-App Billing ---------------------------------------------------

    public boolean beginRequestOffers(String[] offers)
    {
        // Stores the offer list first, so a refresh started later by onIabSetupFinished uses it.
        // Returns false while billing is unavailable, after starting setup; otherwise returns
        // refreshInventory's result, which is false if a refresh is already running.
        LOGi("<IAP> beginRequestOffers: " + offers + ", available: " + isStoreAvailable());

        m_astrKnownSKUs = offers;

        if (!isStoreAvailable())
        {
            initIap();
            return false;
        }

        return refreshInventory();
    }

    public boolean isStoreAvailable()
    {
        // A helper alone is not enough, because initIap creates one before its setup has finished.
        return (mHelper != null && m_bStoreAvailable);
    }

    /**
     * Returns the localized price from the merged details, or an empty string when the SKU has no
     * details yet.
     */
    public String getPriceString(String productID)
    {
        if (m_Inventory == null) return "";

        SkuDetails sd = m_Inventory.getSkuDetails(productID);

        if (sd == null)
        {
            return "";
        }

        return sd.getPrice();
    }

    /**
     * True when any owned SKU in the merged inventory has purchase state 0, meaning purchased.
     */
    public boolean hasValidInAppPurchase()
    {
        if (m_Inventory == null) return false;

        List<String> skus = m_Inventory.getAllOwnedSkus();

        for (String sku : skus)
        {
            Purchase p = m_Inventory.getPurchase(sku);

            if (p == null)
            {
                continue;
            }

            if (p.getPurchaseState() == 0)
            {
                // OK ->
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the already-owned list first, so a SKU the store reported as owned during a purchase
     * counts even before a refresh adds its purchase record.
     */
    public boolean hasValidReceipt(String productID)
    {
        if (m_Inventory == null) return false;

        if (m_lAlreadyOwnedSkus.contains(productID))
        {
            return true;
        }

        Purchase p = m_Inventory.getPurchase(productID);

        if (p == null)
        {
            return false;
        }

        return (p.getPurchaseState() == 0);
    }

    /**
     * Returns false at once while the store is unavailable; the outcome of a started purchase
     * arrives later through the purchase listener.
     */
    public boolean beginPurchase(String productID)
    {
        LOGi("<IAP> beginPurchase: " + productID + ", available: " + isStoreAvailable());

        if (!isStoreAvailable())
        {
            return false;
        }

        return beginPurchase_Internal(productID);
    }

    public boolean beginRestorePurchases()
    {
        LOGi("<IAP> beginRestorePurchases, available: " + isStoreAvailable());

        if (!isStoreAvailable())
        {
            return false;
        }

        return beginRestorePurchases_Internal();
    }

    /**
     * Throws away any previous helper, creates one with the key from BiteDownloaderService and
     * starts asynchronous setup that ends in onIabSetupFinished. m_bStoreAvailable stays false
     * until then, so calls in between see the store as unavailable.
     */
    private void initIap()
    {

        m_bStoreAvailable = false;

        // A helper whose setup failed or is still pending is disposed before it is replaced.
        if (mHelper != null) disposeBillingHelper();

        mHelper = new IabHelper(this, BiteDownloaderService.Key());

        try
        {
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(mDebug);

            mHelper.startSetup(this);
        } catch (Exception e)
        {
            LOGe("Exception from IabHelper, disabling in-apps for now. " + e.toString());

            m_bStoreAvailable = false;
        }
    }

    /**
     * Starts a full refresh of every known SKU. It refuses when the store is not set up, when
     * there are no SKUs, or when the queue is non-empty, since that means a refresh is in
     * progress. Otherwise it fills the queue, queries the first batch of up to ten with details
     * and returns true; the query listener continues from there.
     */
    private boolean refreshInventory()
    {
        LOGi("<IAP> BiteNativeActivity::refreshInventory");

        if (!isStoreAvailable())
        {
            LOGi("<IAP> ERROR: Store not available");
            return false;
        }

        if (m_astrKnownSKUs == null || m_astrKnownSKUs.length == 0)
        {
            LOGi("<IAP> ERROR: No products to request");
            return false;
        }

        if (m_SKUsToRequest.size() > 0)
        {
            LOGi("<IAP> ERROR: Request already in progress...");
            return false;
        }

        Collections.addAll(m_SKUsToRequest, m_astrKnownSKUs);

        if (m_SKUsToRequest.size() > 10)
        {
            m_RequestedSKU = m_SKUsToRequest.subList(0, 10);
        } else
        {
            m_RequestedSKU = m_SKUsToRequest;
        }

        // let's query price and owned items in one call
        for (String strRequestedSKU : m_RequestedSKU)
        {
            LOGi("<IAP> BiteNativeActivity::refreshInventory: Requesting: " + strRequestedSKU);
        }

        // Marks this refresh as a details query, which lets the listener retry once without
        // details on failure.
        m_bIapDetailsAvailable = true;

        try
        {
            mHelper.queryInventoryAsync(true, m_RequestedSKU, m_fnQueryListener);
        } catch (Exception e)
        {
            // A query that throws leaves nothing running, so the queue is emptied to allow a later
            // refresh; true is still returned.
            m_SKUsToRequest.clear();
            LOGe("<IAP> BiteNativeActivity::refreshInventory: " + e.toString());
        }

        return true;
    }

    /**
     * Calls consume on every owned purchase and erases each one whose call did not throw; failures
     * are logged and skipped, and true is returned regardless.
     */
    private boolean ConsumePurchases()
    {
        for (String sku : m_Inventory.getAllOwnedSkus())
        {
            Purchase p = m_Inventory.getPurchase(sku);

            if (p == null)
            {
                LOGe("<IAP> ConsumePurchases: Failed to get purchase information on: " + sku);
                continue;
            }

            try
            {
                mHelper.consume(p);
            } catch (Exception e)
            {
                LOGe("<IAP> ConsumePurchases: Failed to consume: " + sku + ": Exception thrown: " + e);
                continue;
            }

            m_Inventory.erasePurchase(sku);

            LOGi("<IAP> ConsumePurchases: Consumed: " + sku + " successfully");
        }

        return true;
    }

    private boolean beginRestorePurchases_Internal()
    {
        return false;
    }

    /**
     * Remembers the SKU for the purchase listener and launches the store flow. The return value is
     * false in every case. Results come through m_fnPurchaseFlowListener, or through
     * PurchaseFailed with code 1 if launching throws.
     */
    private boolean beginPurchase_Internal(String productID)
    {
        LOGi("<IAP> beginPurchase_Internal: " + productID);

        m_strPurchaseSKU = productID;

        try
        {
            mHelper.launchPurchaseFlow(this, productID, IAB_REQUEST_ID, m_fnPurchaseFlowListener);
        } catch (Exception e)
        {
            LOGe("<IAP> beginPurchase_Internal: " + e.toString());

            BiteGlue.PurchaseFailed(m_strPurchaseSKU, 1);
        }

        return false;
    }


    /**
     * Disposes the helper and clears the field even if dispose threw, so isStoreAvailable reports
     * false afterwards.
     */
    private void disposeBillingHelper()
    {
        try
        {
            mHelper.dispose();
        } catch (Exception e)
        {
            LOGe(e.toString());
        }

        mHelper = null;
    }

    // Maps billing response codes to the game's IAP result codes
    static int IapErrorToBite(int iError)
    {
        // Unmapped responses keep 1, the same value beginPurchase_Internal reports when launching
        // throws. Both spellings of user cancellation map to 3.
        int iResult = 1;

        switch (iError)
        {
            case IabHelper.BILLING_RESPONSE_RESULT_OK:
                iResult = 0;
                break;

            case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
            case IabHelper.IABHELPER_USER_CANCELLED:
                iResult = 3;
                break;

            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                iResult = 5;
                break;

            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                iResult = 6;
                break;

            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                iResult = 7;
                break;

            default:
                iResult = 1;
                break;
        }

        return iResult;
    }

    /**
     * Billing gets first pick: if the helper claims the result, handling stops. Otherwise only the
     * sign-in request code is acted on. A returned account goes to onConnected and an ApiException
     * to onDisconnected, and either one clears the m_CloudBusy set by startSignInUI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LOGi("onActivityResult");

        // Pass on the activity result to the helper for handling
        try
        {
            if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data))
            {
                LOGi("<IAP> onActivityResult: req " + requestCode + " res: " + resultCode + ", data = " + data);

                return;
            }
        } catch (Exception e)
        {
            LOGe("<IAP> onActivityResult: " + e.toString());
        }

        if (requestCode == RC_SIGN_IN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try
            {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException)
            {
                onDisconnected();
            }
        }
    }

    // Listener that's called when we finish checking the store availability
    @Override
    public void onIabSetupFinished(IabResult result)
    {
        LOGi("<IAP> onIabSetupFinished: " + result);

        // On failure the store stays unavailable, and the next beginRequestOffers starts setup
        // again.
        if (result.isFailure())
        {
            LOGe("<IAP> Problem setting up In-app Billing: " + result);
            return;
        }

        m_bStoreAvailable = true;

        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
        LOGi("<IAP> In-app Billing set up = " + result);

        // Queries the SKUs already stored by beginRequestOffers, so offers requested before setup
        // finished are still fetched.
        refreshInventory();
    }

    // --- Device info ---------------------------------------------------

    DisplayMetrics m_DisplayMetrics;

    /**
     * Computes the real display metrics once and caches them. If the window manager or display is
     * missing, the zero-filled metrics are cached and returned, so later calls never retry.
     * getRealMetrics covers the full panel, including areas used by system bars.
     */
    private DisplayMetrics getDisplayMetrics()
    {
        if (m_DisplayMetrics != null) return m_DisplayMetrics;

        m_DisplayMetrics = new DisplayMetrics();

        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        if (windowmanager == null)
        {
            return m_DisplayMetrics;
        }

        Display display = windowmanager.getDefaultDisplay();

        if (display == null)
        {
            return m_DisplayMetrics;
        }

        LOGi("<DEVICE><GL> rotation = " + display.getRotation());

        display.getRealMetrics(m_DisplayMetrics);

        LOGi("<DEVICE> density = " + m_DisplayMetrics.density);
        LOGi("<DEVICE> densityDpi = " + m_DisplayMetrics.densityDpi);
        LOGi("<DEVICE> heightPixels = " + m_DisplayMetrics.heightPixels);
        LOGi("<DEVICE> scaledDensity = " + m_DisplayMetrics.scaledDensity);
        LOGi("<DEVICE> widthPixels = " + m_DisplayMetrics.widthPixels);
        LOGi("<DEVICE> xdpi = " + m_DisplayMetrics.xdpi);
        LOGi("<DEVICE> ydpi = " + m_DisplayMetrics.ydpi);

        LOGi("<DEVICE> refresh = " + display.getRefreshRate());

        return m_DisplayMetrics;
    }

    /**
     * Converts pixels to density-independent units and truncates. Example: 1080 px at density
     * 2.625 gives 411.4, returned as 411. With the zero-filled fallback metrics, 0/0f is NaN and
     * the cast yields 0.
     */
    public int getLogicalScreenWidth()
    {
        return (int) (getDisplayMetrics().widthPixels / getDisplayMetrics().density);
    }

    public int getLogicalScreenHeight()
    {
        return (int) (getDisplayMetrics().heightPixels / getDisplayMetrics().density);
    }

    public String getDeviceName()
    {
        return Build.DEVICE;
    }

    public String getDeviceModel()
    {
        return Build.MODEL;
    }

    public String getDeviceBoard()
    {
        return Build.BOARD;
    }

    public int getScreenHeight()
    {
        return getDisplayMetrics().heightPixels;
    }

    public int getScreenWidth()
    {
        return getDisplayMetrics().widthPixels;
    }

    public float getDpiX()
    {
        LOGi("DpiX: " + getDisplayMetrics().xdpi);

        return getDisplayMetrics().xdpi;
    }

    public float getDpiY()
    {
        LOGi("DpiY: " + getDisplayMetrics().ydpi);

        return getDisplayMetrics().ydpi;
    }


    /**
     * Width fraction left after removing the larger horizontal inset from both sides. Example: a
     * 120 px right inset on a 2400 px wide screen gives 0.05, so this returns 0.9.
     */
    public float getSafeInsetWidth()
    {
        if (m_Cutout != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                return 1f - getSafeInsetLeft() * 2f;
            }
        }

        return 1f;
    }

    /**
     * Same rule for height, using the larger of the top and bottom insets.
     */
    public float getSafeInsetHeight()
    {
        if (m_Cutout != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                return 1f - getSafeInsetTop() * 2f;
            }
        }

        return 1f;
    }

    /**
     * Larger of the left and right cutout insets as a fraction of screen width; getSafeInsetWidth
     * applies it to both sides.
     */
    public float getSafeInsetLeft()
    {
        float value = 0f;

        if (m_Cutout != null)
        {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                float left = (float) m_Cutout.getSafeInsetLeft() / getDisplayMetrics().widthPixels;
                float right = (float) m_Cutout.getSafeInsetRight() / getDisplayMetrics().widthPixels;

                value = Math.max(left, right);
            }
        }

        return value;
    }

    /**
     * Example: insets of 80 px top and 0 bottom on a 1600 px high screen give 0.05.
     */
    public float getSafeInsetTop()
    {
        float value = 0f;

        if (m_Cutout != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                float top = (float) m_Cutout.getSafeInsetTop() / getDisplayMetrics().heightPixels;
                float bottom = (float) m_Cutout.getSafeInsetBottom() / getDisplayMetrics().heightPixels;

                value = Math.max(top, bottom);
            }
        }

        return value;
    }


    public String getInternalDataPath()
    {
        return getFilesDir().toString();
    }

    @Override
    public String getPackageName()
    {
        return super.getPackageName();
    }

    /**
     * Decided on the first call and cached. A device counts as a TV when its UI mode is television
     * or when it lacks a touchscreen.
     */
    public boolean isTV()
    {
        if (m_bTV_Initialized) return m_bTV;

        m_bTV_Initialized = true;

        UiModeManager uiModeManager = (UiModeManager) this.getSystemService(UI_MODE_SERVICE);

        if (uiModeManager != null)
        {
            m_bTV = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
            LOGi("<TV> isTV check: " + m_bTV);
        }

        // Check if the device has a touch screen. TV boxes have no touch capability,
        // so they behave like TVs in terms of control and UI navigation.
        if (!m_bTV)
        {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
            {
                LOGi("<TV> Device does not have a touch screen - force TV mode");
                m_bTV = true;
            }
        }

        return m_bTV;
    }

    /**
     * Reads the output buffer size and sample rate once. getProperty can return null, and
     * Integer.parseInt then throws NumberFormatException, so both values fall back to 4096 and
     * 44100. If the audio service is missing, the defaults remain and the flag still prevents
     * another attempt.
     */
    private void InitAudioStats()
    {
        if (m_bAudioStats_Initialized) return;

        m_bAudioStats_Initialized = true;

        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (manager == null)
        {
            return;
        }

        String strFramesPerBuffer = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        String strSampleRate = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        try
        {
            m_iFramesPerBuffer = Integer.parseInt(strFramesPerBuffer);
            m_iSampleRate = Integer.parseInt(strSampleRate);
        } catch (NumberFormatException nfe)
        {
            LOGi("<AUDIO><SLES> PROPERTY_OUTPUT_FRAMES_PER_BUFFER/PROPERTY_OUTPUT_SAMPLE_RATE NumberFormatException, falling back to default values.\n");
            // Both values are reset, since the first parse may have succeeded before the second
            // failed.
            m_iFramesPerBuffer = 4096;
            m_iSampleRate = 44100;
        }

        LOGi("<AUDIO><SLES> framesPerBuffer: " + strFramesPerBuffer + " sampleRate: " + strSampleRate);
    }

    /**
     * Both audio getters run the lazy read first, so either one can be called first.
     */
    public int getAudioFramesPerBuffer()
    {
        InitAudioStats();

        return m_iFramesPerBuffer;
    }

    public int getAudioSampleRate()
    {
        InitAudioStats();

        return m_iSampleRate;
    }

    /**
     * The ad methods pass the position and backend index straight to AdManager.
     */
    public void RequestAd(String pos, int iAdBackend)
    {
        m_rAdManager.RequestAd(pos, iAdBackend);
    }

    public boolean DisplayAd(String pos, int iAdBackend)
    {
        return m_rAdManager.DisplayAd(pos, iAdBackend);
    }

    public boolean hasAvailableAd(String pos, int iAdBackend)
    {
        return m_rAdManager.IsAdReady(pos, iAdBackend);
    }

    public boolean isAdBackendAvailable()
    {
        return m_rAdManager.IsInitialized();
    }

    public boolean isAdBackendAvailable(String pos)
    {
        return m_rAdManager.IsInitialized(pos);
    }

    /**
     * The ad-network identifiers come from string resources.
     */
    public String getChartBoostID()
    {
        return this.getResources().getString(R.string.chartboost_id);
    }

    public String getChartBoostSignature()
    {
        return this.getResources().getString(R.string.chartboost_signature);
    }

    public String getUnityAdsGameID()
    {
        return this.getResources().getString(R.string.unity_ads_gameid);
    }

    public String getAdColonyAppID()
    {
        return this.getResources().getString(R.string.adcolony_app);
    }

    public String getAdColonyZoneID()
    {
        return this.getResources().getString(R.string.adcolony_zone);
    }

    public String getAdMobId()
    {
        return this.getResources().getString(R.string.admob_id);
    }

    public String getAdMobUnitId()
    {
        return this.getResources().getString(R.string.admob_unit);
    }

    /**
     * Runs ReadCloudFileB on AsyncTask's default serial executor, off the main thread, because
     * Tasks.await must not be called on the main thread. Serial execution means queued cloud
     * operations run one after another in call order.
     */
    public void ReadCloudFileA(String _strFilename)
    {
        LOGi("<GP> ReadCloudFileA: calling ReadCloudFileB in AsyncTask...");

        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ReadCloudFileB(_strFilename);
            }
        });
    }

    /**
     * Waits for the named snapshot to be closed, opens it, resolves any conflicts and reads its
     * bytes. It then discards and closes the snapshot and reports 0 with the data. Any exception,
     * including a null snapshot after failed conflict resolution, reports 1 with null. When
     * CloudNotReady is true it returns with no callback at all.
     */
    public void ReadCloudFileB(String strFilename)
    {
        LOGi("<GP> ReadCloudFileB: start...");

        if (CloudNotReady()) return;

        try
        {
            // Open the file
            Snapshot snapshot = processOpenDataOrConflictB(Tasks.await(waitForClosedAndOpen(null, strFilename)), 0);

            LOGi("<GP> ReadCloudFileB: reading data...");

            byte[] data = snapshot.getSnapshotContents().readFully();

            // Discarding rather than committing closes the snapshot without changing its stored
            // contents.
            Tasks.await(SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot));

            LOGi("<GP><SUCCESS> ReadCloudFileB: done");

            BiteGlue.OnCloudRead(strFilename, 0, data);
        } catch (Exception e)
        {
            LOGe("<GP><FAILURE> ReadCloudFileB: " + e);

            BiteGlue.OnCloudRead(strFilename, 1, null);
        }
    }

    /**
     * True while a sign-in attempt is pending.
     */
    public boolean IsCloudBusy()
    {
        return m_CloudBusy;
    }

    /**
     * Availability means signed in: the snapshots client exists only from onConnected until
     * onDisconnected.
     */
    public boolean IsCloudAvailable()
    {
        return (mSnapshotsClient != null);
    }


    /**
     * Queues WriteCloudFileB on the same serial executor as reads.
     */
    public void WriteCloudFileA(String _strFilename, byte _data[], long playTimeMs, String strDescr)
    {
        LOGi("<GP> WriteCloudFileA: calling WriteCloudFileB in AsyncTask...");

        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                WriteCloudFileB(_strFilename, _data, playTimeMs, strDescr);
            }
        });
    }

    /**
     * Overwrites the snapshot contents with dataToSave and commits them with progressValue and
     * strDescription as metadata. progressValue is what processOpenDataOrConflictB compares when
     * resolving conflicts, so the larger value wins. Reports 0 on commit and 1 on any exception.
     */
    public void WriteCloudFileB(String strFilename, byte[] dataToSave, long progressValue, String strDescription)
    {
        LOGi("<GP> WriteCloudFileB: start...");

        if (CloudNotReady()) return;

        try
        {
            // Open the file
            Snapshot snapshot = processOpenDataOrConflictB(Tasks.await(waitForClosedAndOpen(null, strFilename)), 0);

            LOGi("<GP> WriteCloudFileB: Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());

            snapshot.getSnapshotContents().writeBytes(dataToSave);

            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setProgressValue(progressValue)
                .setDescription(strDescription)
                .build();

            Tasks.await(SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange));

            LOGi("<GP><SUCCESS> WriteCloudFileB: Snapshot saved!");

            BiteGlue.OnCloudWrite(strFilename, 0);
        } catch (Exception e)
        {
            LOGe("<GP><FAILED> WriteCloudFileB: " + e);

            BiteGlue.OnCloudWrite(strFilename, 1);
        }
    }

    /**
     * Runs on the calling thread, unlike the A methods, and blocks there on Tasks.await. Existence
     * is a substring match on titles, so a name contained in another title also counts. Status 0
     * means at least one match; 1 means no match or a listing failure.
     */
    public void CloudFileExistsB(String _strFilename)
    {
        LOGi("<GP> CloudFileExists start...");

        if (CloudNotReady()) return;

        List<String> names = new ArrayList<>();

        if (InternalEnumerateCloudFilesB(_strFilename, names, new ArrayList<String>()))
        {
            LOGi("<GP><SUCCESS> CloudFileExists done.");

            BiteGlue.OnCloudExists(_strFilename, names.isEmpty() ? 1 : 0);
        } else
        {
            LOGe("<GP><FAILED> CloudFileExists: There was a problem listing the snapshots");

            BiteGlue.OnCloudExists(_strFilename, 1);
        }
    }


    /**
     * Lists snapshots, possibly from cache since load(false) does not force a reload, and collects
     * the titles containing _strFilename with their descriptions at matching indices. An empty
     * filter matches every title. Returns false only when loading or iterating throws.
     */
    private boolean InternalEnumerateCloudFilesB(String _strFilename, List<String> names, List<String> descriptions)
    {
        try
        {
            // Get list of snapshots

            AnnotatedData<SnapshotMetadataBuffer> cloudSaves = Tasks.await(mSnapshotsClient.load(false));

            // Check the result of the load operation

            if (cloudSaves.isStale())
            {
                LOGi("<GP> InternalEnumerateCloudFilesB: result is stale!");
            }

            SnapshotMetadataBuffer snapshots = cloudSaves.get();

            if (snapshots != null)
            {
                for (SnapshotMetadata snapshotMetadata : snapshots)
                {
                    String strTitle = snapshotMetadata.getTitle();

                    if (!strTitle.contains(_strFilename))
                    {
                        continue;
                    }

                    LOGi("<GP> InternalEnumerateCloudFilesB: " + strTitle + ", meta: " + snapshotMetadata.getDescription());

                    names.add(strTitle);

                    descriptions.add(snapshotMetadata.getDescription());
                }

                // The buffer must be released once its entries have been copied out.
                snapshots.release();
            }

            LOGi("<GP><SUCCESS> InternalEnumerateCloudFilesB done.");
            return true;
        } catch (Exception e)
        {
            LOGe("<GP><FAILED> InternalEnumerateCloudFilesB: There was a problem listing the snapshots: " + e);
            return false;
        }
    }

    /**
     * Volatile because it is written by the sign-in paths and read by the B methods on background
     * threads. Only sign-in sets it: true when an attempt starts, false in onConnected or
     * onDisconnected.
     */
    volatile boolean m_CloudBusy = false;

    /**
     * True when a sign-in attempt is pending or no snapshots client exists; callers then return
     * without any callback.
     */
    private boolean CloudNotReady()
    {
        if (m_CloudBusy)
        {
            LOGe("<GP><FAILURE> Cloud busy!");
            return true;
        }

        if (!IsCloudAvailable())
        {
            LOGe("<GP><FAILURE> Cloud not available!");
            return true;
        }

        return false;
    }

    public void EnumerateCloudFilesA(String strFilter)
    {
        LOGi("<GP> EnumerateCloudFilesA: calling EnumerateCloudFilesB in AsyncTask...");

        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                EnumerateCloudFilesB(strFilter);
            }
        });
    }

    /**
     * Reports names and descriptions as parallel arrays with status 0, or nulls with status 1 if
     * listing failed.
     */
    public void EnumerateCloudFilesB(String strFilenameFilter)
    {
        LOGi("<GP> EnumerateCloudFilesB '" + strFilenameFilter + "' start...");

        if (CloudNotReady()) return;

        List<String> names = new ArrayList<>();
        List<String> meta = new ArrayList<>();

        if (InternalEnumerateCloudFilesB(strFilenameFilter, names, meta))
        {
            LOGi("<GP><SUCCESS> EnumerateCloudFilesB done.");

            BiteGlue.OnCloudList(strFilenameFilter, 0, names.toArray(), meta.toArray());
        } else
        {
            LOGe("<GP><FAILED> InternalEnumerateCloudFilesB: There was a problem listing the snapshots");

            BiteGlue.OnCloudList(strFilenameFilter, 1, null, null);
        }
    }

    public void DeleteCloudFileA(String strFilename)
    {
        LOGi("<GP> DeleteCloudFileA: calling DeleteCloudFileB in AsyncTask...");

        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                DeleteCloudFileB(strFilename);
            }
        });
    }

    /**
     * Opens the snapshot, then deletes either both sides of a conflict or the single opened
     * snapshot. If neither is present nothing is deleted and success is still reported. Any
     * exception reports 1.
     */
    public void DeleteCloudFileB(String _strFilename)
    {
        LOGi("<GP> DeleteCloudFileB: start...");

        if (CloudNotReady()) return;

        try
        {
            SnapshotsClient.DataOrConflict<Snapshot> open = Tasks.await(waitForClosedAndOpen(null, _strFilename));

            if (open.isConflict() && open.getConflict() != null)
            {
                SnapshotMetadata metaData = open.getConflict().getSnapshot().getMetadata();
                Tasks.await(SnapshotCoordinator.getInstance().delete(mSnapshotsClient, metaData));

                SnapshotMetadata conflictingMetaData = open.getConflict().getConflictingSnapshot().getMetadata();
                Tasks.await(SnapshotCoordinator.getInstance().delete(mSnapshotsClient, conflictingMetaData));
            } else if (open.getData() != null)
            {
                SnapshotMetadata metaData = open.getData().getMetadata();

                Tasks.await(SnapshotCoordinator.getInstance().delete(mSnapshotsClient, metaData));
            }

            LOGi("<GP><SUCCESS> DeleteCloudFileB: Snapshot deleted!");

            BiteGlue.OnCloudDelete(_strFilename, 0);
        } catch (Exception e)
        {
            LOGe("<GP><FAILURE> DeleteCloudFileB: Could not delete snapshot?");

            BiteGlue.OnCloudDelete(_strFilename, 1);
        }
    }

    // Google Play Games ----------------------------------------------------------------------------

    private static final int RC_SIGN_IN = 9001;
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on RC_SIGN_IN.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    private GoogleSignInClient mGoogleSignInClient;

    private SnapshotsClient mSnapshotsClient = null;
    private AchievementsClient mAchievementsClient = null;

    /**
     * Set by onConnected and cleared by onDisconnected; the name and ID getters return an empty
     * string without it.
     */
    GoogleSignInAccount mSignedInAccount = null;

    String GetUserDisplayName()
    {
        if (mSignedInAccount == null) return "";

        return mSignedInAccount.getDisplayName();
    }

    String GetUserID()
    {
        if (mSignedInAccount == null) return "";

        return mSignedInAccount.getId();
    }

    /**
     * Picks the view that Play Games popups attach to: the splash dialog's window while it is
     * showing, otherwise the main window. Nothing is set until an account exists, which is why
     * onConnected calls this again.
     */
    private void UpdateViewForGPGPopups()
    {
        LOGi("<GP> UpdateViewForGPGPopups start...");

        View vwPopup = null;

        if ((mProgressDialog != null) && mProgressDialog.isShowing() && (mProgressDialog.getWindow() != null))
        {
            vwPopup = mProgressDialog.getWindow().getDecorView();

            LOGi("<GP> UpdateViewForGPGPopups using progress window view.");
        } else if (getWindow() != null)
        {
            vwPopup = getWindow().getDecorView();

            LOGi("<GP> UpdateViewForGPGPopups using main window view.");
        }

        if (mSignedInAccount != null && vwPopup != null)
        {
            Games.getGamesClient(this, mSignedInAccount).setViewForPopups(vwPopup);
        }

        LOGi("<GP> UpdateViewForGPGPopups done.");
    }

    /**
     * Tries sign-in without UI and marks the cloud busy until the result arrives on the main
     * thread. On failure the interactive flow is shown only the first time, after which the
     * preference is stored as false; later failures go straight to onDisconnected.
     */
    public void signInSilently()
    {
        LOGi("<GP> signInSilently()");

        m_CloudBusy = true;

        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task)
            {
                if (task.isSuccessful())
                {
                    LOGi("<GP> signInSilently(): success");

                    onConnected(task.getResult());
                } else
                {
                    // Player will need to sign-in explicitly using via UI
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    boolean showLoginUI = prefs.getBoolean("gp_show_login_ui", true);

                    if (showLoginUI)
                    {
                        startSignInUI();

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("gp_show_login_ui", false);
                        editor.apply();
                    } else
                    {
                        LOGe("<GP> signInSilently(): failure: " + task.getException());

                        onDisconnected();
                    }
                }
            }
        });
    }

    /**
     * Starts the sign-in activity. Its result comes back through onActivityResult with RC_SIGN_IN,
     * which clears the busy flag.
     */
    public void startSignInUI()
    {
        LOGi("<GP> startSignInUI()");

        m_CloudBusy = true;

        Intent intent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Chains two tasks: wait until the coordinator reports the name closed, then open it by
     * metadata or by filename. The open runs even if waiting failed, because the continuation
     * never reads the first task's result. Every caller here passes null metadata, so the filename
     * is used.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(SnapshotMetadata metadata, String filename)
    {
        boolean hasMetadata = metadata != null && metadata.getUniqueName() != null;

        if (hasMetadata)
        {
            LOGi("<GP> Opening snapshot using metadata: " + metadata);
        } else
        {
            LOGi("<GP> Opening snapshot using filename: " + filename);
        }

        final String toWaitFor = hasMetadata ? metadata.getUniqueName() : filename;

        Task<Result> closeTask =
            SnapshotCoordinator.getInstance()
                .waitForClosed(toWaitFor)
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        LOGe("<GP> There was a problem waiting for the file to close!");
                    }
                });

        return closeTask.continueWithTask(
            new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>()
            {
                @Override
                public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<Result> task)
                {
                    Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask =
                        hasMetadata ?
                            SnapshotCoordinator.getInstance().open(mSnapshotsClient, metadata) :
                            SnapshotCoordinator.getInstance().open(mSnapshotsClient, filename, true);

                    return openTask.addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            LOGe("<GP> " + e.toString());
                        }
                    });
                }
            });
    }

    /**
     * Returns the snapshot when there is no conflict. Otherwise it keeps whichever side has the
     * larger progress value, with ties going to the conflicting snapshot, then resolves and checks
     * the new result again. Example: progress 1200 against 900 keeps the first. After 50 attempts,
     * or on any exception, it returns null.
     */
    Snapshot processOpenDataOrConflictB(SnapshotsClient.DataOrConflict<Snapshot> result, final int attemptCount)
    {
        if (!result.isConflict()) return result.getData(); // OK

        if (attemptCount >= 50)
        {
            LOGe("<GP><FAILURE> processOpenDataOrConflictB: too many conflicts - ABORT!");

            return null;
        }

        try
        {
            LOGe("<GP> processOpenDataOrConflictB: Resolving conflict...");

            SnapshotsClient.SnapshotConflict conflict = result.getConflict();
            Snapshot snapshot = conflict.getSnapshot();
            Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

            Snapshot resolvedSnapshot =
                (snapshot.getMetadata().getProgressValue() > conflictSnapshot.getMetadata().getProgressValue())
                    ? snapshot : conflictSnapshot;

            LOGe("<GP> processOpenDataOrConflictB: waiting for resolve...");

            SnapshotsClient.DataOrConflict<Snapshot> resolveResult =
                Tasks.await(SnapshotCoordinator.getInstance().resolveConflict(
                    mSnapshotsClient,
                    conflict.getConflictId(), resolvedSnapshot));

            LOGe("<GP> processOpenDataOrConflictB: conflict resolved, opening...");

            return processOpenDataOrConflictB(resolveResult, attemptCount + 1);
        } catch (Exception e)
        {
            LOGe("<GP><FAILURE> processOpenDataOrConflictB: " + e);

            return null;
        }
    }

    /**
     * Clears the account and both clients, so IsCloudAvailable turns false and achievement calls
     * stop, then notifies native code.
     */
    private void onDisconnected()
    {
        LOGi("<GP> onDisconnected()");

        m_CloudBusy = false;

        mSignedInAccount = null;
        mSnapshotsClient = null;
        mAchievementsClient = null;

        BiteGlue.OnSignedOut();
    }

    /**
     * Clears the busy flag even when the account is unchanged. A new account object gets fresh
     * snapshot and achievement clients, an updated popup view and an OnSignedIn callback. The same
     * object returns early, without a second callback.
     */
    private void onConnected(GoogleSignInAccount signedInAccount)
    {
        LOGi("<GP> onConnected(): connected to Google APIs");

        m_CloudBusy = false;

        if (mSignedInAccount == signedInAccount)
        {
            return;
        }

        mSignedInAccount = signedInAccount;

        mSnapshotsClient = Games.getSnapshotsClient(this, mSignedInAccount);
        mAchievementsClient = Games.getAchievementsClient(this, mSignedInAccount);

        UpdateViewForGPGPopups();

        BiteGlue.OnSignedIn();

        LOGi("<GP> Sign-in successful!");
    }

    /**
     * Without an achievements client it starts sign-in and returns false. Otherwise it opens the
     * achievements screen once the intent is ready, returning true before that happens.
     */
    boolean ShowAchievementUI()
    {
        if (mAchievementsClient == null)
        {
            startSignInUI();
            return false;
        }

        mAchievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
        {
            @Override
            public void onSuccess(Intent intent)
            {
                startActivityForResult(intent, RC_ACHIEVEMENT_UI);
            }
        });

        return true;
    }

    /**
     * Sends the unlock without waiting; true only means the request was made while signed in.
     */
    boolean AwardAchievement(String strAchId)
    {
        if (mAchievementsClient == null)
        {
            return false;
        }

        mAchievementsClient.unlock(strAchId);

        return true;
    }

    String getRemoteData(String strKey)
    {
        return MasterData.getRemoteData(strKey);
    }

    void setRemoteData(String strKey, String strValue)
    {
        MasterData.setRemoteData(strKey, strValue);
    }

    /**
     * MasterData is initialised again on every resume.
     */
    protected void CheckMasterData()
    {
        LOGi("CheckMasterData");

        MasterData.Init(this);
    }

    /**
     * Shows an update dialog with localized text when BiteVersion rejects the current version.
     */
    protected void CheckVersion()
    {
        LOGi("CheckVersion");

        if (BiteVersion.IsVersionValid(this))
        {
            return;
        }

        String strNewVersionAvailable = getResources().getString(R.string.text_new_version_available);
        String strOk = getResources().getString(R.string.text_button_ok);

        BiteVersion.ShowDialog(this, strNewVersionAvailable, strOk);
    }

    /**
     * Deletes the local expansion file, records its name for BiteDownloaderActivity, sets
     * RESULT_FIRST_USER, then starts the splash screen and finishes. setResult comes before finish
     * so the caller sees this result instead of the RESULT_OK set in onCreate.
     */
    public void forceReDownload(String obbName)
    {
        LOGi("<DL><OBB> forceReDownload: " + obbName);

        // generate filename:

        String filename = Helpers.generateSaveFileName(this, obbName);

        // delete file:

        LOGi("<DL><OBB> delete file: " + filename);

        Helpers.deleteFile(filename);

        BiteDownloaderActivity.setFileToDelete(obbName);

        setResult(Activity.RESULT_FIRST_USER);

        // restart activity:

        Intent intent = new Intent(this, BiteSplashScreen.class);
        startActivity(intent);

        // finish it up:

        finish();
    }

    public String getObbPath()
    {
        return Helpers.getSaveFilePath(this);
    }

    /**
     * Starts a new parameter set, dropping any collected before.
     */
    public void FlurryBegin(String appKey)
    {
        LOGi("<FLURRY> FlurryBegin: " + appKey);

        this.flurryID = appKey;
        this.flurryParams = new HashMap<String, String>();
    }

    /**
     * Does nothing unless FlurryBegin was called; it resets both fields, so later pushes are
     * ignored until the next FlurryBegin.
     */
    public void FlurryEnd(boolean success)
    {
        if (this.flurryID == null)
        {
            return;
        }

        LOGi("<FLURRY> FlurryEnd: " + this.flurryID);

        if (this.flurryParams == null)
        {
            return;
        }

        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> entry : this.flurryParams.entrySet())
        {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        this.flurryID = null;
        this.flurryParams = null;
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public void FlurryPushKeyValue(String key, String value)
    {
        LOGi("<FLURRY> FlurryPushKeyValue = '" + key + "', value = '" + value + "'");

        if (this.flurryParams != null)
        {
            this.flurryParams.put(key, value);
        }
    }


    public void FlurryEndTimer(String name)
    {
        LOGi("<FLURRY> FlurryEndTimer: " + name);
    }


    /**
     * Returns the string error when the package lookup throws or the info is null.
     */
    public String getPackageVersionName()
    {
        String versionName = "error";

        try
        {
            PackageInfo info = this.getPackageManager().getPackageInfo (this.getPackageName (), PackageManager.GET_ACTIVITIES);

            if (info != null)
            {
                versionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {}

        return versionName;
    }


    /**
     * Each call starts a new thread, because network access is not allowed on the main thread. The
     * request to the NTP pool has a 2000 ms timeout, and native code receives the NTP time, or 0
     * on failure.
     */
    public void RefreshInternetTimeAsync()
    {
        try
        {
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    long return_date = 0;

                    if (m_InternetTimeClient.requestTime("pool.ntp.org", 2000))
                    {
                        LOGi("<TIME> getInternetTime success");

                        return_date = m_InternetTimeClient.getNtpTime();
                    } else
                    {
                        LOGe("<TIME> getInternetTime failed");
                    }

                    LOGi("<NATIVE><TIME> Internet Time: " + return_date);

                    BiteGlue.SetInternetTime(return_date);
                }
            };

            t.start();
        } catch (Exception e)
        {
            LOGe(e.toString());
        }
    }
}
