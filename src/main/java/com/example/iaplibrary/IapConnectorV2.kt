package com.example.iaplibrary

import billing.BillingQuery
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.example.iaplibrary.model.IapModel
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import logging.ErrorLogger
import logging.Logger

object IapConnectorV2 {
    object PurchaseListMerger : FlowCollector<Pair<List<Purchase?>, List<Purchase?>>> {
        override suspend fun emit(value: Pair<List<Purchase?>, List<Purchase?>>) {
            // The pair's second list is passed first.
            val result = runCatching {
                IapConnectorV2.checkPurchases(
                    value.second,
                    value.first
                )
            }
            // Failures are logged and not rethrown, so one bad pair does not stop the collecting
            // flow.
            result.onFailure {
                ErrorLogger.log(it)
            }
        }
    }

    object IgnoreErrorHandler : (Throwable) -> Unit {
        override fun invoke(cause: Throwable) {}
    }

    class AcknowledgeListener(
        private val continuation: CancellableContinuation<BillingResult?>
    ) : AcknowledgePurchaseResponseListener {

        object IgnoreAckErrorHandler : (Throwable) -> Unit {
            override fun invoke(cause: Throwable) {}
        }

        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
            // Resume only while the continuation is still active, so a late or repeated callback
            // after cancellation or completion is dropped rather than resuming twice.
            if (continuation.isActive)
                continuation.resume(billingResult, IgnoreAckErrorHandler)
        }
    }

    private suspend fun acknowledgeOldPurchases(purchases: List<Purchase>?) =
        withContext(Dispatchers.IO) {
            // A null list acknowledges nothing; pending purchases and ones already acknowledged
            // are skipped, and the rest are acknowledged one at a time.
            purchases
                ?.filter { !it.isAcknowledged && it.purchaseState == Purchase.PurchaseState.PURCHASED }
                ?.forEach {
                    val response =
                        acknowledgePurchase(billingClient, it.purchaseToken)
                    Logger.log(
                        "IapConnectorV2",
                        "Acknowledge old package ${it.orderId} code = ${response.responseCode}"
                    )
                }
        }

    private suspend fun fetchProductDetails(
        onSuccess: (List<IapModel>) -> Unit,
        onError: (String, Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        val products = purchasesState.value
        // Queries run concurrently; awaitAll throws on the first query that throws.
        val responseList = products.map {
            async { BillingQuery.query(billingClient, it.productId) }
        }.awaitAll()
        // The first non-OK response decides the error; an empty product list reaches onSuccess
        // with an empty list.
        val result = responseList.find { it.responseCode != BillingResponseCode.OK }
        if (result == null) {
            withContext(Dispatchers.Main) {
                // onSuccess receives the state's products, not the query responses.
                onSuccess(products)
            }
        } else {
            withContext(Dispatchers.Main) {
                onError(result.debugMessage, result.responseCode)
            }
        }
    }

    private suspend fun purchaseFlow(
        productId: String,
        onSuccess: () -> Unit,
        onError: (String, Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        val result = BillingQuery.query(billingClient, productId)
        // Callbacks always run on the main dispatcher.
        withContext(Dispatchers.Main) {
            if (result.responseCode == BillingResponseCode.OK)
                onSuccess()
            else {
                onError(result.debugMessage, result.responseCode)
            }
        }
    }


    private suspend fun fetchData() = withContext(Dispatchers.IO) {
        // Both fetches start before either is awaited, so they run concurrently.
        val listProductId = async { IapConnectorV2.fetchProducts() }
        val listPurchase = async { IapConnectorV2.fetchPurchases() }
        val listPurchaseData = listPurchase.await()
        val productDetailsList = listProductId.await()

        IapConnectorV2.productDetailsState.update { listPurchaseData }
        IapConnectorV2.purchaseCheckState.update { productDetailsList }

        Logger.log("IapConnectorV2", "fetchData : ListPurchasedState =  ${IapConnectorV2.purchaseCheckState.value}")
        Logger.log("IapConnectorV2", "fetchData : ProductDetailsListState =  ${IapConnectorV2.productDetailsState.value}")
    }

}
