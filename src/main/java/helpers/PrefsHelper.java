package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal;
import java.util.List;
import utils.ConfigKt;

/** The screens' settings, on the app's one preferences file. */
public class PrefsHelper {
    private static final String PREFS_FILE = "camera_prefs";
    private static final String KEY_IS_PREMIUM = "is_premium";
    private static final String KEY_ADS_ENABLED = "ads_enabled";
    private static final String KEY_RATED = "rated";
    private static final String KEY_OPEN_COUNT = "open_count";
    private static final String KEY_SHOW_INTERSTITIAL = "show_interstitial_ads";
    private static final String KEY_AD_COUNT = "ad_count";

    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static PrefsHelper get(Context context) {
        return new PrefsHelper(context);
    }

    public boolean isPremium() {
        return prefs.getBoolean(KEY_IS_PREMIUM, false);
    }

    /** Null while the setting was never stored. */
    public Boolean getAdsEnabled() {
        return prefs.contains(KEY_ADS_ENABLED) ? prefs.getBoolean(KEY_ADS_ENABLED, true) : null;
    }

    /** Whether ads are on for this user: the ads setting, on unless stored off. */
    public boolean isAdsLoaded() {
        return prefs.getBoolean(KEY_ADS_ENABLED, true);
    }

    public void setRated(boolean rated) {
        prefs.edit().putBoolean(KEY_RATED, rated).apply();
    }

    /** How many times the app has been opened. */
    public int openCount() {
        return prefs.getInt(KEY_OPEN_COUNT, 0);
    }

    /** The app is on its first run: opened at most once. */
    public boolean isFirstLaunch() {
        return openCount() <= 1;
    }

    /** Interstitials are on: ads on and the interstitial setting (the camera screen's) on. */
    public boolean shouldShowInterstitial() {
        return isAdsLoaded() && prefs.getBoolean(KEY_SHOW_INTERSTITIAL, true);
    }

    /** Ads shown so far; above 1 the gallery asks for the collapsible banner. */
    public int adCount() {
        return prefs.getInt(KEY_AD_COUNT, 0);
    }

    /**
     * The photos the camera screen saved (the list it appends to); with refresh, less those that
     * are gone from MediaStore.
     */
    public static List<ImageLocal> getAllImages(Context context, boolean refresh) {
        return ConfigKt.getSavedImages(context, refresh);
    }
}
