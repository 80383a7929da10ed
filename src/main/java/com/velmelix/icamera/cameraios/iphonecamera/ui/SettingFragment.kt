/*
 * Runs the settings screen: it binds the layout, ties preference switches, percent and theme
 * pickers, the location toggle, share, feedback and store links, and the purchase button to Prefs
 * and AppState. Free users also get an adaptive collapsible banner and a rewarded ad whose reward
 * unlocks the percent picker for three days. The view binding exists only between onCreateView and
 * onDestroyView, so asynchronous ad and billing callbacks read the nullable binding and do nothing
 * once the view is gone. The rewarded flow is coordinated through skipAd, rewardEarned and the
 * AppState reward-loading flag, which back navigation and a 12-second timeout both reset.
 */
package com.velmelix.icamera.cameraios.iphonecamera.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.example.iaplibrary.IapConnectorV2
import com.example.iaplibrary.SubscribeInterface
import com.example.iaplibrary.model.IapModel
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity

import res.Layouts
import res.Strings

import databinding.FragmentSettingBinding

import helpers.ContextHelper
import helpers.FeedbackHelper
import helpers.PermissionHelper
import helpers.PremiumBottomSheet

import utils.AppState
import utils.Dialogs
import utils.Prefs
import utils.RateHelper
import utils.ViewExt

import theme.ThemeType

import dialogs.ConfirmDialog
import dialogs.SelectDialog

import views.ScreenHelper
import views.ViewVisibility

import platform.DeviceInfo

