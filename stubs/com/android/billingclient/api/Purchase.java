// Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing); see BillingClient.java.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Built from plain fields rather than the library's JSON and signature, it holds exactly one
 * product, and its acknowledged flag is a package field that can be set after creation.
 */
public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String productId;
    final String type;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;
    volatile boolean acknowledged;

    Purchase(String productId, String type, String purchaseToken, String orderId, int purchaseState) {
        this.productId = productId;
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getSku() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Purchase(" + productId + ", state=" + purchaseState + ", acknowledged=" + acknowledged + ")";
    }
}
