package com.example.iaplibrary

import android.app.Application
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.example.iaplibrary.model.IapModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IapConnectorV2Test {
    private val app: Application = RuntimeEnvironment.getApplication()
    private fun log() = ShadowLog.getLogsForTag("IapConnectorV2").map { it.msg }

    @After
    fun unpaidAndSettled() {
        BillingClient.answerPaidInTests = false
        settle()
    }

    @Test
    fun initializeLoadsBothProductsNotPurchased() {
        startIap(app)
        val ids = listOf("removead", "removeadnosale")
        assertEquals(ids, IapConnectorV2.getAllProducts().map { it.productId })
        assertEquals(ids, IapConnectorV2.purchases.map { it.productId })
        assertEquals(ids, IapConnectorV2.purchasesFlow.value.map { it.productId })
        assertTrue(IapConnectorV2.getAllProducts().none { it.isPurchase })
        assertEquals("$0.99", IapConnectorV2.getAllProducts()[0].inAppDetails?.formattedPrice)
        assertEquals(emptyList<String>(), IapConnectorV2.purchaseCache.value)
    }

    @Test
    fun lostConnectionRetriesWithBackoff() {
        startIap(app)
        // A client closed by the app (onStop) is not retried.
        IapConnectorV2.billingClient!!.endConnection()
        IapConnectorV2.retryCount = 0
        BillingStateListener().onBillingServiceDisconnected()
        assertEquals(0, IapConnectorV2.retryCount)

        // A dropped connection: one retry after 1 s, then connected again and the count reset.
        val dropped = BillingClient.newBuilder(app).build()
        IapConnectorV2.billingClient = dropped
        IapConnectorV2.retryCount = 0
        val start = System.currentTimeMillis()
        BillingStateListener().onBillingServiceDisconnected()
        waitFor { IapConnectorV2.billingClient !== dropped && IapConnectorV2.connectionStateName == "CONNECTED" }
        assertTrue(System.currentTimeMillis() - start >= 1_000)
        assertEquals(0, IapConnectorV2.retryCount)

        // A failed setup doubles the wait each time, up to 32 s.
        val failed = BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE).build()
        fun retryAfterFailedSetup(count: Int): String {
            IapConnectorV2.billingClient = BillingClient.newBuilder(app).build()
            IapConnectorV2.retryCount = count
            val before = IapConnectorV2.scopeState.coroutineContext.job.children.toSet()
            BillingStateListener().onBillingSetupFinished(failed)
            waitFor { log().any { it.startsWith("Retrying") && it.endsWith("(retryCount=${count + 1})") } }
            // The waiting retry is cancelled, so that it does not reconnect during a later test.
            (IapConnectorV2.scopeState.coroutineContext.job.children.toSet() - before).forEach { it.cancel() }
            return log().last { it.startsWith("Retrying") }
        }
        assertEquals("Retrying connection in 2000ms (retryCount=2)", retryAfterFailedSetup(1))
        assertEquals("Retrying connection in 32000ms (retryCount=7)", retryAfterFailedSetup(6))
    }

    @Test
    fun unpaidPurchaseFlowReportsThroughCallbacks() {
        val activity = startIap(app)
        val errors1 = mutableListOf<Int>()
        val errors2 = mutableListOf<Int>()
        IapConnectorV2.addSubscribeListener(subscriber(onError = { errors1 += it }))
        IapConnectorV2.addSubscribeListener(subscriber(onError = { errors2 += it }))
        IapConnectorV2.subscribe(activity, "removead")
        waitFor { errors1.isNotEmpty() && errors2.isNotEmpty() }
        assertEquals(listOf(BillingResponseCode.USER_CANCELED), errors1)
        assertEquals(listOf(BillingResponseCode.USER_CANCELED), errors2)
        assertTrue(IapConnectorV2.getAllProducts().none { it.isPurchase })

        var flowOk = false
        var restored: List<IapModel>? = null
        IapConnectorV2.startPurchaseFlow("removead", { flowOk = true }, { _, _ -> })
        IapConnectorV2.restorePurchases({ restored = it }, { _, _ -> })
        waitFor { flowOk && restored != null }
        assertEquals(2, restored!!.size)

        IapConnectorV2.billingClient!!.endConnection()
        var flowCode = 0
        var restoreCode = 0
        IapConnectorV2.startPurchaseFlow("removead", {}, { code, _ -> flowCode = code })
        IapConnectorV2.restorePurchases({}, { code, _ -> restoreCode = code })
        waitFor { flowCode != 0 && restoreCode != 0 }
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, flowCode)
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, restoreCode)
    }

    @Test
    fun paidPurchaseIsAcknowledgedThenCancelledThroughTheProvider() {
        val activity = startIap(app)
        val bought = mutableListOf<IapModel>()
        IapConnectorV2.addSubscribeListener(subscriber(onSuccess = { bought += it }))
        BillingClient.answerPaidInTests = true
        IapConnectorV2.subscribe(activity, "removead")
        waitFor { bought.isNotEmpty() && IapConnectorV2.purchaseCache.value == listOf("removead") }
        assertTrue(bought.single().isPurchase)
        assertTrue(IapConnectorV2.getAllProducts().single { it.productId == "removead" }.isPurchase)
        assertFalse(IapConnectorV2.getAllProducts().single { it.productId == "removeadnosale" }.isPurchase)
        assertTrue(IapConnectorV2.purchaseCheckState.value!!.single().isAcknowledged)

        val result = app.contentResolver.call(PROVIDER, "METHOD_TRIGGER_CANCEL_IAP_LIFETIME", null, null)
        assertTrue(result!!.getBoolean("success"))
        waitFor { IapConnectorV2.purchaseCache.value == emptyList<String>() }
        assertEquals("Huỷ các gói removead thành công !", ShadowToast.getTextOfLatestToast())
        assertTrue(IapConnectorV2.getAllProducts().none { it.isPurchase })
    }

    @Test
    fun oldPurchasesAreAcknowledgedAndNoClientAnswersServiceDisconnected() {
        val activity = startIap(app)
        // A purchase left unacknowledged (bought by another client of the app).
        val other = BillingClient.newBuilder(app).build()
        var connected = false
        other.startConnection(object : com.android.billingclient.api.BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) { connected = true }
            override fun onBillingServiceDisconnected() {}
        })
        waitFor { connected }
        val details = IapConnectorV2.findProductDetails("removeadnosale")!!
        BillingClient.answerPaidInTests = true
        other.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())).build())

        runBlocking { IapConnectorV2.fetchData() }
        waitFor { log().any { it.startsWith("Acknowledge old package") } }
        assertTrue(log().any { it.startsWith("Acknowledge old package") && it.endsWith("code = 0") })
        assertTrue(IapConnectorV2.purchaseCheckState.value!!.single().isAcknowledged)
        var cancelled = false
        IapConnectorV2.cancelLifetimeById("removeadnosale", { cancelled = true }, { _, _ -> })
        waitFor { cancelled }

        val none = runBlocking { IapConnectorV2.acknowledgePurchase(null, "token") }
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, none.responseCode)
        val closed = runBlocking { IapConnectorV2.acknowledgePurchase(other.apply { endConnection() }, "token") }
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, closed.responseCode)
    }

    @Test
    fun initIapTaskWithoutAnswerTimesOutToNotPremium() {
        IapConnectorV2.purchaseCheckState.value = null
        CoroutineScope(Dispatchers.IO).initIapTask(app, CONFIG, 1_000L)
        // The main looper does not run, so the billing service never answers.
        Thread.sleep(300)
        assertNull(IapConnectorV2.purchaseCheckState.value)
        val end = System.currentTimeMillis() + 5_000
        while (IapConnectorV2.purchaseCheckState.value == null && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(emptyList<Any>(), IapConnectorV2.purchaseCheckState.value)
        assertTrue(log().contains("Timeout check IAP after 1000 -> default value not premium"))
    }

    @Test
    fun responseCodesHaveNames() {
        mapOf(
            0 to "OK", 1 to "USER_CANCELED", 2 to "SERVICE_UNAVAILABLE", 3 to "BILLING_UNAVAILABLE",
            4 to "ITEM_UNAVAILABLE", 5 to "DEVELOPER_ERROR", 6 to "ERROR", 7 to "ITEM_ALREADY_OWNED",
            8 to "ITEM_NOT_OWNED", 12 to "NETWORK_ERROR", -1 to "SERVICE_DISCONNECTED",
            -2 to "FEATURE_NOT_SUPPORTED", -3 to "SERVICE_TIMEOUT", 99 to "Not value of code 99",
        ).forEach { (code, name) -> assertEquals(name, IapConnectorV2.getResponseCodeName(code)) }
    }
}
