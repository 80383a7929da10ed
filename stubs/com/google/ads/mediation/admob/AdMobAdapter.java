// Stand-in for Google Mobile Ads' AdMobAdapter (the SDK isn't served here): names the AdMob network
// whose extras an ad request carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
