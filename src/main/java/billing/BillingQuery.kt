/*
 * Turns BillingClient's callback queries into suspend calls through suspendCancellableCoroutine.
 * query never throws when the client is disconnected; instead it returns a SERVICE_DISCONNECTED
 * result, and it takes the product type from IapConnectorV2.iapIdList. purchases and
 * productDetails need a connected client, checked by connected, and turn any answer other than OK
 * into an IllegalStateException through checked. details is the product-details request that query
 * and productDetails share.
 */
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.example.iaplibrary.IapConnectorV2
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Billing requests of the IAP package, as suspend calls. */
object BillingQuery {

    /** The store's answer for one product (a details query of its configured type). */
    suspend fun query(billingClient: BillingClient?, productId: String): BillingResult {
        // A null client also fails this test, because a null connectionState never equals
        // CONNECTED.
        if (billingClient?.connectionState != BillingClient.ConnectionState.CONNECTED) {
            return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("BillingClient not connected")
                .build()
        }
        // The first iapIdList entry with this id supplies the type; an id that is not listed is
        // queried as INAPP.
        val type = IapConnectorV2.iapIdList.find { it.idProduct == productId }?.type ?: BillingClient.ProductType.INAPP
        return details(billingClient, listOf(productId), type).first
    }

    /** Throws unless the store answers OK, so that "not known yet" is never read as "nothing owned". */
    internal suspend fun purchases(billingClient: BillingClient?, type: String): List<Purchase> {
        val client = connected(billingClient)
        // The callback resumes the coroutine exactly once, with the result and list together as a
        // Pair. No cancellation handler is registered, so cancelling the coroutine does not stop
        // the store request.
        val (result, list) = suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { r, l ->
                cont.resume(r to l)
            }
        }
        return checked(result, list)
    }

    internal suspend fun productDetails(
        billingClient: BillingClient?,
        productIds: List<String>,
        type: String
    ): List<ProductDetails> {
        // An empty id list returns before the connection check, so it yields an empty list even
        // when the client is disconnected.
        if (productIds.isEmpty()) return emptyList()
        val (result, list) = details(connected(billingClient), productIds, type)
        return checked(result, list)
    }

    private suspend fun details(
        client: BillingClient,
        productIds: List<String>,
        type: String
    ): Pair<BillingResult, List<ProductDetails>> = suspendCancellableCoroutine { cont ->
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { r, l ->
            cont.resume(r to l)
        }
    }

    /**
     * A null client and a client in any state other than CONNECTED both throw.
     */
    private fun connected(billingClient: BillingClient?): BillingClient =
        billingClient?.takeIf { it.connectionState == BillingClient.ConnectionState.CONNECTED }
            ?: throw IllegalStateException("BillingClient not connected")

    /**
     * The list is returned only for OK; any other code, for example SERVICE_UNAVAILABLE, throws
     * with the code and debug message in the text.
     */
    private fun <T> checked(result: BillingResult, list: List<T>): List<T> =
        if (result.responseCode == BillingClient.BillingResponseCode.OK) list
        else throw IllegalStateException("Billing answered ${result.responseCode}: ${result.debugMessage}")
}
