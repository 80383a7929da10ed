// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing); see BillingClient.java.
package com.android.billingclient.api;

public final class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    /** The formatted price (the placeholder price). */
    public String b() {
        return BillingClient.PRICE;
    }
}
