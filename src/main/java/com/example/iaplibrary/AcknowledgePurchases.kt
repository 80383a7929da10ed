/*
 * Acknowledges purchases one at a time, suspending on each. On an OK response, it attaches the
 * purchase to the first model in purchasesFlow whose productId the purchase lists, then stores
 * that model.
 */
package com.example.iaplibrary

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase

internal suspend fun acknowledgePurchases(purchases:List<Purchase>) = with(IapConnectorV2) {
    purchases.forEach { purchase ->
        val acknowledgeResult = acknowledgePurchase(
            billingClient = billingClient,
            purchaseToken = purchase.purchaseToken
        )

        // waitAndRefresh runs on every path: a matched model, no match, or a failed acknowledge,
        // which also goes to reportError.
        if (acknowledgeResult.responseCode == BillingResponseCode.OK) {
            // Gắn purchase vào IapModel có productId khớp
            purchasesFlow.value.find { model ->
                purchase.products.contains(model.productId)
            }?.apply {
                applyPurchase(purchase = purchase)
                updateIapModel(this)
                waitAndRefresh()
            } ?: waitAndRefresh()
        } else {
            waitAndRefresh()
            reportError(acknowledgeResult.responseCode, acknowledgeResult.debugMessage)
        }
    }
}
