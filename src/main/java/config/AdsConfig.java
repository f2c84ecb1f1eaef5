/*
 * Connects a Play Billing client as soon as it is constructed. Once setup succeeds, it looks up
 * the details of the "premium" subscription and the user's existing subscriptions. The two lookups
 * run asynchronously and independently: the details feed launchPurchaseFlow and the cached price,
 * and the purchase list sets the static flags. Each completed purchase flow starts a new purchase
 * query, so the flags are rewritten from what the store reports rather than from the flow's own
 * result. Setup errors, purchase-flow errors and disconnects reach the AdsConfigListener as text.
 */
package config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

import beltavel.main.R;

/**
 * The billing helper. It connects to the store, keeps the subscription state in the static flags
 * (a subscription also turns the ads off) and caches the subscription's formatted price in the
 * default preference "skuPrice".
 */
public class AdsConfig implements BillingClientStateListener, PurchasesUpdatedListener {
    public static final String SUBSCRIPTION_SKU = "premium";

    /**
     * Static, so every instance shares them and other code reads them without a reference to this
     * object; they stay false until a purchase query has succeeded.
     */
    public static boolean subscribed = false;
    public static boolean adsDisabled = false;

    private final Context context;
    private final AdsConfigListener listener;
    private final BillingClient billingClient;
    /** Null until the store has listed the subscription. */
    private SkuDetails subscriptionDetails;

    public AdsConfig(Context context, AdsConfigListener listener) {
        // The application context is kept so that holding this object does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Setup is asynchronous; onBillingSetupFinished or onBillingServiceDisconnected is called
        // later.
        billingClient.startConnection(this);
    }

    public boolean isReady() {
        return billingClient.isReady();
    }

    public void launchPurchaseFlow(Activity activity) {
        // Until the details query has answered, no purchase can start, and the user gets the
        // unavailable message instead.
        if (subscriptionDetails == null) {
            listener.onMessage(context.getString(R.string.subscriptionUnavailable));
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(subscriptionDetails)
                .build();
        billingClient.launchBillingFlow(activity, params);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onMessage(billingResult.getDebugMessage());
            return;
        }
        // Purchases are queried only after a successful setup, because the client cannot answer
        // before then.
        queryPurchases();

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SUBSCRIPTION_SKU))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                    return;
                }
                for (SkuDetails details : skuDetailsList) {
                    if (SUBSCRIPTION_SKU.equals(details.getSku())) {
                        subscriptionDetails = details;
                        // Written with apply, which saves in the background; readers of "skuPrice"
                        // get the price text as the store formatted it.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putString("skuPrice", details.getPrice());
                        editor.apply();
                    }
                }
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only the message is sent; subscriptionDetails and the flags keep their last values.
        listener.onMessage(context.getString(R.string.billingDisconnected));
    }

    /**
     * A finished purchase flow re-reads every purchase, so the flags follow the store.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        } else {
            listener.onMessage(billingResult.getDebugMessage());
        }
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                boolean hasSubscription = false;
                // A subscription counts only when its purchase state is PURCHASED, so a pending
                // purchase leaves both flags false.
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && purchase.getSkus().contains(SUBSCRIPTION_SKU)) {
                        hasSubscription = true;
                    }
                }
                // Both flags are overwritten on every successful query, so a subscription that is
                // no longer listed turns the ads back on.
                subscribed = hasSubscription;
                adsDisabled = hasSubscription;
            }
        });
    }
}
