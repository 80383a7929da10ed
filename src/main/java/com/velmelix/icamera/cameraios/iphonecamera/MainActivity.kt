package com.velmelix.icamera.cameraios.iphonecamera

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.iaplibrary.IapConnectorV2
import interfaces.ShutterEvent
import common.AdState
import common.InterstitialHelper
import org.greenrobot.eventbus.EventBus

/**
 * The app's start: hosts the navigation graph of the fragment screens (camera first), receives the
 * capture intents CameraFragment reads and the permission results it asks for, starts the in-app
 * purchase connector, and shows the ad overlay the screens ask for before they navigate.
 */
class MainActivity : AppCompatActivity() {
    private val interstitial = InterstitialHelper()
    private val adLoadingView: View get() = findViewById(R.id.adLoadingView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Once per process: the connector keeps its billing connection for every screen.
        if (IapConnectorV2.configPath == null) IapConnectorV2.initialize(application, "iap_config.json", 4_000L, false)
    }

    /** The camera key fires the shutter: CameraFragment takes a picture on ShutterEvent. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            if (event.repeatCount == 0) EventBus.getDefault().post(ShutterEvent())
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Hands the result to the callback parked in PermissionHolder, cleared before it runs: the
     * callback may park the next request of its chain at once.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PermissionHolder.getRequestCode()) return
        PermissionHolder.setAskingPermissions(false)
        val callback = PermissionHolder.getPermissionCallback()
        PermissionHolder.setPermissionCallback(null)
        callback?.invoke(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    fun showAdLoading() {
        adLoadingView.visibility = View.VISIBLE
    }

    fun hideAdLoading() {
        adLoadingView.visibility = View.GONE
    }

    fun hideLoading() = hideAdLoading()

    /** The loading overlay stays until the interstitial is up or has failed to load. */
    fun showInterstitialAd() {
        showAdLoading()
        interstitial.showAd(this) { hideAdLoading() }
    }

    /** The share sheet takes the user out of the app, as an ad click does. */
    fun onShareClicked() {
        AdState.isAdBlocked = true
    }

    /** The remove-ads purchase; its result reaches the connector's subscribe listeners. */
    fun startPurchase() = IapConnectorV2.subscribe(this, "removead")
}
