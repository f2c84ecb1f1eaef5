// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served: a
// bought product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds only a product id and a state, unlike the real Purchase.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String sku;
    private final int purchaseState;

    Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
