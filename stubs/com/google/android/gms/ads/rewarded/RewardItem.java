// Stand-in for Google Mobile Ads' RewardItem (the SDK isn't served here): the reward a watched ad earns.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
