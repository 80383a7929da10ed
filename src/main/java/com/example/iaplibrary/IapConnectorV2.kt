/*
 * Connects to Google Play Billing, keeps the fetched product details and the raw purchase list in
 * two state flows, and turns every change of either into a list of IapModel and a LiveData of
 * purchased product ids. A collector started in init combines both flows and runs checkPurchases
 * on each emission, which also acknowledges paid purchases and cancels the purchase-check timeout.
 * initialize must run first: it stores the Application, reads the JSON product config into
 * iapIdList, starts the timeout job and opens the connection. A process lifecycle observer
 * reconnects on start and ends the connection on stop, and result callbacks are posted on the main
 * dispatcher.
 */
package com.example.iaplibrary

import billing.BillingQuery
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.example.iaplibrary.model.IapModel
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import logging.ErrorLogger
import logging.Logger
import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.example.iaplibrary.model.IapIdModel
import com.example.iaplibrary.model.SubModel
import com.example.iaplibrary.model.TypeSub
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.pow
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.ExceptionLogger
import androidx.lifecycle.LiveData
import com.android.billingclient.api.ConsumeParams

object IapConnectorV2 {
    /**
     * Both flows are StateFlows, so combine emits at once with their initial values; the first run
     * therefore sees null purchases, builds every product without a purchase and posts null ids.
     */
    object PurchaseListMerger : FlowCollector<Pair<List<ProductDetails>, List<Purchase>?>> {
        override suspend fun emit(value: Pair<List<ProductDetails>, List<Purchase>?>) {
            // The purchases are merged into the configured products; the details are read
            // through findProductDetails.
            val result = runCatching {
                IapConnectorV2.checkPurchases(
                    value.second,
                    iapIdList
                )
            }
            result.onFailure {
                ErrorLogger.log(it)
            }
        }
    }

    /**
     * Passed as the onCancellation handler of resume; nothing needs releasing if the waiting
     * coroutine was cancelled.
     */
    object IgnoreErrorHandler : (Throwable) -> Unit {
        override fun invoke(cause: Throwable) {}
    }

