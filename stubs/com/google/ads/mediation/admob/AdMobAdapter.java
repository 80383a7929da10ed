// Stand-in for Google Mobile Ads' AdMobAdapter (the SDK isn't served here): names the adapter whose
// network extras an AdRequest carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
