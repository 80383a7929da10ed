/*
 * Implements Kotlin's no-argument callback type so a confirmation dialog can run it, opening the
 * Play Store listing through ActivityExtensions.openPlaystore for the stored SettingActivity.
 */
package com.velmelix.icamera.cameraios.iphonecamera;

import app.camera.ios.base.common.helpers.ActivityExtensions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OpenPlayStoreAction implements Function0<Unit> {
    public final SettingActivity activity;

    public OpenPlayStoreAction(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        ActivityExtensions.openPlaystore(activity, "N-HStudio");
        return Unit.INSTANCE;
    }
}
