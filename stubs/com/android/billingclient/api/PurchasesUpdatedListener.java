// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing); see BillingClient.java.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** The list is null when nothing was bought. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
