/*
 * Tests ExitActivity, the screen shown by back from CameraActivity. It has a rating panel until
 * "rated" is stored in camera_prefs, and an exit panel after that. Each test starts the screen
 * fresh, or once through the camera. It then clicks stars, buttons and rows, and checks stored
 * preferences, toasts, finishing, and started intents taken from the shadow application. Exit
 * buttons are checked through exitStatusOf, and the ad area must stay hidden when its banner fails
 * or ads are off.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.ads.NativeAdLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The exit screen, reached by back from CameraActivity (the others start it with the same intent). */
@RunWith(RobolectricTestRunner::class)
class ExitActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)
    /**
     * Ordered one to five, so filled() lists the stars in that order.
     */
    private val stars = listOf(R.id.one_star, R.id.two_star, R.id.three_star, R.id.four_star, R.id.five_star)

    /**
     * Returns the controller rather than the activity, so a test can pause and resume the screen.
     */
    private fun start() = Robolectric.buildActivity(ExitActivity::class.java).setup()

    private fun ExitActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun ExitActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun ExitActivity.filled() = stars.map { shadowOf(findViewById<ImageView>(it).drawable).createdFromResId == R.drawable.star_checked }
    /**
     * Robolectric removes each intent as it returns it, so each call gives the next started
     * activity.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity
    private fun startedClass() = nextStarted().component!!.className

    @Test
    fun unratedUserPicksStarsAndSubmitNeedsOne() {
        // Reached as a user would reach it: back pressed on a started CameraActivity.
        val activity = fromCamera(ExitActivity::class.java) { onBackPressed() }.get()
        assertTrue(activity.shown(R.id.ll_rate))
        assertFalse(activity.shown(R.id.ll_exit))
        // Submitting with no star shows no_star and stores nothing.
        activity.click(R.id.btn_yes22)
        assertEquals(app.getString(R.string.no_star), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("rated", false))
        // The last tap sets the count: four and then two leaves only the first two stars filled.
        activity.click(R.id.four_star)
        activity.click(R.id.two_star)
        assertEquals(listOf(true, true, false, false, false), activity.filled())
    }

    @Test
    fun fewerThanFiveStarsRateAndFinishAfter400ms() {
        val activity = start().get()
        activity.click(R.id.four_star)
        activity.click(R.id.btn_yes22)
        assertTrue(prefs.getBoolean("rated", false))
        assertEquals(app.getString(R.string.rate_4start), ShadowToast.getTextOfLatestToast())
        // Finishing happens exactly 400 ms after submit: not at 399 ms, but at 400 ms. A new start
        // then shows the exit panel, because "rated" is now stored.
        idle(399)
        assertFalse(activity.isFinishing)
        idle(1)
        assertTrue(activity.isFinishing)
        assertTrue(start().get().shown(R.id.ll_exit))
    }

    @Test
    fun fiveStarsRateOpenTheStoreAndFinish() {
        val activity = start().get()
        // Five stars open the store page for this package and finish at once, with no 400 ms wait.
        activity.click(R.id.five_star)
        assertEquals(listOf(true, true, true, true, true), activity.filled())
        activity.click(R.id.btn_yes22)
        assertTrue(prefs.getBoolean("rated", false))
        assertEquals("market://details?id=${app.packageName}", nextStarted().dataString)
        assertEquals(app.getString(R.string.rate_5start), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rowsOpenCameraAndSettingsAndNoReturnsToCamera() {
        // With "rated" stored, the exit panel's rows start the camera and settings. btn_no2 starts
        // the camera and also finishes.
        prefs.edit().putBoolean("rated", true).commit()
        val activity = start().get()
        activity.click(R.id.rl_gomain)
        assertEquals(CameraActivity::class.java.name, startedClass())
        activity.click(R.id.rl_go_st)
        assertEquals(SettingActivity::class.java.name, startedClass())
        activity.click(R.id.btn_no2)
        assertEquals(CameraActivity::class.java.name, startedClass())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun yesExitAndBackEndTheApp() {
        for (id in listOf(R.id.btn_yes2, R.id.btn_no22)) {
            val activity = start().get()
            // Each of the two buttons, and then back, ends the app with status 0 and finishes the
            // activity.
            assertEquals(0, exitStatusOf { activity.click(id) })
            assertTrue(activity.isFinishing)
        }
        val activity = start().get()
        assertEquals(0, exitStatusOf { activity.onBackPressed() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ratePro_withAdsOpensSettings_withoutAdsRatesAndShowsTheExitRow() {
        // With ads on by default, the row shows the upgrade text and opens settings.
        var controller = start()
        assertEquals(app.getString(R.string.upgrade_pro_version_donate_me_to_continue_to_develop_ios),
            controller.get().findViewById<TextView>(R.id.tv_rate).text)
        controller.get().click(R.id.rl_rate_pro)
        assertEquals(SettingActivity::class.java.name, startedClass())

        // With ads off, the row opens a dialog whose positive button rates and opens the store.
        // Pausing and resuming makes the screen show the exit panel in place of the rating panel.
        prefs.edit().putBoolean("ads_enabled", false).commit()
        controller = start()
        controller.get().click(R.id.rl_rate_pro)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs.getBoolean("rated", false))
        assertEquals("market://details?id=${app.packageName}", nextStarted().dataString)
        controller.pause().resume()
        assertTrue(controller.get().shown(R.id.ll_exit))
        assertFalse(controller.get().shown(R.id.ll_rate))
    }

    @Test
    fun bannerLoadThatFailsHidesTheAdAreaAsNoAdsDo() {
        // The banner load fails in the test host, so adsRoot stays hidden and the container is
        // empty. With ads off it is hidden as well.
        var activity = start().get()
        assertFalse(activity.shown(R.id.adsRoot))
        assertEquals(0, activity.findViewById<NativeAdLayout>(R.id.native_banner_ad_container).childCount)
        prefs.edit().putBoolean("ads_enabled", false).commit()
        activity = start().get()
        assertFalse(activity.shown(R.id.adsRoot))
    }
}
