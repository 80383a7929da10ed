/*
 * Runs BillingQuery's purchase and product-details requests for the INAPP type; both throw when
 * the client is not connected or the store answers other than OK.
 */
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/** One-time ("inapp") products. */
object InAppBillingHelper {
    suspend fun queryPurchases(billingClient: BillingClient?): List<Purchase> =
        BillingQuery.purchases(billingClient, BillingClient.ProductType.INAPP)

    suspend fun queryProductDetails(billingClient: BillingClient?, productIds: List<String>): List<ProductDetails> =
        BillingQuery.productDetails(billingClient, productIds, BillingClient.ProductType.INAPP)
}
