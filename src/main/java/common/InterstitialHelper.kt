package common

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/** Loads an interstitial and shows it over the given activity. */
class InterstitialHelper {
    /** [onDone] runs once the ad is up or when none can be shown. */
    fun showAd(context: Context, onDone: () -> Unit = {}) {
        InterstitialAd.load(context, AD_UNIT_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                (context as? Activity)?.let { ad.show(it) }
                onDone()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                onDone()
            }
        })
    }

    private companion object {
        const val AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    }
}
