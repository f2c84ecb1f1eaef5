// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served: an
// offline store that is always ready and whose catalogue lists one subscription, "premium", with its
// price. Nothing is ever bought through it: launchBillingFlow shows the purchase screen, which
// answers USER_CANCELED, and only a test's own call to markPurchased records a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    /** The store's catalogue: subscriptions by product id, with their formatted prices. */
    private static final Map<String, SkuDetails> subscriptions = new HashMap<>();

    static {
        subscriptions.put("premium", new SkuDetails("premium", "US$2.99"));
    }

    /** Products whose purchase screen was shown, in order. */
    private static final List<String> purchaseScreens = new ArrayList<>();

    /** Purchases recorded by tests, by product id. */
    private static final List<String> purchasedSkus = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: records that the product was bought, as a completed store purchase would. */
    public static synchronized void markPurchased(String sku) {
        purchasedSkus.add(sku);
    }

    /** Test hook: forgets the recorded purchases, so the next test starts unpaid. */
    public static synchronized void clearPurchases() {
        purchasedSkus.clear();
        purchaseScreens.clear();
    }

    /** Test hook: the products whose purchase screen was shown since clearPurchases. */
    public static synchronized List<String> purchaseScreensShown() {
        return new ArrayList<>(purchaseScreens);
    }

    private static synchronized List<Purchase> purchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : purchasedSkus) {
            purchases.add(new Purchase(sku, Purchase.PurchaseState.PURCHASED));
        }
        return purchases;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = purchases();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    /** Answers the asked products that the catalogue lists; only subscriptions are listed. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (SkuType.SUBS.equals(params.getSkuType()) && subscriptions.containsKey(sku)) {
                details.add(subscriptions.get(sku));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /** The purchase screen is never paid: the listener hears USER_CANCELED with no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            purchaseScreens.add(params.getSkuDetails().getSku());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
