package app.camera.ios.base.common.helpers;

import camera.app.core.base.common.helpers.AppState;

/** Run-time state of the settings and image screens. */
public final class Globals {
    private static volatile boolean openIapOnResume;
    private static volatile String imagePath;

    private Globals() {
    }

    /** "Remove ads" was bought: the camera screen's fact (AppState.hasAdFreeShareData). */
    public static void setPurchased(boolean purchased) {
        AppState.INSTANCE.setAdFreeShareData(purchased);
    }

    /** The settings screen opens its purchase panel on its next resume. */
    public static boolean getOpenIapOnResume() {
        return openIapOnResume;
    }

    public static void setOpenIapOnResume(boolean open) {
        openIapOnResume = open;
    }

    /** The image the image viewer shows. */
    public static String getImagePath() {
        return imagePath;
    }

    public static void setImagePath(String path) {
        imagePath = path;
    }
}
