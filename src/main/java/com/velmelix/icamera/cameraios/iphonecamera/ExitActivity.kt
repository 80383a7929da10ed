/*
 * Shows an exit screen that either asks the user for a star rating or offers exit choices, with a
 * space for a native banner ad. onCreate wires the buttons and starts ad loading, and every
 * onResume calls updateRatingUi, which shows the rating panel and attaches the star handlers only
 * while the app is not marked as rated, and otherwise shows the exit panel. Star taps set
 * ratingSelected and fiveStar, which the submit button later reads to choose between the store, a
 * thank-you close or a prompt to pick a star. Ad loading goes through a listener whose onAdLoaded
 * passes the current ad to renderNativeAd, which fills the container. The exit buttons and Back
 * close every activity in the task and end the process.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd

import common.camera.app.base.core.Ids
import common.camera.app.base.core.util.AppSettings
import common.camera.app.base.core.util.RateHelper
import common.camera.app.base.core.util.RatePrefs
import common.camera.app.base.core.util.clickWithDelay
import common.ui.kit.extensions.hide

import java.util.ArrayList

import kotlin.system.exitProcess

class ExitActivity : AppCompatActivity() {
    /**
     * Layout inflated from fan_native by renderNativeAd and added to adContainer; it stays null
     * until an ad has loaded.
     */
    private var adView: LinearLayout? = null
    /**
     * Ad currently being loaded; onAdLoaded compares each callback's ad against this reference and
     * ignores any other ad.
     */
    private var bannerAd: NativeBannerAd? = null
    /**
     * Becomes true after any star tap and is never reset here, so the submit button counts any
     * earlier tap as a rating.
     */
    private var ratingSelected = false
    /**
     * Only the fifth star sets this to true, and each of the other stars sets it back to false, so
     * it always matches the last star tapped.
     */
    private var fiveStar = false
    private var adContainer: NativeAdLayout? = null
    val rateHelper = RateHelper()

    /**
     * Tapping star n fills stars one to n and clears the rest. For example, tapping three lights
     * one, two and three, turns off four and five, and leaves fiveStar false. This runs again on
     * each resume while the app is unrated, so the listeners are set again on the same views.
     */
    fun setupStarRating() {
        findViewById<ImageView>(Ids.one_star)?.clickWithDelay(500) {
            ratingSelected = true
            fiveStar = false
            findViewById<ImageView>(Ids.one_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.two_star)?.setImageResource(R.drawable.ic_star_off)
            findViewById<ImageView>(Ids.three_star)?.setImageResource(R.drawable.ic_star_off)
            findViewById<ImageView>(Ids.four_star)?.setImageResource(R.drawable.ic_star_off)
            findViewById<ImageView>(Ids.five_star)?.setImageResource(R.drawable.ic_star_off)
        }
        findViewById<ImageView>(Ids.two_star)?.clickWithDelay(500) {
            ratingSelected = true
            fiveStar = false
            findViewById<ImageView>(Ids.one_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.two_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.three_star)?.setImageResource(R.drawable.ic_star_off)
            findViewById<ImageView>(Ids.four_star)?.setImageResource(R.drawable.ic_star_off)
            findViewById<ImageView>(Ids.five_star)?.setImageResource(R.drawable.ic_star_off)
        }
        findViewById<ImageView>(Ids.three_star)?.clickWithDelay(500) {
            ratingSelected = true
            fiveStar = false
            findViewById<ImageView>(Ids.one_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.two_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.three_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.four_star)?.setImageResource(R.drawable.ic_star_off)
            findViewById<ImageView>(Ids.five_star)?.setImageResource(R.drawable.ic_star_off)
        }
        findViewById<ImageView>(Ids.four_star)?.clickWithDelay(500) {
            ratingSelected = true
            fiveStar = false
            findViewById<ImageView>(Ids.one_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.two_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.three_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.four_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.five_star)?.setImageResource(R.drawable.ic_star_off)
        }
        findViewById<ImageView>(Ids.five_star)?.clickWithDelay(500) {
            ratingSelected = true
            fiveStar = true
            findViewById<ImageView>(Ids.one_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.two_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.three_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.four_star)?.setImageResource(R.drawable.star_checked)
            findViewById<ImageView>(Ids.five_star)?.setImageResource(R.drawable.star_checked)
        }
    }

    /**
     * Opens this app's store page through the market scheme. If no app handles that scheme,
     * startActivity throws ActivityNotFoundException and the page opens through a web URL instead.
     * NO_HISTORY keeps the store activity out of the history stack, and NEW_DOCUMENT with
     * MULTIPLE_TASK open it in a separate task.
     */
    fun openStore() {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * Drops any views linked to the earlier ad, then inflates fan_native into
     * native_banner_ad_container. The inflate passes false so that addView attaches it explicitly.
     * It fills the text views from the ad's metadata, places the ad options view first in its
     * holder, and registers the title and call-to-action as clickable, with the icon as the media
     * view.
     */
    private fun renderNativeAd(bannerAd: NativeBannerAd) {
        // Unregister last ad
        bannerAd.unregisterView()

        // Add the Ad view into the ad container.
        adContainer = findViewById(R.id.native_banner_ad_container)
        try {
            val inflater = LayoutInflater.from(this)
            // Inflate the Ad view.
            adView = inflater.inflate(R.layout.fan_native, adContainer, false) as LinearLayout
            adContainer!!.addView(adView)

            // Add the ad options view.
            val adChoicesContainer = adView!!.findViewById<LinearLayout>(R.id.ad_choices_container)
            val adOptionsView = AdOptionsView(this, bannerAd, adContainer)
            // Clearing the holder first keeps a single options view in it when the container is
            // filled again.
            adChoicesContainer.removeAllViews()
            adChoicesContainer.addView(adOptionsView, 0)

            // Create native UI using the ad metadata.
            val nativeAdTitle = adView!!.findViewById<TextView>(R.id.native_ad_title)
            val nativeAdBody = adView!!.findViewById<TextView>(R.id.native_ad_body)
            val sponsoredLabel = adView!!.findViewById<TextView>(R.id.native_ad_sponsored_label)
            val nativeAdIcon: MediaView = adView!!.findViewById(R.id.native_ad_icon)
            val nativeAdCallToAction: Button = adView!!.findViewById(R.id.native_ad_call_to_action)

            // Set the Text.
            nativeAdCallToAction.text = bannerAd.adCallToAction
            // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
            // call-to-action.
            nativeAdCallToAction.visibility =
                if (bannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
            nativeAdTitle.text = bannerAd.advertiserName
            nativeAdBody.text = bannerAd.adSocialContext
            sponsoredLabel.text = bannerAd.sponsoredTranslation

            // Register the Title and CTA button to listen for clicks.
            val clickableViews: MutableList<View> =
                ArrayList()
            clickableViews.add(nativeAdTitle)
            clickableViews.add(nativeAdCallToAction)
            bannerAd.registerViewForInteraction(adView, nativeAdIcon, clickableViews)
        } catch (e: Exception) {
        }
    }

    fun loadAds() {
        if (AppSettings.getInstance(this).isPro) {
            bannerAd = NativeBannerAd(this, "YOUR_PLACEMENT_ID")
            val listener: NativeAdListener = object : NativeAdListener {
                override fun onMediaDownloaded(ad: Ad) {
                    // Native ad finished downloading all assets
                }

                override fun onError(ad: Ad, adError: AdError) {
                    // Native ad failed to load
                    findViewById<RelativeLayout>(Ids.adsRoot)?.hide()
                }

                override fun onAdLoaded(ad: Ad) {
                    // Native ad is loaded and ready to be displayed
                    if (bannerAd == null || bannerAd !== ad) {
                        return
                    }
                    // Inflate Native Banner Ad into Container
                    findViewById<FrameLayout>(Ids.loading_ad)?.visibility = View.GONE
                    renderNativeAd(bannerAd!!)
                }

                override fun onAdClicked(ad: Ad) {
                    // Native ad clicked
                }

                override fun onLoggingImpression(ad: Ad) {
                    // Native ad impression
                }
            }

            // Load the ad with a load config that has the listener attached
            bannerAd!!.loadAd(bannerAd!!.buildLoadAdConfig()
                .withAdListener(listener)
                .build())
        } else findViewById<RelativeLayout>(Ids.adsRoot)?.hide()
    }

    /**
     * Wires every button on the exit screen. Each handler goes through clickWithDelay with 500.
     * The navigation buttons open CameraActivity or SettingActivity on top of this screen, while
     * the exit buttons end the app.
     */
    fun setupButtons() {
        findViewById<RelativeLayout>(Ids.rl_gomain)?.clickWithDelay(500) {
            startActivity(
                Intent(
                    this@ExitActivity,
                    CameraActivity::class.java
                )
            )
        }
        findViewById<RelativeLayout>(Ids.rl_go_st)?.clickWithDelay(500) {
            startActivity(
                Intent(
                    this@ExitActivity,
                    SettingActivity::class.java
                )
            )
        }
        findViewById<Button>(Ids.btn_no2)?.clickWithDelay(500) {
            // This screen finishes before the camera starts, so going back from the camera does
            // not return here.
            finish()
            startActivity(
                Intent(
                    this@ExitActivity,
                    CameraActivity::class.java
                )
            )
        }
        findViewById<Button>(Ids.btn_no22)?.clickWithDelay(500) {
            // finishAffinity closes every activity of this task, and exitProcess(0) then ends the
            // process itself.
            finishAffinity()
            exitProcess(0)
        }
        findViewById<Button>(Ids.btn_yes2)?.clickWithDelay(500) {
            finishAffinity()
            exitProcess(0)
        }
        findViewById<RelativeLayout>(Ids.rl_rate_pro)?.clickWithDelay(500) {
            if (!AppSettings.getInstance(this).isPro) rateHelper.showRateDialog(this)
            else {
                // In this branch the rating prompt is marked as already shown before the settings
                // screen opens.
                RatePrefs.setPrompted(true)
                startActivity(
                    Intent(
                        this@ExitActivity,
                        SettingActivity::class.java
                    )
                )
            }
        }
        findViewById<Button>(Ids.btn_yes22).clickWithDelay(500) {
            // Reads the state left by the star handlers. Any chosen rating stores rated = true, so
            // the next updateRatingUi shows the exit panel instead of the stars. Five stars opens
            // the store, shows a toast and finishes at once. Fewer stars show a toast and finish
            // after 400 ms. With no star chosen, only a prompt toast is shown and the screen stays
            // open.
            if (ratingSelected) {
                AppSettings.getInstance(this).rated = true
                if (fiveStar) {
                    openStore()
                    Toast.makeText(
                        this,
                        getString(R.string.rate_5start),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.rate_4start),
                        Toast.LENGTH_LONG
                    ).show()
                    // Handler() posts to the looper of the calling thread, which here is the main
                    // thread running the click handler.
                    val handler = Handler()
                    handler.postDelayed({ finish() }, 400)
                }
            } else {
                Toast.makeText(
                    this, getString(R.string.no_star),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * ll_rate is hidden first and shown again only when rated is false, so the panel follows the
     * stored flag on each call. This method never hides ll_exit; it only makes it visible, in the
     * rated case.
     */
    fun updateRatingUi() {
        if (AppSettings.getInstance(this).isPro) findViewById<TextView>(Ids.tv_rate).text =
            getString(R.string.upgrade_pro_version_donate_me_to_continue_to_develop_ios)
        findViewById<LinearLayout>(Ids.ll_rate)?.visibility = View.GONE
        if (AppSettings.getInstance(this).rated == false) {
            findViewById<LinearLayout>(Ids.ll_rate)?.visibility = View.VISIBLE
            setupStarRating()
        } else findViewById<LinearLayout>(Ids.ll_exit)?.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After the default Back handling, every activity in the task is closed and the process
        // exits, like the exit buttons.
        finishAffinity()
        exitProcess(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)

        // Buttons are wired right after the layout is set, because every handler looks up its
        // views in that layout.
        setupButtons()

        loadAds()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Running this on each resume lets a rating submitted earlier, or a rated flag changed
        // elsewhere, choose between the rating and exit panels.
        updateRatingUi()
    }
}
