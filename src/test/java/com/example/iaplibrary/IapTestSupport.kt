package com.example.iaplibrary

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import com.example.iaplibrary.model.IapModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val CONFIG = "iap_config.json"
val PROVIDER: Uri = Uri.parse("content://com.velmelix.icamera.cameraios.iphonecamera.hdteam.iap.provider")

/** Runs the main looper (where billing answers arrive) until [done] holds. */
fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Lets background work deliver what it posts to the main looper before the test ends (the looper's
 * queue is dropped between tests, and a dropped LiveData post would stop later ones).
 */
fun settle() {
    val end = System.currentTimeMillis() + 5_000
    var quiet = 0
    while (quiet < 30 && System.currentTimeMillis() < end) {
        val looper = shadowOf(Looper.getMainLooper())
        if (looper.isIdle) quiet++ else quiet = 0
        looper.idle()
        Thread.sleep(10)
    }
}

/**
 * Starts the package as the app does: the startup provider at process start, initialize from the
 * config asset, an activity started; then waits until products and purchases are loaded again.
 */
fun startIap(app: Application): Activity {
    app.contentResolver.acquireContentProviderClient("com.velmelix.icamera.cameraios.iphonecamera.androidx-startup")?.close()
    // A new process has no client: one an earlier test left connecting would never answer.
    IapConnectorV2.billingClient = null
    IapConnectorV2.productDetailsState.value = emptyList()
    IapConnectorV2.purchaseCheckState.value = null
    IapConnectorV2.purchaseCache.value = null
    IapConnectorV2.initialize(app, CONFIG, 4_000L, false)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    waitFor {
        IapConnectorV2.getProductsLiveData().value != null &&
            IapConnectorV2.getAllProducts().count { it.inAppDetails != null } == 2
    }
    return activity
}

fun subscriber(onSuccess: (IapModel) -> Unit = {}, onError: (Int) -> Unit = {}) =
    object : SubscribeInterface {
        override fun subscribeSuccess(iapModel: IapModel) = onSuccess(iapModel)
        override fun subscribeError(index: Int, productID: String) = onError(index)
    }
