// Stand-in for the Audience Network SDK (com.facebook.ads): the SDK's start-up.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /** Nothing to start: there is no ad network here. */
    public static void initialize(Context context) {
    }
}
