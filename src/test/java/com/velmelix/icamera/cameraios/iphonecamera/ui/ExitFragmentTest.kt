/*
 * Opens MainActivity with the premium and ads flags seeded in "camera_prefs", presses back once to
 * reach the exit screen, and checks what that screen shows and does. Covered are the choice
 * between exit and rating rows, star filling and submit results, navigation back to the camera or
 * to settings, the ad overlay timing for premium users, the premium sheet, the process exit status
 * and the banner fallback. open() must write the flags before startMain, since the screen reads
 * them when it is created. Tests that change flags later call pause().resume() so the screen shows
 * the new values.
 */
package com.velmelix.icamera.cameraios.iphonecamera.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity
import com.velmelix.icamera.cameraios.iphonecamera.R
import com.velmelix.icamera.cameraios.iphonecamera.exitStatusOf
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
import org.robolectric.shadows.ShadowToast

/** The exit screen, reached from the camera screen by its back action. */
@RunWith(RobolectricTestRunner::class)
class ExitFragmentTest {
    /**
     * Written before each open(); the in-memory values change at once even though apply() writes
     * to disk later.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val exit get() = activity.shownFragment as ExitFragment

    /**
     * premium is always written, while ads_enabled is written only when given and otherwise keeps
     * its current value.
     */
    private fun open(premium: Boolean = false, adsEnabled: Boolean? = null) {
        prefs.edit().putBoolean("is_premium", premium).apply()
        adsEnabled?.let { prefs.edit().putBoolean("ads_enabled", it).apply() }
        // The activity opens on the camera screen; one back press then reaches the exit screen.
        controller = startMain()
        leaveCamera()
    }

    /** Back on the camera screen. */
    private fun leaveCamera() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun view(id: Int): View = exit.requireView().findViewById(id)
    private fun tap(id: Int) = view(id).performClick().also { idle() }
    /**
     * The resource id of a star's drawable, which tells a filled star from an empty one.
     */
    private fun starRes(id: Int) = shadowOf((view(id) as ImageView).drawable).createdFromResId
    /**
     * In star order, so index n holds the star worth n + 1.
     */
    private val stars = listOf(R.id.oneStar, R.id.twoStar, R.id.threeStar, R.id.fourStar, R.id.fiveStar)

    @Test
    fun showsExitRowOrRatingRowAsTheSettingsSay() {
        open()
        // With default flags the exit row shows; with ads off and premium on, after a resume, the
        // rating row and version text show instead.
        assertEquals(View.VISIBLE, view(R.id.llExit).visibility)
        assertEquals(View.GONE, view(R.id.llRate).visibility)
        prefs.edit().putBoolean("ads_enabled", false).putBoolean("is_premium", true).apply()
        controller.pause().resume()
        assertEquals(View.GONE, view(R.id.llExit).visibility)
        assertEquals(View.VISIBLE, view(R.id.llRate).visibility)
        assertEquals(activity.getString(R.string.ro_version), (view(R.id.tvVersion) as android.widget.TextView).text)
    }

    @Test
    fun starsFillUpToTheTappedOne() {
        open(adsEnabled = false)
        tap(R.id.threeStar)
        // Tapping star three fills stars one to three; tapping star one afterwards clears all but
        // the first.
        assertEquals(listOf(1, 1, 1, 0, 0).map { if (it == 1) R.drawable.star_checked else R.drawable.ic_star_off }, stars.map(::starRes))
        tap(R.id.oneStar)
        assertEquals(listOf(1, 0, 0, 0, 0).map { if (it == 1) R.drawable.star_checked else R.drawable.ic_star_off }, stars.map(::starRes))
    }

