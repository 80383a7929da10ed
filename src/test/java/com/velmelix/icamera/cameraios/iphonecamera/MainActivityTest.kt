/*
 * Robolectric tests that start MainActivity through startMain, with permissions granted and two
 * cameras, and then drive it from outside. They cover permission results delivered through
 * PermissionHolder's parked callback, camera-key presses becoming EventBus ShutterEvents, the
 * ad-loading overlay, and a remove-ads purchase through IapConnectorV2. The results list is shared
 * by the first two tests: permission callbacks append their Boolean, and onShutter appends true
 * while this object is registered on the default bus. The billing test resets the paid-answer flag
 * and cancels lifetime purchases in finally, so later tests start unpaid.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.Manifest
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.example.iaplibrary.IapConnectorV2
import com.example.iaplibrary.settle
import com.example.iaplibrary.subscriber
import com.example.iaplibrary.waitFor
import helpers.PremiumBottomSheet
import interfaces.ShutterEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a fresh instance for each test method, so this list starts empty in every test.
     */
    private val results = mutableListOf<Boolean>()

    @Test
    fun permissionResultReachesTheParkedCallbackWhichMayParkTheNext() {
        val activity = startMain().get()
        // setup() takes the activity through resume, so the navigation graph is already on the
        // camera fragment.
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
        val next: (Boolean) -> Unit = { results += it }
        // The parked callback records its result and then parks a new one. The assertSame below
        // only passes if the activity leaves a callback installed during the call in place.
        PermissionHolder.setAskingPermissions(true)
        PermissionHolder.setPermissionCallback {
            results += it
            PermissionHolder.setAskingPermissions(true)
            PermissionHolder.setPermissionCallback(next)
        }
        val code = PermissionHolder.getRequestCode()
        val camera = arrayOf(Manifest.permission.CAMERA)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(code + 1, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf<Boolean>(), results)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(code, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(true), results)
        assertSame(next, PermissionHolder.getPermissionCallback())
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(code, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(true, false), results)
        assertFalse(PermissionHolder.isAskingPermissions())
    }

    /**
     * EventBus finds this handler by the annotation and the ShutterEvent parameter, and calls it
     * only while the test is registered.
     */
    @Subscribe
    fun onShutter(event: ShutterEvent) {
        results += true
    }

    @Test
    fun cameraKeyPostsShutterEventOncePerPress() {
        val activity = startMain().get()
        EventBus.getDefault().register(this)
        try {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
            // The long constructor sets repeatCount to 1, which is a held key. Together with the
            // volume-up press, it must add nothing beyond the first press's single true.
            activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 1))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
            assertEquals(listOf(true), results)
        } finally {
            // The unregister sits in finally so a failed assertion cannot leave this instance on
            // the process-wide default bus.
            EventBus.getDefault().unregister(this)
        }
    }

    @Test
    fun adOverlayClearsWhenTheInterstitialFailsToLoad() {
        val activity = startMain().get()
        val overlay = activity.findViewById<View>(R.id.adLoadingView)
        activity.showAdLoading()
        assertEquals(View.VISIBLE, overlay.visibility)
        activity.showInterstitialAd()
        // The overlay stays visible until the main looper runs. The test expects the failed load,
        // delivered during idle(), to hide it.
        assertEquals(View.VISIBLE, overlay.visibility)
        idle()
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun premiumSheetBuysRemoveAdsThroughTheConnectorTheAppStarted() {
        val activity = startMain().get()
        assertEquals("iap_config.json", IapConnectorV2.configPath)
        // waitFor polls until both in-app products have details, since the connector loads them
        // asynchronously after the app starts it.
        waitFor { IapConnectorV2.getAllProducts().count { it.inAppDetails != null } == 2 }
        val bought = mutableListOf<String>()
        IapConnectorV2.addSubscribeListener(subscriber(onSuccess = { bought += it.productId }))
        BillingClient.answerPaidInTests = true
        try {
            PremiumBottomSheet().show(activity.supportFragmentManager, "PremiumBottomSheet")
            idle()
            val sheet = activity.supportFragmentManager.findFragmentByTag("PremiumBottomSheet")!!
            sheet.requireView().findViewById<View>(R.id.btnPremiumBuy).performClick()
            waitFor { bought.isNotEmpty() }
            assertEquals(listOf("removead"), bought)
        } finally {
            BillingClient.answerPaidInTests = false
            var done = false
            // Both the success and the error callback set done, so waitFor ends whichever way the
            // cancel goes, before settle() runs.
            IapConnectorV2.cancelAllLifetime({ done = true }, { _, _ -> done = true })
            waitFor { done }
            settle()
        }
    }
}
