/*
 * Queries product details for the configured in-app and subscription ids at the same time in the
 * caller's scope, and returns one list with in-app results first.
 */
package com.example.iaplibrary

import billing.InAppBillingHelper
import billing.SubsBillingHelper
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.fetchProductDetails(): List<ProductDetails> {
    // Only ids whose type is exactly "inapp" or "subs" are queried; an entry with any other type
    // is left out of both lists.
    val inAppIds = IapConnectorV2.iapIdList.filter { it.type == "inapp" }
        .map { it.idProduct }

    val subscriptionIds = IapConnectorV2.iapIdList.filter { it.type == "subs" }
        .map { it.idProduct }

    val deferredInAppDetails = async {
        InAppBillingHelper.queryProductDetails(
            IapConnectorV2.billingClient,
            inAppIds
        )
    }

    val deferredSubscriptionDetails = async {
        SubsBillingHelper.queryProductDetails(
            IapConnectorV2.billingClient,
            subscriptionIds
        )
    }

    // Both queries are started before either is awaited, so they run side by side.
    return deferredInAppDetails.await() + deferredSubscriptionDetails.await()
}