    @Test
    fun submitWithoutStarAsksForOne() {
        open(adsEnabled = false)
        // Submitting with no star shows a hint and changes nothing: rated stays false and the
        // activity stays open.
        tap(R.id.btnSubmit)
        assertEquals(activity.getString(R.string.no_star), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("rated", false))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fourStarsStoreRatedAndFinishAfter400ms() {
        open(adsEnabled = false)
        tap(R.id.fourStar)
        tap(R.id.btnSubmit)
        assertEquals(activity.getString(R.string.rate_4start), ShadowToast.getTextOfLatestToast())
        // Four stars store rated at once, but the activity finishes only after 400 ms.
        assertTrue(prefs.getBoolean("rated", false))
        assertFalse(activity.isFinishing)
        idle(400)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fiveStarsOpenTheStoreListingWhenTheReviewFlowFails() {
        open(adsEnabled = false)
        tap(R.id.fiveStar)
        tap(R.id.btnSubmit)
        idle(1000)
        // Five stars store rated and, 1 s later, open the store page for the app's own package;
        // the activity stays open.
        assertEquals(activity.getString(R.string.rate_5start), ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("rated", false))
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=${activity.packageName}", store.dataString)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backToCameraAndSettings() {
        open()
        tap(R.id.btnBackToCamera)
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
        // Going back to the camera replaces the exit screen rather than stacking on it, so nothing
        // lies behind the camera.
        assertNull(activity.nav.previousBackStackEntry)
        leaveCamera()
        tap(R.id.btnSettings)
        assertEquals(R.id.settingFragment, activity.nav.currentDestination!!.id)
    }

    @Test
    fun premiumUserGoesBackAfterTheAdOverlay() {
        open(premium = true)
        // A click with no idle, so the overlay can be seen before its delay runs.
        view(R.id.btnBackToCamera).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adLoadingView).visibility)
        idle(500)
        // The overlay hides at 500 ms while the exit screen is still shown; navigation follows
        // within the next 110 ms.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adLoadingView).visibility)
        assertEquals(R.id.exitFragment, activity.nav.currentDestination!!.id)
        idle(110)
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
    }

    @Test
    fun premiumButtonShowsTheSheetOnlyToPremiumUsers() {
        open()
        tap(R.id.btnPremium)
        idle(1000)
        // Non-premium users get no sheet, even after 1 s.
        assertNull(exit.childFragmentManager.findFragmentByTag("PremiumBottomSheet"))
        prefs.edit().putBoolean("is_premium", true).apply()
        idle(500)
        tap(R.id.btnPremium)
        // For premium users the sheet is added only after about 600 ms, not at the tap.
        assertNull(exit.childFragmentManager.findFragmentByTag("PremiumBottomSheet"))
        idle(610)
        val sheet = exit.childFragmentManager.findFragmentByTag("PremiumBottomSheet") as DialogFragment
        assertTrue(sheet.requireDialog().isShowing)
    }

    @Test
    fun exitButtonsAndBackEndTheApp() {
        open()
        // exitStatusOf reports the process exit status raised by the action; all three ways out
        // end with status 0.
        assertEquals(0, exitStatusOf { view(R.id.btnExit).performClick() })
        assertEquals(0, exitStatusOf { activity.onBackPressedDispatcher.onBackPressed() })
        prefs.edit().putBoolean("ads_enabled", false).apply()
        controller.pause().resume()
        // The rate row's exit button appears only with ads off, so the flag is changed and the
        // screen resumed first.
        assertEquals(0, exitStatusOf { view(R.id.btnRateExit).performClick() })
    }

    @Test
    fun bannerLoadsForPremiumUsersAndItsFailureShowsTheFallback() {
        open()
        // Non-premium: no banner view is created, the container stays gone and the bottom fallback
        // shows.
        assertNull(exit.adView)
        assertEquals(View.VISIBLE, view(R.id.viewBottom).visibility)
        assertEquals(View.GONE, view(R.id.bannerContainer).visibility)
        open(premium = true)
        // Premium: a banner view is created, but its load does not succeed, so the container and
        // its label stay gone and the fallback shows.
        assertNotNull(exit.adView)
        assertEquals(View.GONE, view(R.id.bannerContainer).visibility)
        assertEquals(View.GONE, view(R.id.tvAdLabel).visibility)
        assertEquals(View.VISIBLE, view(R.id.viewBottom).visibility)
    }
}
