package helpers;

import android.content.Context;
import android.content.SharedPreferences;

/** The screens' settings, on the app's one preferences file. */
public class PrefsHelper {
    private static final String PREFS_FILE = "camera_prefs";
    private static final String KEY_IS_PREMIUM = "is_premium";
    private static final String KEY_ADS_ENABLED = "ads_enabled";
    private static final String KEY_RATED = "rated";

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
}
