/*
 * Drives the settings screen end to end under Robolectric. Each test calls open(), which seeds the
 * shared preferences and the global app state, starts the main activity, taps the camera screen's
 * settings button and checks that navigation reached the settings destination. The view, tap,
 * press and dialog helpers then act on the shown SettingFragment and on the latest alert dialog,
 * and tap and press run the main looper after each click, while started() pops the intents the
 * activity launched. Several tests call open() again to restart with new stored values, and
 * earlier stored keys stay in place. Billing runs through the stubbed BillingClient, so purchases
 * end unpaid unless a test sets its flag.
 */
package com.velmelix.icamera.cameraios.iphonecamera.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.example.iaplibrary.IapConnectorV2
import com.example.iaplibrary.subscriber
import com.example.iaplibrary.waitFor
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity
import com.velmelix.icamera.cameraios.iphonecamera.PermissionHolder
import com.velmelix.icamera.cameraios.iphonecamera.R
import com.velmelix.icamera.cameraios.iphonecamera.idle
import com.velmelix.icamera.cameraios.iphonecamera.nav
import com.velmelix.icamera.cameraios.iphonecamera.shownFragment
import com.velmelix.icamera.cameraios.iphonecamera.startMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import utils.AppState

/** The settings screen, reached from the camera screen's settings button. */
@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests seed this file through open() and read it back after each tap to check what the
     * screen stored.
     */
    private val prefs = app.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read again on each use, since every open() replaces the controller with a newly started
     * activity.
     */
    private val activity get() = controller.get()
    /**
     * Whatever fragment the nav host shows; the cast throws ClassCastException once the screen has
     * been left, for example after back.
     */
    private val settings get() = activity.shownFragment as SettingFragment
    /**
     * One day in milliseconds, 86,400,000, used to backdate unlock_time.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Preferences are written before the activity starts. is_premium is written every time, false
     * by default, so a paid flag from an earlier open in the same test is reset.
     */
    private fun open(premium: Boolean = false, notice: Boolean = false, vararg stored: Pair<String, Any>) {
        val edit = prefs.edit().putBoolean("is_premium", premium)
        // Only Boolean, Int and Long values are stored; a value of any other type matches no
        // branch and is dropped without an error.
        for ((key, value) in stored) when (value) {
            is Boolean -> edit.putBoolean(key, value)
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
        }
        edit.apply()
        AppState.setShowNotice(notice)
        // AppState is set through static calls, so each open sets these values again rather than
        // taking them from an earlier open or test.
        AppState.setShowPremiumSheet(true)
        AppState.setRewardLoading(false)
        // Online by default, which undoes an earlier online(internet = false).
        online()
        controller = startMain()
        idle()
        // Settings is reached as a user reaches it, through the camera screen, so back has the
        // camera screen to return to.
        activity.shownFragment.requireView().findViewById<View>(R.id.ivSetting).performClick()
        idle(700)
        assertEquals(R.id.settingFragment, activity.nav.currentDestination!!.id)
    }

    private fun view(id: Int): View = settings.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun tap(id: Int) = view(id).performClick().also { idle() }
    /**
     * The most recently created alert dialog; after a press this can be a new dialog that the
     * click opened rather than the one pressed.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun press(button: Int) = dialog().getButton(button).performClick().also { idle() }
    private fun sheet() = settings.childFragmentManager.findFragmentByTag("PremiumBottomSheet")
    /**
     * Each call removes and returns the next queued intent, so calls must match launches one to
     * one.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    /** The host has no network unless a test says so; these tests are online unless they go offline. */
    private fun online(internet: Boolean = true) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Without NET_CAPABILITY_INTERNET the active network still exists, but the app sees no
        // internet.
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Test
    fun switchesShowAndStoreTheirSettingsAndTheExtraRowShowsOnlyWhenAvailable() {
        open(stored = arrayOf("first_option_enabled" to true))
        assertTrue((view(R.id.firstOptionSwitch) as CompoundButton).isChecked)
        // Each tap flips a switch, and the new value is expected under the matching key.
        tap(R.id.secondOptionSwitch)
        tap(R.id.firstOptionSwitch)
        assertTrue(prefs.getBoolean("second_option_enabled", false))
        assertFalse(prefs.getBoolean("first_option_enabled", true))
        // extra_option_available is not stored yet, so the row stays hidden until the second open
        // stores it.
        assertEquals(View.GONE, view(R.id.extraOptionLayout).visibility)
        open(stored = arrayOf("extra_option_available" to true))
        assertEquals(View.VISIBLE, view(R.id.extraOptionLayout).visibility)
        tap(R.id.extraOptionSwitch)
        assertTrue(prefs.getBoolean("extra_option_enabled", false))
    }

    @Test
    fun lockedPercentOffersTheRewardedAdWhichFailsAndFreesTheLoad() {
        // Unlocked three days and one millisecond ago. In the next test, an unlock two days old
        // hides the watch-ad row, so the unlock lapses somewhere between the two.
        open(stored = arrayOf("feature_unlocked" to true, "unlock_time" to System.currentTimeMillis() - 3 * day - 1))
        assertEquals(View.VISIBLE, view(R.id.watchAdLayout).visibility)
        tap(R.id.rlPercent)
        val offer = dialog()
        assertEquals(app.getString(R.string.settings_watch_ad_text), shadowOf(offer).message)
        press(AlertDialog.BUTTON_POSITIVE)
        // A second dialog, the loading one, was created but is already dismissed, because the
        // rewarded ad fails here.
        val progress = dialog()
        assertTrue(progress !== offer && !progress.isShowing)
        assertFalse(AppState.isRewardLoading())
        // The lapsed unlock is cleared, and the quality falls back to 100%.
        assertFalse(prefs.getBoolean("feature_unlocked", true))
        assertEquals("100%", text(R.id.tvPercent))
        // Offline, the same offer ends in a toast instead of a load.
        online(internet = false)
        tap(R.id.rlPercent)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recentUnlockOrPaidUserGetsThePickerWhoseChoiceIsTheCameraQuality() {
        open(stored = arrayOf("feature_unlocked" to true, "unlock_time" to System.currentTimeMillis() - 2 * day))
        assertEquals(View.GONE, view(R.id.watchAdLayout).visibility)
        tap(R.id.rlPercent)
        // The picker lists 100% down to 50% in steps of 5, which makes eleven entries. Index 3 is
        // 85 (100, 95, 90, 85), which the next lines expect to be stored and shown.
        assertEquals((100 downTo 50 step 5).map { "$it%" }, shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(3)
        idle()
        assertEquals(85, prefs.getInt("photo_quality", 0))
        assertEquals("85%", text(R.id.tvPercent))
        // A paid user gets the picker with no unlock stored, and the stored quality shows as soon
        // as the screen opens.
        open(premium = true, stored = arrayOf("photo_quality" to 60))
        assertEquals("60%", text(R.id.tvPercent))
        tap(R.id.rlPercent)
        assertEquals(11, shadowOf(dialog()).items.size)
    }

    @Test
    fun themePickerListsTitlesAndStoresTheChoice() {
        open()
        assertEquals("Default", text(R.id.tvTheme))
        tap(R.id.rlTheme)
        assertEquals(listOf("Default", "Dark", "Deep purple"), shadowOf(dialog()).items.map { it.toString() })
        // Index 2 is Deep purple: its title is shown, and the name DEEP_PURPLE is stored.
        shadowOf(dialog()).clickOnItem(2)
        idle()
        assertEquals("Deep purple", text(R.id.tvTheme))
        assertEquals("DEEP_PURPLE", prefs.getString("theme_type", null))
    }

    @Test
    fun locationAsksForFineLocationTogglesWhenGrantedAndTurnsOffWhenRefused() {
        open()
        assertEquals(View.VISIBLE, view(R.id.rlLocation).visibility)
        assertEquals("Off", text(R.id.tvLocation))
        // The first tap turns location on with no permission request, so fine location counts as
        // granted until denyPermissions revokes it.
        tap(R.id.rlLocation)
        assertEquals("On", text(R.id.tvLocation))
        assertTrue(prefs.getBoolean("location_enabled", false))
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        idle(400)
        tap(R.id.rlLocation)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The refusal is fed back with PermissionHolder's request code so that the activity
        // matches it to this request.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(PermissionHolder.getRequestCode(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Off", text(R.id.tvLocation))
        assertFalse(prefs.getBoolean("location_enabled", true))
        // With ro.test_harness at 1 the location row is hidden. The finally block puts 0 back so
        // the value doesn't carry into later tests.
        ShadowSystemProperties.override("ro.test_harness", "1")
        try {
            open()
            assertEquals(View.GONE, view(R.id.rlLocation).visibility)
        } finally {
            ShadowSystemProperties.override("ro.test_harness", "0")
        }
    }

    @Test
    fun rateShareMoreAppsFeedbackAndPrivacyRows() {
        // Premium first and free from the second open, since the more-apps row and the feedback
        // text differ between the two.
        open(premium = true)
        tap(R.id.rate)
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("rated", false))
        assertEquals("market://details?id=${app.packageName}", started().dataString)
        controller.pause().resume()
        assertEquals(View.GONE, view(R.id.rate).visibility)
        tap(R.id.shareButton)
        // The share goes through a chooser, so the actual share intent is carried in its
        // EXTRA_INTENT.
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=${app.packageName}"))
        tap(R.id.moreAppsButton)
        assertEquals("Open Google Play to download app?", shadowOf(dialog()).message)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://developer?id=ExampleDeveloper", started().dataString)
        tap(R.id.feedbackButton)
        assertEquals("Pro Version", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        tap(R.id.privacyButton)
        assertEquals(View.VISIBLE, view(R.id.privacyLayout).visibility)
        tap(R.id.backPrivacy)
        assertEquals(View.GONE, view(R.id.privacyLayout).visibility)
        open()
        tap(R.id.rlMoreApps)
        press(AlertDialog.BUTTON_POSITIVE)
        // For a free user, the more-apps intent targets the Play Store app by package.
        assertEquals("com.android.vending", started().`package`)
        tap(R.id.feedbackButton)
        // A free user's feedback body is empty, where a paid user's reads Pro Version.
        assertEquals("", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun failedBannerCollapsesTheAdRowsAndOffersPremiumUntilTheFourthOpen() {
        open()
        // The banner fails to load in tests, and the ad title, the container and the bottom view
        // all collapse.
        for (id in listOf(R.id.tvAdTitle, R.id.bannerContainer, R.id.viewBottom)) assertEquals(View.GONE, view(id).visibility)
        assertNotNull(sheet())
        assertEquals(1, prefs.getInt("setting_open_count", 0))
        // With three opens stored, this open counts as the fourth; the premium sheet no longer
        // appears by itself, but the premium row still opens it.
        open(stored = arrayOf("setting_open_count" to 3))
        assertNull(sheet())
        tap(R.id.rlPremium)
        assertNotNull(sheet())
    }

    @Test
    fun buyStartsThePurchaseWhichStaysUnpaidAndPricesComeFromTheProducts() {
        open()
        // Waits until both products have details; the stub builds details for each id that is
        // asked for.
        waitFor { IapConnectorV2.getAllProducts().count { it.inAppDetails != null } == 2 }
        idle()
        // The shown price is taken from the product details rather than being a fixed string.
        val price = IapConnectorV2.getAllProducts().first { it.productId == "removead" }.inAppDetails!!.formattedPrice
        assertEquals(price, text(R.id.tvPrice))
        val errors = mutableListOf<Int>()
        // Collects error codes. The stub answers a purchase flow with USER_CANCELED unless
        // answerPaidInTests is set.
        IapConnectorV2.addSubscribeListener(subscriber(onError = { errors += it }))
        tap(R.id.btnBuy)
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf(BillingClient.BillingResponseCode.USER_CANCELED), errors)
        assertFalse(prefs.getBoolean("is_premium", false))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun paidPurchaseMakesThePaidVersionAndRestartsTheApp() {
        open()
        waitFor { IapConnectorV2.getAllProducts().count { it.inAppDetails != null } == 2 }
        // With the flag set, the stub records a paid purchase; the activity finishing marks the
        // app's restart.
        BillingClient.answerPaidInTests = true
        try {
            tap(R.id.btnBuy)
            waitFor { activity.isFinishing }
        } finally {
            // The stub's owned list is static, so the lifetime purchase is cancelled here;
            // otherwise later buys in the same run would get ITEM_ALREADY_OWNED.
            BillingClient.answerPaidInTests = false
            var cancelled = false
            IapConnectorV2.cancelLifetimeById("removead", { cancelled = true }, { _, _ -> })
            waitFor { cancelled }
        }
        assertTrue(prefs.getBoolean("is_premium", false))
        val restart = started()
        // The mask picks out the clear-task bit from any other flags that the restart intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun backClosesPrivacyThenNoticeThenLeavesAfterTheBackAd() {
        open(notice = true)
        tap(R.id.privacyButton)
        // The notice shows together with privacy. Back closes privacy first, then the notice, and
        // only the third press leaves.
        assertEquals(View.VISIBLE, view(R.id.noticeLayout).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, view(R.id.privacyLayout).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, view(R.id.noticeLayout).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        // After the third back the screen stays through idle(500) but has left after a further
        // idle(200); this gap is the back ad's delay.
        idle(500)
        assertEquals(R.id.settingFragment, activity.nav.currentDestination!!.id)
        idle(200)
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
    }

    @Test
    fun backTwiceWithinTheBackAdLeavesOnce() {
        open()
        activity.onBackPressedDispatcher.onBackPressed()
        idle(200)
        // This second back comes during that delay, and the destination check shows the stack was
        // popped only once.
        activity.onBackPressedDispatcher.onBackPressed()
        idle(700)
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
    }

    @Test
    fun paidUserSeesNoMoreAppsOrPremiumRowsAndLeavesAtOnce() {
        open(premium = true)
        assertEquals(View.GONE, view(R.id.rlMoreApps).visibility)
        assertEquals(View.GONE, view(R.id.rlPremium).visibility)
        // Paid users skip the back ad, so a plain idle() is enough to reach the camera screen.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
    }
}