import model.OptionItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingFragment : Fragment() {
    lateinit var prefs: Prefs
    /**
     * Non-null only from onCreateView until onDestroyView; callbacks that can arrive late check
     * this field instead of requireBinding.
     */
    private var binding: FragmentSettingBinding? = null
    /**
     * Throws a NullPointerException if read after onDestroyView, so only synchronous
     * view-lifecycle code uses it.
     */
    private val requireBinding get() = binding!!
    var adView: AdView? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * When true, a rewarded ad that finishes loading is not shown. Back navigation and the timeout
     * set it, and each loadRewardedAd call clears it.
     */
    var skipAd = false
    private var rewardedAd: RewardedAd? = null
    /**
     * Set once the rewarded ad shows or records an impression and reset when it is dismissed;
     * while it is set, onAdTimeout leaves the loading state alone.
     */
    var rewardEarned = false
    /**
     * Holds the most recent dialog from showProgress; dismissProgress can only close this one.
     */
    private var progressDialog: Dialog? = null


	/**
	 * The root is inflated without attaching, and the fragment adds it to the container itself.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSettingBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    /**
     * The activity's ad loading overlay is hidden first, and the navigation call is posted 110 ms
     * later. It does nothing once the view is gone, as after an earlier press's pop.
     */
    private fun popBackDelayed() {
        (activity as? MainActivity)?.hideAdLoading()
        Handler(Looper.getMainLooper()).postDelayed({
            if (binding == null) return@postDelayed
            findNavController().popBackStack()
        }, 110)
    }

    /**
     * Width in dp for the anchored adaptive banner. It uses the container's measured width, or the
     * full screen width before layout. For example, 1080 px at density 2.75 gives 392.7, truncated
     * to 392 dp.
     */
    private fun adSize(): AdSize {
        val display = requireActivity().windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels =
            if (requireBinding.bannerContainer.width == 0) {
                outMetrics.widthPixels.toFloat()
            } else {
                requireBinding.bannerContainer.width.toFloat()
            }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireActivity(), adWidth)
    }

    /**
     * Each call adds one to the stored open count. Once the count exceeds 3, or the user is not on
     * the free version, the global flag is cleared, so the sheet stops appearing. For example, the
     * fourth call stores 4, and 4 > 3 disables it. The flag is also cleared just before showing,
     * so one flag value yields at most one sheet.
     */
    private fun maybeShowPremiumSheet() {
        context?.let {
            val p = ContextHelper.getPrefs(it)
            p.setSettingOpenCount(p.getSettingOpenCount() + 1)
            if (ContextHelper.getPrefs(it).getSettingOpenCount() > 3 || !ContextHelper.getPrefs(it).isFreeVersion()) {
                AppState.setShowPremiumSheet(false)
            }
        }
        // The sheet needs a connection, a flag that is still set, and a live view; with a null
        // binding the first test is already false.
        if (binding?.bannerContainer?.let { ViewExt.isOnline(it) } == true && AppState.shouldShowPremiumSheet() && binding != null) {
            AppState.setShowPremiumSheet(false)
            PremiumBottomSheet().show(childFragmentManager, "PremiumBottomSheet")
        }
    }

    /**
     * prefs must be assigned before the setup calls because every one of them reads it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = ContextHelper.getPrefs(requireActivity())
        hideAds()
        setupClicks()
        setupSwitches()
        setupPercent()
        setupTheme()
        setupIap()
        applyWindowInsets()
        checkTrial()
        // A banner is loaded only for the free version while online; otherwise the ad title, the
        // container and the bottom spacer are hidden.
        if (ContextHelper.getPrefs(requireActivity()).isFreeVersion() && requireBinding.privacyLayout?.let { ViewExt.isOnline(it) } == true) {
            loadBanner()
        } else {
            requireBinding.tvAdTitle?.let { ViewVisibility.hide(it) }
            requireBinding.bannerContainer?.let { ViewVisibility.hide(it) }
            requireBinding.viewBottom?.let { ViewVisibility.hide(it) }
        }
        setupLocation()
        // The callback is bound to this fragment's lifecycle. It closes the privacy panel first,
        // then the notice, and only then leaves the screen.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            if (requireBinding.privacyLayout?.visibility == View.VISIBLE) {
                requireBinding.privacyLayout?.visibility = View.GONE
            } else if (requireBinding.noticeLayout?.visibility == View.VISIBLE) {
                requireBinding.noticeLayout?.let { ViewVisibility.hide(it) }
            } else {
                // This cancels any pending rewarded flow, so an ad that loads after leaving is not
                // shown.
                skipAd = true
                AppState.setRewardLoading(false)
                rewardedAd = null
                // With back ads enabled for a free user, the interstitial is requested first. The
                // pop then waits 500 ms here plus 110 ms inside popBackDelayed, about 610 ms in
                // all.
                if (ContextHelper.getPrefs(requireContext()).isBackAdEnabled()) {
                    if (ContextHelper.getPrefs(requireContext()).isFreeVersion()) {
                        (activity as MainActivity).showInterstitialAd()
                        Handler(Looper.getMainLooper()).postDelayed({
                            popBackDelayed()
                        }, 500)
                    } else {
                        findNavController().popBackStack()
                    }
                } else {
                    findNavController().popBackStack()
                }
            }
        }
    }

    /**
     * Places the bottom spacer above the display cutout and the navigation bar with 5 extra px.
     * For example, a cutout of 0 and a 126 px bar give a 131 px margin. Returning CONSUMED stops
     * the insets from reaching child views.
     */
    private fun applyWindowInsets() {
        val act = activity ?: return
        ViewCompat.setOnApplyWindowInsetsListener(requireBinding.rootLayout) { _, windowInsets ->
            val bottomInset = windowInsets.displayCutout?.safeInsetBottom ?: 0
            val viewBottom = requireBinding.viewBottom
            val layoutParams = viewBottom.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = bottomInset + ScreenHelper.getNavigationBarHeight(act) + 5
            viewBottom.layoutParams = layoutParams
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Builds a black AdView and sizes the container to the adaptive size before loading. The
     * "collapsible"/"bottom" network extra asks AdMob for a collapsible banner. The view joins the
     * container only when a load succeeds; a failure collapses the ad area and may offer the
     * premium sheet.
     */
    private fun loadBanner() {
        val act = activity ?: return
        adView = AdView(act)
        adView?.setBackgroundColor(Color.BLACK)
        adView?.setAdSize(adSize())
        val extras =
            Bundle()
        extras.putString("collapsible", "bottom")

        // adSize() is evaluated again for width and height, and each call re-reads the display
        // metrics and the container width.
        requireBinding.bannerContainer.let {
            val params = it.layoutParams
            params.width = adSize().getWidthInPixels(it.context)
            params.height = adSize().getHeightInPixels(it.context)
            it.layoutParams = params
        }

        adView?.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
        // Create an ad request.
        val adRequest =
            AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()

        // Start loading the ad.
        adView?.loadAd(adRequest)
        adView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                binding?.let {
                    // A banner can report onAdLoaded again on refresh; removing it first avoids
                    // adding a view that already has a parent, which addView rejects.
                    it.bannerContainer.removeAllViews()
                    it.bannerContainer.addView(adView)
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                binding?.let {
                    it.tvAdTitle.let { ViewVisibility.collapse(it) }
                    it.bannerContainer.let { ViewVisibility.collapse(it) }
                    it.viewBottom.let { ViewVisibility.collapse(it) }
                }
                maybeShowPremiumSheet()
            }

            override fun onAdClosed() {}

            // Sets the same skip-resume flag as the rewarded flow. onResume clears it
            // again.
            override fun onAdClicked() {
                AppState.setSkipResumeAd(true)
            }

            override fun onAdImpression() {}

            override fun onAdOpened() {}
        }
    }

    /**
     * The dialog cannot be cancelled and has a transparent window background. A posted task
     * dismisses it after 12 seconds if it is still open. The dialog is new and not yet shown, so
     * the branch runs on every call, and each call replaces the reference that dismissProgress
     * uses.
     */
    fun showProgress() {
        val dialogView = LayoutInflater.from(context).inflate(Layouts.progress_dialog_view, null)
        val dialog =
            AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        progressDialog = dialog

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (!dialog.isShowing) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (dialog.isShowing) {
                    dialog.dismiss()

                }
            }, 12000)
            dialog.show()
        }
    }

    fun dismissProgress() {
        if ((progressDialog != null) && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Posted by loadRewardedAd to run 12 s later. If no ad has shown by then, it marks any late
     * load to be skipped and frees the loading flag so another attempt can start. The progress
     * dialog is closed either way.
     */
    private fun onAdTimeout() {
        if (!rewardEarned) {
            skipAd = true
            AppState.setRewardLoading(false)
        }
        try {
            dismissProgress()
        } catch (_: Exception) {}
    }

    /**
     * Order matters here. skipAd is cleared before the busy check, so a second tap during a load
     * lets the pending ad show. The loading flag blocks parallel loads, and the timeout is posted
     * before loading starts so a stalled request still releases the flag.
     */
    fun loadRewardedAd() {
        AppState.setSkipResumeAd(true)
        skipAd = false
        if (AppState.isRewardLoading()) return
        AppState.setRewardLoading(true)
        Handler(Looper.getMainLooper()).postDelayed({
            onAdTimeout()
        }, 12000)
        val adRequest =
            AdRequest.Builder().build()

        context?.let {
            showProgress()
            // The full-screen callback is attached before show(). Showing or an impression marks
            // the reward as earned and closes the progress dialog. The reward lambda unlocks the
            // feature, records the unlock time that checkTrial expires after three days, hides the
            // watch-ad row, and confirms with a dialog.
            RewardedAd.load(it, "YOUR_REWARDED_AD_UNIT_ID", adRequest, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    rewardedAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            rewardedAd = null
                            rewardEarned = false
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            rewardedAd = null
                        }

                        override fun onAdImpression() {
                            AppState.setSkipResumeAd(true)
                            rewardEarned = true
                            try {
                                dismissProgress()
                            } catch (_: Exception) {}
                        }

                        override fun onAdShowedFullScreenContent() {
                            AppState.setSkipResumeAd(true)
                            rewardEarned = true
                            try {
                                dismissProgress()
                            } catch (_: Exception) {}
                        }

                        override fun onAdClicked() {
                            AppState.setSkipResumeAd(true)
                        }
                    })
                    // If either the ad or the activity is null, the inner let yields null and the
                    // elvis branch shows the error toast.
                    if (!skipAd) {
                        rewardedAd?.let { ad -> activity?.let { act ->
                            ad.show(act) { rewardItem ->
                                prefs.setFeatureUnlocked(true)
                                requireBinding.watchAdLayout.let { ViewVisibility.hide(it) }
                                prefs.setUnlockTime(System.currentTimeMillis())
                                ConfirmDialog(
                                    requireActivity(),
                                    getString(Strings.congratulations_you_have_unlocked_the_deep_purple_theme),
                                ) {
                                }
                            }}
                        } ?: Toast.makeText(activity, "An error occurred", Toast.LENGTH_LONG).show()
                    }
                }

                // A failed load frees the loading flag and closes the dialog, so the next tap
                // retries.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                    dismissProgress()
                    AppState.setRewardLoading(false)
                }
            })
        }
    }

    /**
     * The analytics instance is fetched again on every call and logged with an empty bundle; any
     * exception is ignored.
     */
    fun logEvent(eventName: String) {
        try {
            analytics = activity?.let { FirebaseAnalytics.getInstance(it) }
            analytics?.logEvent(eventName, Bundle.EMPTY)
        } catch (_: Exception) {}
    }

    /**
     * Each row gets debounced handling through ViewExt with its own interval in ms. The back row
     * resets the rewarded flow the same way the system back path does, but it never shows an
     * interstitial.
     */
    fun setupClicks() {
        requireBinding.rlPremium?.let {
            ViewExt.safeClick(it, 500L) {
                if (prefs.isFreeVersion()) {
                    PremiumBottomSheet().show(childFragmentManager, "PremiumBottomSheet")
                }
            }
        }
        requireBinding.rate.let {
            ViewExt.safeClick(it, 200L) {
                context?.let { ctx -> rater.showRateDialog(ctx) }
            }
        }
        requireBinding.backLayout?.let {
            ViewExt.safeClickLayout(it, 500L) {
                skipAd = true
                AppState.setRewardLoading(false)
                rewardedAd = null
                findNavController().popBackStack()
            }
        }
        requireBinding.rlMoreApps?.let {
            ViewExt.safeClick(it, 500L) {
                activity?.let { act ->
                    ConfirmDialog(act, "Open Google Play to download app?") {
                        context?.let { ctx -> openPlayStore(ctx, "ExampleDeveloper") }
                    }
                }
            }
        }
        // The share, more-apps, feedback and privacy buttons use plain listeners without
        // debouncing; the more-apps button opens the same store prompt as rlMoreApps.
        requireBinding.shareButton?.setOnClickListener {
            shareApp()
        }
        requireBinding.moreAppsButton?.setOnClickListener {
            showPlayDialog()
        }
        requireBinding.feedbackButton?.setOnClickListener {
            sendFeedback()
        }
        requireBinding.privacyButton?.setOnClickListener {
            showPrivacyPanel()
        }
        requireBinding.backPrivacy.let {
            ViewExt.safeClickImage(it, 500L) {
                hidePrivacyPanel()
            }
        }
    }

    /**
     * The cast requires the host to be MainActivity and throws otherwise; the share chooser opens
     * after the activity's hook.
     */
    private fun shareApp() {
        (activity as MainActivity).onShareClicked()
        context?.let { shareText(it) }
    }

    private fun showPlayDialog() {
        activity?.let {
            ConfirmDialog(it, "Open Google Play to download app?") {
                context?.let { ctx -> openPlayStore(ctx, "ExampleDeveloper") }
            }
        }
    }

    /**
     * Paid users send "Pro Version" as the message; free users send an empty one.
     */
    private fun sendFeedback() {
        val message = if (!prefs.isFreeVersion()) {
            "Pro Version"
        } else ""
        FeedbackHelper.sendFeedback(requireContext(), message)
    }

    private fun showPrivacyPanel() {
        requireBinding.privacyLayout.visibility = View.VISIBLE
    }

    private fun hidePrivacyPanel() {
        requireBinding.privacyLayout?.visibility = View.GONE
    }

    /**
     * Only paid users lose the more-apps and premium rows; for free users nothing changes.
     */
    fun hideAds() {
        if (!prefs.isFreeVersion()) {
            requireBinding.rlMoreApps?.let { ViewVisibility.hide(it) }
            requireBinding.rlPremium?.let { ViewVisibility.hide(it) }
        }
    }

    /**
     * Each switch gets its stored value before its listener is attached, so the initial setChecked
     * does not write back to prefs. The extra row is shown and wired only when the option is
     * available.
     */
    fun setupSwitches() {
        requireBinding.firstOptionSwitch?.isChecked = prefs.isFirstOptionEnabled()
        requireBinding.firstOptionSwitch?.setOnCheckedChangeListener { _, isChecked ->
            prefs.setFirstOptionEnabled(isChecked)
        }
        requireBinding.secondOptionSwitch?.isChecked = prefs.isSecondOptionEnabled()
        requireBinding.secondOptionSwitch?.setOnCheckedChangeListener { _, isChecked ->
            prefs.setSecondOptionEnabled(isChecked)
        }
        requireBinding.thirdOptionSwitch?.isChecked = prefs.isThirdOptionEnabled()
        requireBinding.thirdOptionSwitch?.setOnCheckedChangeListener { _, isChecked ->
            prefs.setThirdOptionEnabled(isChecked)
        }
        if (prefs.isExtraOptionAvailable()) {
            requireBinding.extraOptionLayout?.let { ViewVisibility.show(it) }
            requireBinding.extraOptionSwitch?.isChecked = prefs.isExtraOptionEnabled()
            requireBinding.extraOptionSwitch?.setOnCheckedChangeListener { _, isChecked ->
                prefs.setExtraOptionEnabled(isChecked)
            }
        } else {
            requireBinding.extraOptionLayout?.let { ViewVisibility.hide(it) }
        }
    }

    /**
     * The row is hidden on restricted devices. A tap asks for fine location, and each grant flips
     * the stored setting. On denial, updateLocationState already forces the setting off because
     * the permission is missing, so the label reads off before the explicit write.
     */
    fun setupLocation() {
        requireBinding.rlLocation?.let { ViewVisibility.applyVisibility(it, !DeviceInfo.isRestrictedDevice()) }
        updateLocationState()
        ViewExt.safeClick(requireBinding.rlLocation, 300L) {
            // Toggle location saving when the permission is granted, turn it off when declined
            v6.PermissionRequest.request(this, arrayOf("android.permission.ACCESS_FINE_LOCATION")) {
                prefs.setLocationEnabled(!prefs.isLocationEnabled())
                updateLocationState()
            }.onDenied { e ->
                updateLocationState()
                prefs.setLocationEnabled(false)
            }
        }
    }

    /**
     * Without the permission the stored flag is forced off, so the label never reads on without
     * access. Exceptions, such as getString after detaching, are swallowed.
     */
    fun updateLocationState() {
        try {
            context?.let {
                if (!PermissionHelper.hasLocationPermission(it)) {
                    prefs.setLocationEnabled(false)
                }
            }
            if (prefs.isLocationEnabled()) {
                requireBinding.tvLocation.text = getString(Strings.on)
            } else {
                requireBinding.tvLocation.text = getString(Strings.off)
            }
        } catch (_: Exception) {}
    }

    /**
     * The store link is built from the package name, so "com.example.app" yields
     * ...details?id=com.example.app. The app name serves as both the subject and the text prefix.
     */
    fun shareText(context: Context) {
        val appPackageName = context.applicationContext!!.packageName
        val appStoreLink = "https://play.google.com/store/apps/details?id=$appPackageName"
        val appName = context.getString(Strings.app_name)
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(Strings.app_name))
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Download app ${context.getString(Strings.app_name)}: $appStoreLink",
        )
        context.startActivity(
            Intent.createChooser(
                shareIntent,
                context.getString(sharedres.Strings.share_via),
            ),
        )
    }

    /**
     * Expiry runs before the paid override, so paid users always end up unlocked. An unlock from
     * four days ago gives 345,600,000 ms ≥ 259,200,000 ms, which relocks a free user. The watch-ad
     * row is hidden whenever the feature is unlocked.
     */
    fun checkTrial() {
        if (Y2(prefs.getUnlockTime())) {
            prefs.setFeatureUnlocked(false)
        }
        if (!prefs.isFreeVersion()) prefs.setFeatureUnlocked(true)
        if (prefs.isFeatureUnlocked()) requireBinding.watchAdLayout.let { ViewVisibility.hide(it) }
    }

    /**
     * A locked free user gets the watch-ad dialog instead of the picker. Otherwise the picker
     * offers 100% down to 50% in steps of 5 and is opened at the stored percent. The choice is
     * saved and then shown.
     */
    fun setupPercent() {
        setPercent(prefs.getSelectedPercent())
        requireBinding.rlPercent.setOnClickListener {
            if (!prefs.isFeatureUnlocked() && prefs.isFreeVersion()) {
                context?.let { Dialogs.showWatchAdDialog(it) {
                    checkInternetAndLoadAd()
                } }
                return@setOnClickListener
            }
            val data = arrayListOf(
                OptionItem(100, "100%"),
                OptionItem(95, "95%"),
                OptionItem(90, "90%"),
                OptionItem(85, "85%"),
                OptionItem(80, "80%"),
                OptionItem(75, "75%"),
                OptionItem(70, "70%"),
                OptionItem(65, "65%"),
                OptionItem(60, "60%"),
                OptionItem(55, "55%"),
                OptionItem(50, "50%"),
            )
            activity?.let {
                SelectDialog(it, data, prefs.getSelectedPercent()) {
                    prefs.setSelectedPercent(it as Int)
                    setPercent(it)
                }
            }
        }
    }

    /**
     * The connectivity check is made through the watch-ad row's view; offline, only a toast
     * appears.
     */
    private fun checkInternetAndLoadAd() {
        requireBinding.watchAdLayout.let {
            if (ViewExt.isOnline(it)) {
                loadRewardedAd()
            } else {
                Toast.makeText(context, "No Internet", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * For example, 85 becomes "85%".
     */
    fun setPercent(percent: Int) {
        requireBinding.tvPercent.text = "$percent%"
    }

    /**
     * The options follow ThemeType's declaration order, with each ordinal as the id and the stored
     * theme's ordinal as the current choice.
     */
    fun setupTheme() {
        setThemeText(prefs.getThemeType())
        requireBinding.rlTheme.setOnClickListener {
            val data = ThemeType.values()
                .map { OptionItem(it.ordinal, getString(it.getTitleRes()), it) }
            activity?.let {
                SelectDialog(it, ArrayList(data), prefs.getThemeType().ordinal) {
                    prefs.setThemeType(it as ThemeType)
                    setThemeText(it)
                }
            }
        }
    }

    fun setThemeText(theme: ThemeType) {
        requireBinding.tvTheme.text = getString(theme.getTitleRes())
    }

    /**
     * The stored price texts are shown at once and refreshed whenever the product LiveData emits.
     * The formatted prices of "removead" and "removeadnosale" are cached in AppState; if
     * inAppDetails is null, toString() stores the text "null".
     */
    fun setupIap() {
        requireBinding.btnBuy.let {
            ViewExt.safeClickButton(it) {
                (activity as MainActivity).startPurchase()
            }
        }
        requireBinding.tvPrice?.text = AppState.getPriceText()
        requireBinding.tvOriginalPrice?.text = AppState.getOriginalPriceText()
        IapConnectorV2.addSubscribeListener(subscribeListener)
        IapConnectorV2.getProductsLiveData().observe(viewLifecycleOwner) {
            for (model in IapConnectorV2.getAllProducts()) {
                if (model.productId == "removead") {
                    AppState.setRemoveAdPrice(model.inAppDetails?.formattedPrice.toString())
                }
                if (model.productId == "removeadnosale") {
                    AppState.setRemoveAdNoSalePrice(model.inAppDetails?.formattedPrice.toString())
                }
            }
            it?.let {
                // Launched in the view's lifecycle scope, so it stops with the view; binding?.
                // covers late emissions.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    binding?.tvPrice?.text = AppState.getPriceText()
                    binding?.tvOriginalPrice?.text = AppState.getOriginalPriceText()
                }
            }
        }
    }

    /**
     * Drops the rewarded ad, destroys the banner and clears the binding, so every later callback
     * sees null and does nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        rewardedAd = null
        adView?.destroy()
        binding = null
    }

    /**
     * Relaunches the app's launch intent with CLEAR_TOP and CLEAR_TASK and finishes this activity,
     * so every screen is rebuilt from the new prefs.
     */
    fun restartApp() {
        // Create an intent to start the activity that you want to restart
        val packageName = activity?.packageName
        val intent =
            packageName?.let {
                activity?.packageManager?.getLaunchIntentForPackage(
                    it,
                )
            }

        // Set the FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_CLEAR_TASK flags to clear the back stack
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // Start the activity
        activity?.startActivity(intent)

        // Finish the current activity
        activity?.finish()
    }

    /**
     * It is initialised while the fragment is constructed, which happens before the rate click
     * listener can use it, even though it is declared below that code.
     */
    private val rater = RateHelper()

    /**
     * True once at least three days have passed since the given time. 3·24·60·60·1000 =
     * 259,200,000 ms, which fits in an Int.
     */
    fun Y2(since: Long): Boolean {
        val timeDiff = System.currentTimeMillis() - since
        return timeDiff >= (3 * 24 * 60 * 60 * 1000)
    }

    /**
     * Clears the skip-resume flag set by the ad flows, hides the rate row once the user has rated,
     * and shows the notice a single time by clearing its flag.
     */
    override fun onResume() {
        super.onResume()
        AppState.setSkipResumeAd(false)
        if (prefs.isRated() == true) {
            requireBinding.rate?.let { ViewVisibility.hide(it) }
        }
        if (AppState.isShowNotice()) {
            requireBinding.noticeLayout?.let { ViewVisibility.show(it) }
            AppState.setShowNotice(false)
        }
    }

    /**
     * A successful purchase marks the app as purchased, switches prefs to the paid version, logs
     * the event and restarts the app on the main thread, so every screen re-reads the paid state.
     * Errors are ignored.
     */
    private val subscribeListener: SubscribeInterface = object : SubscribeInterface {
        override fun subscribeSuccess(productModel: IapModel) {
            CoroutineScope(Dispatchers.Main).launch {
                AppState.setPurchased(true)
                prefs.setFreeVersion(false)
                logEvent("iap_2026_ok")
                restartApp()
            }
        }

        override fun subscribeError(i: Int, error: String) {}
    }

    /**
     * First tries the Play Store app with a market URI pinned to com.android.vending. If starting
     * it throws, the web developer page is tried, and a toast appears if that fails too. NEW_TASK
     * allows a non-activity context.
     */
    fun openPlayStore(
        context: Context,
        developerId: String,
    ) {
        val uri = Uri.parse("market://developer?id=$developerId")
        val goToMarket =
            Intent(
                Intent.ACTION_VIEW,
                uri,
            )
        goToMarket.setPackage("com.android.vending")
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(goToMarket)
        } catch (e: java.lang.Exception) {
            val marketUri = Uri.parse("https://play.google.com/store/apps/developer?id=$developerId")
            val toMarket =
                Intent(
                    Intent.ACTION_VIEW,
                    marketUri,
                )
            toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(toMarket)
            } catch (e: java.lang.Exception) {
                Toast.makeText(
                    context,
                    "Google Play Not Available",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

}
