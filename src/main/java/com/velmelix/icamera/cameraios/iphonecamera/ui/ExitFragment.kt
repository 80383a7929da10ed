/*
 * Runs the app's exit screen, which shows one of two panels: llExit, with exit, back-to-camera,
 * settings and premium buttons plus an optional adaptive banner, or llRate, a five-star rating
 * form. onCreateView inflates the binding, and onViewCreated wires the back key, insets and
 * buttons, then either starts loadBanner or shows the no-banner state. Each onResume clears
 * AdState.isAdBlocked and calls updateUi, which picks the panel from the ads-enabled preference
 * and wires the star buttons. The star clicks write ratingSelected and fiveStarRating, and
 * btnSubmit reads them to choose between the in-app review flow and finishing the activity.
 * binding exists only between onCreateView and onDestroyView, so delayed and ad callbacks reach it
 * through safe calls.
 */
package com.velmelix.icamera.cameraios.iphonecamera.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.view.DisplayCutoutCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.play.core.review.ReviewManagerFactory
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity
import com.velmelix.icamera.cameraios.iphonecamera.R
import common.AdState
import common.InterstitialHelper
import common.isVisible
import common.setDebouncedClick
import common.setThrottledClick
import databinding.FragmentExitBinding
import extensions.navigationBarHeight
import helpers.PremiumBottomSheet
import helpers.PrefsHelper
import utils.hide
import utils.show
import kotlin.system.exitProcess

class ExitFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; exitBinding's !! throws when read outside
     * that window, which is why the ad listener uses binding? instead.
     */
    private var binding: FragmentExitBinding? = null
    private val exitBinding get() = binding!!
    /**
     * Readable from outside but assigned only by loadBanner, so it stays null until a banner is
     * requested.
     */
    var adView: AdView? = null
        private set
    /**
     * Written by the star click handlers and read by btnSubmit; with both still false, a submit
     * shows the no_star toast and records nothing.
     */
    private var fiveStarRating = false
    private var ratingSelected = false
    /**
     * Used only by btnPremium, and only for users whose isPremium flag is false.
     */
    private val interstitial = InterstitialHelper()
    /**
     * Builds an anchored adaptive banner size for the current orientation from a width in dp;
     * loadBanner calls it three times, and each call measures again.
     */
    private fun adSize(): AdSize {
        val display = requireActivity().windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        // The width of bannerContainer is 0 before layout, so the screen width is used instead; for example,
        // 1080 px at density 2.75 gives a 392 dp adaptive banner.
        var adWidthPixels = exitBinding.bannerContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireActivity(), adWidth)
    }

    /**
     * Tapping star n (oneStar to fiveStar) fills stars one through n and clears the rest; only fiveStar sets
     * fiveStarRating.
     */
    private fun setupStarRating() {
        exitBinding.oneStar?.let { button ->
            button.setDebouncedClick(500L) {
                ratingSelected = true
                fiveStarRating = false
                exitBinding.oneStar?.setImageResource(R.drawable.star_checked)
                exitBinding.twoStar?.setImageResource(R.drawable.ic_star_off)
                exitBinding.threeStar?.setImageResource(R.drawable.ic_star_off)
                exitBinding.fourStar?.setImageResource(R.drawable.ic_star_off)
                exitBinding.fiveStar?.setImageResource(R.drawable.ic_star_off)
            }
        }

        exitBinding.twoStar?.let { button ->
            button.setDebouncedClick(500L) {
                ratingSelected = true
                fiveStarRating = false
                exitBinding.oneStar?.setImageResource(R.drawable.star_checked)
                exitBinding.twoStar?.setImageResource(R.drawable.star_checked)
                exitBinding.threeStar?.setImageResource(R.drawable.ic_star_off)
                exitBinding.fourStar?.setImageResource(R.drawable.ic_star_off)
                exitBinding.fiveStar?.setImageResource(R.drawable.ic_star_off)
            }
        }

        exitBinding.threeStar?.let { button ->
            button.setDebouncedClick(500L) {
                ratingSelected = true
                fiveStarRating = false
                exitBinding.oneStar?.setImageResource(R.drawable.star_checked)
                exitBinding.twoStar?.setImageResource(R.drawable.star_checked)
                exitBinding.threeStar?.setImageResource(R.drawable.star_checked)
                exitBinding.fourStar?.setImageResource(R.drawable.ic_star_off)
                exitBinding.fiveStar?.setImageResource(R.drawable.ic_star_off)
            }
        }

        exitBinding.fourStar?.let { button ->
            button.setDebouncedClick(500L) {
                ratingSelected = true
                fiveStarRating = false
                exitBinding.oneStar?.setImageResource(R.drawable.star_checked)
                exitBinding.twoStar?.setImageResource(R.drawable.star_checked)
                exitBinding.threeStar?.setImageResource(R.drawable.star_checked)
                exitBinding.fourStar?.setImageResource(R.drawable.star_checked)
                exitBinding.fiveStar?.setImageResource(R.drawable.ic_star_off)
            }
        }

        exitBinding.fiveStar?.let { button ->
            button.setDebouncedClick(500L) {
                ratingSelected = true
                fiveStarRating = true
                exitBinding.oneStar?.setImageResource(R.drawable.star_checked)
                exitBinding.twoStar?.setImageResource(R.drawable.star_checked)
                exitBinding.threeStar?.setImageResource(R.drawable.star_checked)
                exitBinding.fourStar?.setImageResource(R.drawable.star_checked)
                exitBinding.fiveStar?.setImageResource(R.drawable.star_checked)
            }
        }
    }
    /**
     * Tries the store app's market: URI first; if no activity handles it,
     * ActivityNotFoundException falls through to the web details page for the same package name.
     */
    private fun openPlayStore() {
        val uri = Uri.parse("market://details?id=${activity?.packageName}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store screen out of the back history, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a task of its own.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=${activity?.packageName}")
                )
            )
        }
    }

    /**
     * Does nothing when detached; the container is resized to the banner's exact pixel size before
     * the request, so the space is reserved while the ad loads, and the AdView joins the container
     * only in onAdLoaded.
     */
    private fun loadBanner() {
        activity?.let { activity ->
            adView = AdView(activity)
            adView!!.adSize = adSize()
            exitBinding.bannerContainer?.let { container ->
                val layoutParams = container.layoutParams
                // getWidthInPixels and getHeightInPixels convert the dp size back to pixels with
                // the container's own density.
                layoutParams.width = adSize().getWidthInPixels(container.context)
                layoutParams.height = adSize().getHeightInPixels(container.context)
                container.layoutParams = layoutParams
            }
            adView!!.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Clearing first keeps the loaded AdView as the only child of bannerContainer if a load
                    // completes more than once.
                    binding?.bannerContainer?.removeAllViews()
                    binding?.bannerContainer?.addView(adView)
                }
                // On failure the banner area is replaced by viewBottom, the same state used when no banner
                // is loaded.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    binding?.tvAdLabel?.hide()
                    binding?.bannerContainer?.hide()
                    binding?.viewBottom?.show()
                }
                override fun onAdOpened() {}
                // A click sets the shared flag; onResume sets it back to false when the user
                // returns to this screen.
                override fun onAdClicked() {
                   AdState.isAdBlocked = true
                }
                override fun onAdClosed() {}
                override fun onAdImpression() {}
            }
        }
    }

    /**
     * Inflated with attachToRoot false because the fragment manager attaches the returned root
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentExitBinding.inflate(inflater, container, false)
        return exitBinding.root
    }

    /**
     * Every navigation first checks that the current destination is still exitFragment, because an
     * action id not defined on the current destination makes navigate throw
     * IllegalArgumentException, as a repeated tap after navigation has started could.
     */
    private fun setupButtons() {
        exitBinding.btnBackToCamera?.setThrottledClick(500L) {
            // With isAdsLoaded and isPremium both true, the interstitial is shown, the loading
            // overlay is hidden after 500 ms, and navigation follows 110 ms later, 610 ms in
            // total; otherwise navigation happens at once.
            if (PrefsHelper.get(requireContext()).isAdsLoaded() && PrefsHelper.get(requireContext()).isPremium) {
                (activity as MainActivity).showInterstitialAd()
                Handler(Looper.getMainLooper()).postDelayed({
                    (activity as MainActivity).hideAdLoading()
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Checked again inside the delay because the destination may have changed
                        // during those 610 ms.
                        if (findNavController().currentDestination!!.id == R.id.exitFragment) {
                            findNavController().navigate(R.id.action_exitFragment_to_cameraFragment)
                        }
                    }, 110)
                }, 500)
            } else {
                if (findNavController().currentDestination!!.id == R.id.exitFragment) {
                    findNavController().navigate(R.id.action_exitFragment_to_cameraFragment)
                }
            }
        }
        exitBinding.btnSettings?.setThrottledClick(500L) {
            if (PrefsHelper.get(requireContext()).isAdsLoaded() && PrefsHelper.get(requireContext()).isPremium) {
                (activity as MainActivity).showInterstitialAd()
                Handler(Looper.getMainLooper()).postDelayed({
                    (activity as MainActivity).hideAdLoading()
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (findNavController().currentDestination!!.id == R.id.exitFragment) {
                            findNavController().navigate(R.id.action_exitFragment_to_settingFragment)
                        }
                    }, 110)
                }, 500)
            } else {
                if (findNavController().currentDestination!!.id == R.id.exitFragment) {
                    findNavController().navigate(R.id.action_exitFragment_to_settingFragment)
                }
            }
        }

        // Three cases: not premium calls InterstitialHelper.showAd; premium with ads loaded shows
        // the interstitial and opens PremiumBottomSheet after 610 ms; premium without loaded ads
        // opens the sheet at once.
        exitBinding.btnPremium?.setThrottledClick(500L) {
            if (!PrefsHelper.get(requireActivity()).isPremium) {
                context?.let { interstitial.showAd(it) }
            } else if (PrefsHelper.get(requireContext()).isAdsLoaded() && PrefsHelper.get(requireContext()).isPremium) {
                (activity as MainActivity).showInterstitialAd()
                Handler(Looper.getMainLooper()).postDelayed({
                    (activity as MainActivity).hideAdLoading()
                    Handler(Looper.getMainLooper()).postDelayed({
                        PremiumBottomSheet().show(childFragmentManager, "PremiumBottomSheet")
                    }, 110)
                }, 500)
            } else {
                PremiumBottomSheet().show(childFragmentManager, "PremiumBottomSheet")
            }
        }

        // Returns silently when detached; any selected rating marks the app as rated before the
        // star count is checked.
        exitBinding.btnSubmit.setDebouncedClick(500L) {
            val activity = activity ?: return@setDebouncedClick
            if (ratingSelected) {
                PrefsHelper.get(activity).setRated(true)
                // Five stars start the review request and then updateUi; one to four stars show a
                // toast and finish the activity 400 ms later.
                if (fiveStarRating) {
                    requestReview()
                    Toast.makeText(activity, activity.getString(R.string.rate_5start), Toast.LENGTH_LONG).show()
                    updateUi()
                } else {
                    Toast.makeText(activity, activity.getString(R.string.rate_4start), Toast.LENGTH_LONG).show()
                    Handler().postDelayed({
                        activity.finish()
                    }, 400)
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.no_star), Toast.LENGTH_LONG).show()
            }
        }

        // Same destination guard as btnBackToCamera, but without the interstitial step.
        exitBinding.btnRateBackToCamera?.setDebouncedClick(500L) {
            if (findNavController().currentDestination!!.id == R.id.exitFragment) {
                findNavController().navigate(R.id.action_exitFragment_to_cameraFragment)
            }
        }

        // exitProcess ends the whole process rather than finishing the activity, as the back
        // callback in onViewCreated does too.
        exitBinding.btnExit?.setDebouncedClick(500L) {
            exitProcess(0)
        }

        exitBinding.btnRateExit?.setDebouncedClick(500L) {
            exitProcess(0)
        }
    }
    /**
     * The fragment outlives its view, so the binding is dropped here to let the view hierarchy go.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
    /**
     * Runs on each onResume and after a five-star submit; getAdsEnabled() != false treats null as
     * enabled, so only an explicit false shows llRate, and only then are the star buttons wired.
     */
    private fun updateUi() {
        val activity = activity ?: return
        // Only the premium case sets tvVersion; otherwise it keeps its layout text.
        if (PrefsHelper.get(activity).isPremium) {
            exitBinding.tvVersion.text = getString(R.string.ro_version)
        }
        if (PrefsHelper.get(activity).getAdsEnabled() != false) {
            exitBinding.llExit.visibility = View.VISIBLE
            exitBinding.llRate.visibility = View.GONE
        } else {
            exitBinding.llRate.visibility = View.VISIBLE
            exitBinding.llExit.visibility = View.GONE
            setupStarRating()
        }
    }

    /**
     * Asks the review manager for a ReviewInfo; on success it launches the in-app review flow,
     * whose completion listener is empty, and on failure it opens the store page instead.
     */
    private fun requestReview() {
        val activity = activity ?: return
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener {
                }
            } else {
                openPlayStore()
            }
        }
    }

    /**
     * Clearing the flag before updateUi lets a return from an ad click or the store start with ads
     * unblocked and the panel chosen again.
     */
    override fun onResume() {
        super.onResume()
        AdState.isAdBlocked = false
        updateUi()
    }

    /**
     * The listener is set on rootLayout and only adjusts viewBottom's bottom margin; nothing
     * happens when detached.
     */
    private fun setupInsets() {
        val activity = activity ?: return

        // Set up insets listener for displaying cutout if available
        ViewCompat.setOnApplyWindowInsetsListener(exitBinding.rootLayout) { _, insets ->
            // Use the cutout's bottom inset (0 without a cutout) together with the bar height
            val cutout: DisplayCutoutCompat? = insets.displayCutout
            // A missing cutout contributes 0, so the margin is just the navigation bar height plus
            // 5 px, for example 0 + 126 + 5 = 131.
            val safeInsetBottom = cutout?.safeInsetBottom ?: 0
            // Điều chỉnh vị trí và kích thước của view dựa trên kích thước cut-out và thanh điều hướng
            val viewBottom = exitBinding.viewBottom
            if (viewBottom != null) {
                val layoutParams = viewBottom.layoutParams as ViewGroup.MarginLayoutParams
                // navigationBarHeight is an extension on the activity; the extra 5 px is added on
                // top of it and the cutout inset.
                val navigationBarHeight = activity.navigationBarHeight
                layoutParams.bottomMargin = safeInsetBottom + navigationBarHeight + 5 // Khoảng cách bổ sung
                viewBottom.layoutParams = layoutParams
            }
            // Returning CONSUMED stops these insets from reaching child views of rootLayout.
            WindowInsetsCompat.CONSUMED
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back ends the whole process instead of popping the back stack; the callback is bound to
        // the view's lifecycle, so a view made again after a return adds no second one.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            exitProcess(0)
        }
        // Thiết lập view và sự kiện khi View được tạo
        setupInsets()
        setupButtons()

        // Premium state and btnBackToCamera's visibility decide whether a banner is requested.
        val activity = requireActivity()

        // The banner is loaded only for premium users while btnBackToCamera is shown; every other case falls
        // through to hiding tvAdLabel and bannerContainer and showing viewBottom.
        if (PrefsHelper.get(activity).isPremium &&
            exitBinding.btnBackToCamera?.isVisible() == true
        ) {
            loadBanner()
            return
        }
        // These three calls match onAdFailedToLoad, so no banner and a failed banner leave the
        // screen in the same state.
        exitBinding.tvAdLabel?.hide()
        exitBinding.bannerContainer?.hide()
        exitBinding.viewBottom?.show()
    }
}
