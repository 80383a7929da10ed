/*
 * Runs BillingQuery's purchase and product-details requests for the SUBS type; both throw when the
 * client is not connected or the store answers other than OK.
 */
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/** Subscriptions ("subs"). */
object SubsBillingHelper {
    suspend fun queryPurchases(billingClient: BillingClient?): List<Purchase> =
        BillingQuery.purchases(billingClient, BillingClient.ProductType.SUBS)

    suspend fun queryProductDetails(billingClient: BillingClient?, productIds: List<String>): List<ProductDetails> =
        BillingQuery.productDetails(billingClient, productIds, BillingClient.ProductType.SUBS)
}