    /**
     * Bridges the acknowledge callback to a suspended caller of acknowledgePurchase.
     */
    class AcknowledgeListener(
        private val continuation: CancellableContinuation<BillingResult>
    ) : AcknowledgePurchaseResponseListener {

        object IgnoreAckErrorHandler : (Throwable) -> Unit {
            override fun invoke(cause: Throwable) {}
        }

        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
            // A callback that arrives after the caller was cancelled is dropped.
            if (continuation.isActive)
                continuation.resume(billingResult, IgnoreAckErrorHandler)
        }
    }

    /**
     * Acknowledges, one after another on IO, each PURCHASED purchase that is not yet acknowledged;
     * a null list or pending purchases do nothing. A failed response is only logged and is not
     * retried here.
     */
    private suspend fun acknowledgeOldPurchasesCoroutine(purchases: List<Purchase>?) =
        withContext(Dispatchers.IO) {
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

    /**
     * Reads the products already in _purchasesState rather than refetching them, queries each id
     * in parallel and reports the first non-OK response; an empty list succeeds with an empty
     * result. Both callbacks run on Main.
     */
    private suspend fun restorePurchasesCoroutine(
        onSuccess: (List<IapModel>) -> Unit,
        onError: (Int, String) -> Unit
    ) = withContext(Dispatchers.IO) {
        val products = _purchasesState.value
        val responseList = products.map {
            async { BillingQuery.query(billingClient, it.productId) }
        }.awaitAll()
        val result = responseList.find { it.responseCode != BillingResponseCode.OK }
        if (result == null) {
            withContext(Dispatchers.Main) {
                onSuccess(products)
            }
        } else {
            withContext(Dispatchers.Main) {
                onError(result.responseCode, result.debugMessage)
            }
        }
    }

    /**
     * Queries the one product on IO and reports the OK or failing response on Main.
     */
    private suspend fun purchaseFlowCoroutine(
        productId: String,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit
    ) = withContext(Dispatchers.IO) {
        val result = BillingQuery.query(billingClient, productId)
        withContext(Dispatchers.Main) {
            if (result.responseCode == BillingResponseCode.OK)
                onSuccess()
            else {
                onError(result.responseCode, result.debugMessage)
            }
        }
    }


    /**
     * Product details and purchases are fetched concurrently, and both are awaited before either
     * state is written.
     */
    private suspend fun fetchDataCoroutine() = withContext(Dispatchers.IO) {
        val listProductId = async { fetchProductDetails() }
        val listPurchase = async { fetchPurchases() }
        val listPurchaseData = listPurchase.await()
        val productDetailsList = listProductId.await()

        // Each update can make the combined flow emit, so checkPurchases may run once with new
        // details and old purchases and again with both.
        IapConnectorV2.productDetailsState.update { productDetailsList }
        IapConnectorV2.purchaseCheckState.update { listPurchaseData }

        Logger.log("IapConnectorV2", "fetchData : ListPurchasedState =  ${IapConnectorV2.purchaseCheckState.value}")
        Logger.log("IapConnectorV2", "fetchData : ProductDetailsListState =  ${IapConnectorV2.productDetailsState.value}")
    }


    /**
     * Set by initialize or readIapConfig; createBillingClient before either of them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var application: Application
    /**
     * Ties the billing connection to the whole process being visible rather than to any one
     * Activity.
     */
    private val applicationStateObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            Logger.log(TAG, "Application Start -> Auto start connection billing.")
            startBillingConnection()
        }

        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
            Logger.log(TAG, "Application Stop -> Auto disconnect connection billing.")
            // The client object is kept after endConnection, so the next onStart falls into the
            // else branch of startBillingConnection and builds a new client.
            billingClient?.endConnection()
        }
    }

    /**
     * Replaced by createBillingClient on every new connection; null until the first connection
     * attempt.
     */
    internal var billingClient: BillingClient? = null
    /**
     * Held so that checkPurchases can cancel the timeout once real purchases arrive.
     */
    internal var checkTimeoutJob: Job? = null

    // -------------------------------
    // State Flows
    // -------------------------------
    private val _purchasesState = MutableStateFlow<List<IapModel>>(emptyList())
    /**
     * A snapshot of the current models; it is not updated after it is read.
     */
    val purchases: List<IapModel>
        get() = _purchasesState.value
    val purchasesFlow: StateFlow<List<IapModel>>
        get() = _purchasesState.asStateFlow()

    private val _productDetailsState = MutableStateFlow<List<ProductDetails>>(emptyList())

    /**
     * Exposes the mutable flow itself, so any write here also triggers the merge.
     */
    val productDetailsState get() = _productDetailsState

    /**
     * null means the purchases are not known yet, while an empty list means none are owned;
     * waitAndRefresh relies on this difference.
     */
    private val _purchaseCheckState = MutableStateFlow<List<Purchase>?>(null)
    val purchaseCheckState get() = _purchaseCheckState

    // ================================================================
    // Danh sách productId đã mua (PURCHASED), cập nhật sau mỗi lần check purchases
    // ================================================================
    private val purchaseCacheState = MutableLiveData<List<String>?>(null)

    /**
     * A copy-on-write list, so the merger can iterate it while readConfigFile clears and refills
     * it; a reader between clear and addAll sees an empty list.
     */
    internal val iapIdList = CopyOnWriteArrayList<IapIdModel>()

    /**
     * Used only to make log lines readable; a client that exists but reports no matching state
     * gives "UNKNOW".
     */
    val connectionStateName: String
        get() = when (billingClient?.connectionState) {
            BillingClient.ConnectionState.CONNECTED -> "CONNECTED"
            BillingClient.ConnectionState.CONNECTING -> "CONNECTING"
            BillingClient.ConnectionState.CLOSED -> "CLOSED"
            BillingClient.ConnectionState.DISCONNECTED -> "DISCONNECTED"
            null -> "BILLING IS NULL"
            else -> "UNKNOW"
        }

    // -------------------------------
    // Config và các đối tượng cơ bản
    // -------------------------------
    private const val TAG = "IapConnectorV2"

    /**
     * These settings change only through initialize or readIapConfig.
     */
    var configPath: String? = null
        private set
    var localConfigEnabled = false
        private set
    private var autoObserverCheckPurchase = true
    var timeoutCheckPurchase = 4_000L
        private set
    /**
     * Logs any exception that escapes a coroutine launched in scopeState.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        ExceptionLogger.instance.log(throwable)
    }
    /**
     * With a SupervisorJob, one failing child does not cancel the scope or its other children.
     */
    private val supervisorJob = SupervisorJob()
    val scopeState = CoroutineScope(supervisorJob + Dispatchers.IO + exceptionHandler)

    internal val subscribeListeners = CopyOnWriteArrayList<SubscribeInterface>()

    // === MERGE KẾT QUẢ ===
    init {

        // coroutine để merge kết quả IAP
        scopeState.launch {
            _productDetailsState.combine(_purchaseCheckState) { details, purchases ->
                Pair(details, purchases)
            }.collect(PurchaseListMerger)
        }
    }

    /** Khởi tạo connection */
    fun initialize(
        application: Application,
        pathJson: String,
        timeoutCheckPurchase: Long,
        localConfigEnabled: Boolean
    ) {
        // Fields are set before anything is launched, so the coroutine and the lifecycle observer
        // see the new values.
        this.application = application
        this.timeoutCheckPurchase = timeoutCheckPurchase
        configPath = pathJson
        this.localConfigEnabled = localConfigEnabled

        // Adding an observer to the process lifecycle must happen on the main thread, so
        // initialize must be called there; if the process is already started, onStart fires at
        // once and starts the connection before the config is read.
        if (autoObserverCheckPurchase) registerLifecycleObserver()

        // Order matters: the product ids must be loaded before a merge can map them, and the
        // timeout job must be stored before purchases arrive so that it can be cancelled.
        scopeState.launch {
            try {
                readConfigFile(application, pathJson)
                checkTimeoutJob = startCheckTimeout()
                startBillingConnection()
            } catch (e: Exception) {
                // If reading the config throws, neither the timeout job nor the connection from
                // this call is started.
                ExceptionLogger.instance.log(e)
            }
        }
    }

    /**
     * Returns the same LiveData instance each time, so observers added at any point get later
     * posts.
     */
    val purchaseCache: MutableLiveData<List<String>?>
        get() = purchaseCacheState

    /**
     * A linear search over the current details; returns null before details are fetched or for an
     * id the store did not return.
     */
    fun findProductDetails(productId: String): ProductDetails? {
        return _productDetailsState.value.find { it.productId == productId }
    }

    // -------------------------------
    // Lifecycle Observer
    // -------------------------------
    private fun registerLifecycleObserver() {
        // Xoá observer cũ đi để tránh bị đăng ký chồng chéo nhiều lần nếu người dùng gọi init lại
        ProcessLifecycleOwner.get().lifecycle.removeObserver(applicationStateObserver)
        // The remove above makes repeated calls leave exactly one registration.
        ProcessLifecycleOwner.get().lifecycle.addObserver(applicationStateObserver)
    }

    // -------------------------------
    // Connection & Initialization
    // -------------------------------

    @Synchronized
    internal fun startBillingConnection() {
        Logger.log(TAG, "Billing Service prepare connection with state =  $connectionStateName")

        when (billingClient?.connectionState) {
            BillingClient.ConnectionState.CONNECTED -> {
                // Already connected: no new client is created, and awaitConnection runs in a new
                // coroutine.
                scopeState.launch { awaitConnection() }
            }

            BillingClient.ConnectionState.CONNECTING -> {
                Logger.log(TAG, "Billing Service already connecting, skip new startConnection ... wait")
                // A second startConnection on a client that is still connecting is avoided; the
                // listener of the first attempt handles the result.
                return
            }

            else -> {
                // Covers no client yet, DISCONNECTED and CLOSED; the old client is replaced by a
                // fresh one.
                createBillingClient()
                billingClient?.startConnection(BillingStateListener())
            }
        }
    }

    val isLocalConfigEnabled: Boolean
        get() {
            return localConfigEnabled
        }
    /**
     * Replaces the whole shared list and returns that same list, not a copy.
     */
    private fun readConfigFile(
        context: Context,
        path: String,
    ): CopyOnWriteArrayList<IapIdModel> {
        iapIdList.clear()
        iapIdList.addAll(IapIdModel.getDataInput(context, path))
        Logger.log(TAG, "Read file json config iap = $iapIdList")
        return iapIdList
    }

    /**
     * Subscribers are always notified on the main dispatcher, whatever thread calls this.
     */
    internal fun updateIapModel(iapModel: IapModel) {
        scopeState.launch(Dispatchers.Main) { notifySubscribers(iapModel) }
    }

    internal fun reportError(codeError: Int, error: String) {
        scopeState.launch(Dispatchers.Main) { notifySubscribersError(codeError, error) }
    }



    // -------------------------------
    // Billing Step
    // -------------------------------
    // === MANAGE BILLING CLIENT ===

    /**
     * Tạo mới BillingClient và các listener cần thiết
     */
    private fun createBillingClient() {
        // Billing results for purchases are sent to the listener set here. OK with a non-null list
        // goes to handlePurchasesUpdated; any other case, including USER_CANCELED or OK with a
        // null list, is reported as an error with its code and message.
        billingClient = BillingClient.newBuilder(application)
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
                    scopeState.launch { handlePurchasesUpdated(purchases) }
                } else {
                    reportError(billingResult.responseCode, billingResult.debugMessage)
                }
            }
            .enablePendingPurchases()
            .build()
    }

    /**
     * Each of these three finders returns the offer of one TypeSub (Base, Sale or Trail) for a
     * SUBS product, or null when the product is not a subscription or has no such offer.
     */
    private fun findSubscriptionBase(productId: String): SubModel? =
        _purchasesState.value.find { it.productId == productId && it.type == BillingClient.ProductType.SUBS }
            ?.subscriptionDetails?.find { it.typeSub == TypeSub.Base }

    private fun findSubscriptionSale(productId: String): SubModel? =
        _purchasesState.value.find { it.productId == productId && it.type == BillingClient.ProductType.SUBS }
            ?.subscriptionDetails?.find { it.typeSub == TypeSub.Sale }

    private fun findSubscriptionTrial(productId: String): SubModel? =
        _purchasesState.value.find { it.productId == productId && it.type == BillingClient.ProductType.SUBS }
            ?.subscriptionDetails?.find { it.typeSub == TypeSub.Trail }

    /**
     * Xử lý kết quả truy vấn purchases
     */
    fun checkPurchases(
        purchases: List<Purchase>?,
        productList: List<IapIdModel>
    ): Pair<List<String>?, List<IapModel>> {
        // 1) acknowledge old purchases
        scopeState.launch { acknowledgeOldPurchasesCoroutine(purchases) }

        // 2) lấy danh sách sản phẩm đã mua (chỉ những purchase ở trạng thái PURCHASED)
        val listAllIdPurchase = purchases
            ?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            ?.flatMap { it.products }
            ?.distinct()

        // nếu thành công, huỷ job timeout (nếu đang chạy)
        if (listAllIdPurchase != null) {
            // Only a non-null list counts as success; after cancelling, the field is cleared so
            // later calls skip this step.
            checkTimeoutJob?.takeIf { it.isActive }?.let {
                Logger.log(TAG, "Check Purchase success = $listAllIdPurchase -> Cancel job check timeout")
                it.cancel()
                checkTimeoutJob = null
            }
        }

        // 3) map IapModel (firstOrNull trả về Purchase?)
        val allProducts = IapModel.convertDataToProductPremium(productList)
            .map { iap ->
                val currentPurchase = purchases?.firstOrNull { p -> p.products.contains(iap.productId) }
                // Example: purchase A PURCHASED with products [p1, p2] and purchase B PENDING with
                // [p3] give ids [p1, p2], yet the model for p3 still receives B, because this
                // lookup does not filter by state.
                iap.applyPurchase(currentPurchase)
            }

        // 4) cập nhật state, log và trả kết quả
        _purchasesState.value = allProducts
        // cập nhật cache
        purchaseCache.postValue(listAllIdPurchase)
        Logger.log(TAG, "List ID Product purchase = $listAllIdPurchase")
        Logger.log(TAG, "List All Product = $allProducts")
        return Pair(listAllIdPurchase, allProducts)
    }
    // -------------------------------
    // Fetch & Check Timeout
    // -------------------------------


    suspend fun fetchData() {
        // Returns once the work is launched, so callers see the result only through the state
        // flows.
        scopeState.launch { fetchDataCoroutine() }
    }

    suspend fun requestProductDetails() {
        // Unlike fetchData, this waits for the fetch in the caller's coroutine.
        coroutineScope { fetchProductDetails() }
    }

    suspend fun requestPurchases() {
        coroutineScope { fetchPurchases() }
    }

    fun startCheckTimeout(): Job {
        // The returned Job is what checkPurchases cancels once purchases are known.
        return scopeState.launch { waitAndRefresh() }
    }

    // -------------------------------
    // Purchase Flow
    // -------------------------------
    /** Truy vấn lại purchases và trả kết quả qua callback */
    fun restorePurchases(
        onOk: (List<IapModel>) -> Unit,
        onFailed: (Int, String) -> Unit
    ) {
        scopeState.launch { restorePurchasesCoroutine(onOk, onFailed) }
    }

    fun startPurchaseFlow(
        productId: String,
        onOk: () -> Unit,
        onFailed: (Int, String) -> Unit
    ) {
        scopeState.launch { purchaseFlowCoroutine(productId, onOk, onFailed) }
    }

    /**
     * Does nothing if the details for productId have not been fetched. The outcome is not returned
     * here; it reaches the purchases listener set in createBillingClient.
     */
    private fun launchBillingFlow(activity: Activity, productId: String, idToken: String) {
        findProductDetails(productId)?.let {
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                    setProductDetails(it)
                    // An offer token is set only for subscriptions; a one-time product ignores
                    // idToken.
                    if (it.productType == BillingClient.ProductType.SUBS) setOfferToken(idToken)
                }.build()
            )
            billingClient?.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                    .build()
            )
        }
    }

    fun addSubscribeListener(listener: SubscribeInterface) {
        // addIfAbsent compares by equals, so adding the same listener twice keeps one entry.
        subscribeListeners.addIfAbsent(listener)
    }
    // -------------------------------
    // Subscription
    // -------------------------------
    fun subscribe(activity: Activity, productId: String, typeSub: TypeSub = TypeSub.Base) {
        // Example: typeSub Trail with no trial offer falls back to the base token, and with no
        // base offer either the token is an empty string.
        var offerIdToken = findSubscriptionBase(productId)?.offerIdToken ?: ""
        when (typeSub) {
            TypeSub.Trail -> offerIdToken = findSubscriptionTrial(productId)?.offerIdToken ?: offerIdToken
            TypeSub.Sale -> offerIdToken = findSubscriptionSale(productId)?.offerIdToken ?: offerIdToken
            else -> {}
        }
        launchBillingFlow(activity, productId, offerIdToken)
    }

    /**
     * Suspends until the acknowledge callback answers. A null or unconnected client answers at
     * once with SERVICE_DISCONNECTED and never contacts the service.
     */
    suspend fun acknowledgePurchase(billingClient: BillingClient?, purchaseToken: String): BillingResult =
        suspendCancellableCoroutine { cont ->
            if (billingClient == null || billingClient.connectionState != BillingClient.ConnectionState.CONNECTED) {
                val error = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("BillingClient not connected")
                    .build()
                cont.resume(error, IgnoreErrorHandler)
                return@suspendCancellableCoroutine
            }

            val ackPurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
            // The listener resumes cont with whatever result the service reports.
            billingClient.acknowledgePurchase(ackPurchaseParams, AcknowledgeListener(cont))
        }
    // -------------------------------
    // Helpers
    // -------------------------------

    /** Map responseCode -> readable name */
    fun getResponseCodeName(code: Int): String = when (code) {
        BillingResponseCode.OK -> "OK"
        BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingResponseCode.ERROR -> "ERROR"
        BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
        BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
        BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR"
        BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
        BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
        else -> "Not value of code $code"
    }

    /**
     * Grows by one for each scheduled retry and sets the backoff exponent.
     */
    internal var retryCount = 0
    private val maxRetryDelay = 32_000L // 32s

    internal fun retryConnection() {
        // Retries only from DISCONNECTED; a client that is CONNECTING, CONNECTED, CLOSED or null
        // is left alone.
        if (billingClient?.connectionState == BillingClient.ConnectionState.DISCONNECTED) {
            // Exponential backoff: 1s, 2s, 4s, ... tối đa maxRetryDelay
            val delayMillis = (1000L * 2.0.pow(retryCount)).toLong().coerceAtMost(maxRetryDelay)
            retryCount++
            scopeState.launch { retryConnectionDelay(delayMillis) }
        }
    }

    // -------------------------------
    // Members the other files call
    // -------------------------------
    val instance: IapConnectorV2
        get() = this

    /**
     * Same value as the purchases property.
     */
    fun getAllProducts(): List<IapModel> = _purchasesState.value

    /** Posted (the ids of the purchased products) after each merge of the product list. */
    fun getProductsLiveData(): LiveData<List<String>?> = purchaseCache

    /**
     * Loads the config and stores the Application without starting the connection or the timeout
     * job.
     */
    internal fun readIapConfig(application: Application, strMapIapProduct: String): List<IapIdModel> {
        this.application = application
        configPath = strMapIapProduct
        return readConfigFile(application, strMapIapProduct)
    }

    /**
     * Connecting triggers the same parallel fetch that initialize's timeout job runs.
     */
    internal suspend fun handleBillingConnected() = fetchDataCoroutine()

    /** Only paid purchases are acknowledged; a pending one is not owned yet. */
    internal suspend fun handlePurchasesUpdated(purchases: List<Purchase>) =
        acknowledgePurchases(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })

    /**
     * Refreshes the data; if the purchases are still unknown after timeoutCheckPurchase, the state
     * becomes an empty list (not premium).
     */
    internal suspend fun waitAndRefresh() {
        // A CancellationException is rethrown so that cancelling this job from checkPurchases
        // stops it; other errors are only logged, so the timeout below still applies.
        try {
            fetchDataCoroutine()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ExceptionLogger.instance.log(e)
        }
        // The delay is taken once, and only if the fetch left purchases unknown.
        if (_purchaseCheckState.value == null) {
            delay(timeoutCheckPurchase)
            if (_purchaseCheckState.value == null) {
                Logger.log(TAG, "Timeout check IAP after $timeoutCheckPurchase -> default value not premium")
                // The empty list triggers a merge in which no product is purchased; that merge
                // also cancels this job, which is already ending.
                _purchaseCheckState.update { emptyList() }
            }
        }
    }

    /** Consumes every owned one-time product, so that it can be bought again. */
    fun cancelAllLifetime(onSuccess: (List<IapModel>) -> Unit, onError: (String, Int) -> Unit) {
        // Consumes the owned INAPP products one after another; every consume runs, and the first
        // failure is reported. onSuccess receives the models as they were before consuming.
        scopeState.launch {
            val owned = _purchasesState.value.filter { it.isPurchase && it.type == BillingClient.ProductType.INAPP }
            val failed = owned.map { consumeLifetime(it.productId) }.find { it.responseCode != BillingResponseCode.OK }
            withContext(Dispatchers.Main) {
                // These callbacks take the message before the code, the reverse of
                // restorePurchases and startPurchaseFlow.
                if (failed == null) onSuccess(owned) else onError(failed.debugMessage, failed.responseCode)
            }
        }
    }

    /**
     * Reports the single consume result on Main, with the same message-then-code order on error.
     */
    fun cancelLifetimeById(productId: String, onSuccess: () -> Unit, onError: (String, Int) -> Unit) {
        scopeState.launch {
            val result = consumeLifetime(productId)
            withContext(Dispatchers.Main) {
                if (result.responseCode == BillingResponseCode.OK) onSuccess()
                else onError(result.debugMessage, result.responseCode)
            }
        }
    }

    private suspend fun consumeLifetime(productId: String): BillingResult {
        // Reads the raw purchase list, not the models, to get the purchase token.
        val client = billingClient
        val purchase = _purchaseCheckState.value?.find {
            it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.contains(productId)
        }
        // Fails fast without calling the service: not connected gives SERVICE_DISCONNECTED, and no
        // PURCHASED purchase containing productId gives ITEM_NOT_OWNED.
        val error = when {
            client?.connectionState != BillingClient.ConnectionState.CONNECTED ->
                BillingResponseCode.SERVICE_DISCONNECTED to "BillingClient not connected"
            purchase == null -> BillingResponseCode.ITEM_NOT_OWNED to "$productId is not owned"
            else -> null
        }
        if (error != null) {
            return BillingResult.newBuilder().setResponseCode(error.first).setDebugMessage(error.second).build()
        }
        // Reached only when the checks above found a connected client and a matching purchase, so
        // both are non-null here.
        return suspendCancellableCoroutine { cont ->
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchase!!.purchaseToken).build()
            // The purchase token passed back to the callback is ignored; only the result is
            // returned.
            client!!.consumeAsync(params) { result, _ ->
                if (cont.isActive) cont.resume(result, IgnoreErrorHandler)
            }
        }
    }
}
