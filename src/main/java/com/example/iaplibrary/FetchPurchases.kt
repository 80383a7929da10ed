/*
 * Queries in-app and subscription purchases at the same time, as two async children of the
 * caller's scope, and joins them into one list with in-app purchases first.
 */
package com.example.iaplibrary

import billing.InAppBillingHelper
import billing.SubsBillingHelper
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.fetchPurchases(): List<Purchase> {

    val deferredInAppPurchases = async {
        InAppBillingHelper.queryPurchases(
            IapConnectorV2.billingClient
        )
    }

    val deferredSubscriptionsPurchases = async {
        SubsBillingHelper.queryPurchases(
            IapConnectorV2.billingClient
        )
    }

    // Both queries start before either is awaited, so they overlap.
    return deferredInAppPurchases.await() + deferredSubscriptionsPurchases.await()
}
