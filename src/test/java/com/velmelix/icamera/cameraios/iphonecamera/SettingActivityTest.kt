/*
 * Robolectric tests of SettingActivity that seed the "camera_prefs" SharedPreferences, start the
 * screen, click its rows and check what it shows, which dialogs and activities it opens, and what
 * it writes back. Seeding uses commit(), so each value is stored before the activity reads it.
 * Dialog assertions always read the most recent AlertDialog right after the click that opened it.
 * Purchase tests switch BillingClient.answerPaidInTests on, and the @After hook resets it along
 * with AppState's ad-free flag so a paid state does not reach the next test.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import camera.app.core.base.common.helpers.AppPrefs
import camera.app.core.base.common.helpers.AppState
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams
import com.suke.widget.SwitchButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The settings screen, reached by CameraActivity's settings button (the others start it with the same intent). */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same preferences file the screen and the camera read, so tests can seed values
     * before start() and check writes afterwards.
     */
    private val prefs = app.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)

    /**
     * Running the main looper once after setup lets work the screen posted while starting finish
     * before any assertion.
     */
    private fun start() = Robolectric.buildActivity(SettingActivity::class.java)
        .setup().get().also { idle() }

    private fun SettingActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun SettingActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @After
    fun unpaid() {
        BillingClient.answerPaidInTests = false
        AppState.setAdFreeShareData(false)
    }

    @Test
    fun soundAndVolumeSwitchesShowAndStoreWhatTheCameraReads() {
        // Only volume_shutter is seeded. The sound switch showing checked means the screen treats
        // a missing sound_enabled as on.
        prefs.edit().putBoolean("volume_shutter", true).commit()
        // The screen is reached by clicking ivSetting on the camera screen rather than built
        // directly.
        val activity = fromCamera(SettingActivity::class.java) { findViewById<View>(R.id.ivSetting).performClick() }.get()
        val sound = activity.findViewById<SwitchButton>(R.id.check_sound)
        val volume = activity.findViewById<SwitchButton>(R.id.check_volume)
        assertEquals(listOf(true, true), listOf(sound.isChecked, volume.isChecked))
        // Each switch change must be written back at once: sound to sound_enabled, and volume to
        // the setting AppPrefs reports.
        sound.toggle(false)
        volume.toggle(false)
        assertFalse(prefs.getBoolean("sound_enabled", true))
        assertFalse(AppPrefs.get(app).isVolumeShutterEnabled())
    }

    @Test
    fun photoQualityDialogListsStepsOf5AndStoresTheChoice() {
        prefs.edit().putInt("photo_quality", 90).commit()
        val activity = start()
        val shown = activity.findViewById<TextView>(R.id.tvPhotoQuality)
        assertEquals("90%", shown.text)
        activity.click(R.id.rlQuality)
        // The list runs 100, 95, and so on down to 50, which is 11 items.
        assertEquals((100 downTo 50 step 5).map { "$it%" }, shadowOf(dialog()).items.map { it.toString() })
        // 90 sits at index 2 (100, 95, 90), so the stored quality must preselect that row.
        assertEquals(2, dialog().listView.checkedItemPosition)
        // Index 5 is 75 (100, 95, 90, 85, 80, 75), which must be stored and shown without
        // reopening the screen.
        shadowOf(dialog()).clickOnItem(5)
        assertEquals(75, prefs.getInt("photo_quality", 0))
        assertEquals("75%", shown.text)
    }

    @Test
    fun rateShareMoreAppsAdsRowAndPrivacy() {
        val activity = start()
        // With rated unset, both rate rows open the rating dialog.
        activity.click(R.id.rate)
        assertEquals(app.getString(R.string.rate_title), shadowOf(dialog()).title)
        activity.click(R.id.rate2)
        assertEquals(app.getString(R.string.rate_title), shadowOf(dialog()).title)
        activity.click(R.id.share)
        // Share starts a chooser; the real share intent is its EXTRA_INTENT, and its text must end
        // with the store details link for this package.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=${app.packageName}"))
        // Both rows first ask for confirmation; only the positive button, after the looper runs,
        // starts the store search intent.
        for (row in listOf(R.id.more_app, R.id.ads_all)) {
            activity.click(row)
            assertEquals("Open Google Play to download app?", shadowOf(dialog()).message)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("market://search?q=pub:N-HStudio", shadowOf(app).nextStartedActivity.dataString)
        }
        activity.click(R.id.privacy_app)
        assertTrue(activity.shown(R.id.rlPolicy))
        activity.click(R.id.back_privacy)
        assertFalse(activity.shown(R.id.rlPolicy))
    }

    @Test
    fun withoutAdsTheAdRowsHideAndRate2OffersPro_ratedUserHasNoRateRow() {
        // With ads off and the user rated, the purchase, ads and rate rows are hidden, and rate2
        // offers the pro version instead of rating.
        prefs.edit().putBoolean("ads_enabled", false).putBoolean("rated", true).commit()
        val activity = start()
        assertFalse(activity.shown(R.id.iap_click))
        assertFalse(activity.shown(R.id.ads_all))
        assertFalse(activity.shown(R.id.rate))
        activity.click(R.id.rate2)
        assertEquals("Pro Version", shadowOf(dialog()).title)
    }

    @Test
    fun pricesShowWhatBillingAnswers() {
        // A separate client asks for each product on its own and collects the answers in order.
        // They are read after start(), whose idle() also runs callbacks queued on the main looper,
        // so they can be compared with the screen's two price fields in the same order.
        val client = BillingClient.newBuilder(app).setListener { _, _ -> }.build()
        val answers = mutableListOf<String>()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                for (sku in listOf("removead", "removeadnosale")) client.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType("inapp").build()) { _, list -> answers += list!![0].b() }
            }
            override fun onBillingServiceDisconnected() {}
        })
        val activity = start()
        val shown = listOf(R.id.price_piap, R.id.price_fake).map { activity.findViewById<TextView>(it).text.toString() }
        assertEquals(answers, shown)
    }

    @Test
    fun buyNeedsANetworkAndEndsUnpaid() {
        val activity = start()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // With no active network, buy must only show the toast, whose text is matched exactly.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.click(R.id.btn_buy)
        assertEquals("No internet, Try agian", ShadowToast.getTextOfLatestToast())
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The clock advances 500 ms between the two clicks, then 1000 ms for the unpaid purchase
        // to finish.
        idle(500)
        activity.click(R.id.btn_buy)
        idle(1000)
        // An unpaid answer keeps ads enabled, starts nothing and leaves the screen open.
        assertTrue(prefs.getBoolean("ads_enabled", true))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun paidRemoveAdsTurnsAdsOffAndRestartsTheCamera_alreadyOwnedTurnsAdsOff() {
        // Paid answers make buy turn ads off and set the ad-free share flag after one looper pass.
        // After 500 ms more, the camera activity starts as a fresh task and this screen finishes.
        BillingClient.answerPaidInTests = true
        var activity = start()
        activity.click(R.id.btn_buy)
        idle()
        assertFalse(prefs.getBoolean("ads_enabled", true))
        assertTrue(AppState.hasAdFreeShareData())
        idle(500)
        val camera = shadowOf(app).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, camera.flags)
        assertTrue(activity.isFinishing)

        // Ads are re-enabled while the purchase is still owned. A second buy must turn ads off
        // again without restarting the camera.
        prefs.edit().putBoolean("ads_enabled", true).commit()
        activity = start()
        activity.click(R.id.btn_buy)
        idle(1000)
        assertFalse(prefs.getBoolean("ads_enabled", true))
        assertFalse(activity.isFinishing)
        activity.consumeRemoveAdPurchases()
        idle()
    }

    @Test
    fun iapPanelOpensFromItsRow_backClosesPrivacyThenIapThenTheScreen() {
        val activity = start()
        activity.click(R.id.iap_click)
        assertTrue(activity.shown(R.id.rlIap))
        activity.click(R.id.privacy_app)
        // Back must close the innermost panel first: privacy closes while the purchase panel stays
        // open.
        activity.onBackPressed()
        assertFalse(activity.shown(R.id.rlPolicy))
        assertTrue(activity.shown(R.id.rlIap))
        activity.click(R.id.back)
        assertFalse(activity.shown(R.id.rlIap))
        assertFalse(activity.isFinishing)
        // With no panel open, back finishes the screen.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
