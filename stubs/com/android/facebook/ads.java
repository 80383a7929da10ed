// Stand-in for an ad SDK's start-up hook (com.android.facebook.ads), which can't be had here.
// It is called before the activity is created; with no ad network there is nothing to start.
package com.android.facebook;

import android.content.Context;

public final class ads {
    private ads() {
    }

    public static void get(Context context) {
    }
}
