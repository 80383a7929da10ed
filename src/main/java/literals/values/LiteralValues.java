/*
 * Another holder of string literals: header names, log messages, MIME types, a date pattern, a
 * time regex, and short prefixes and separators meant for joining with other text. Nothing here
 * runs logic. As in the sibling holders, the fields are public, static and reassignable, so a
 * value read at any moment is whatever was last assigned.
 */
package literals.values;

public class LiteralValues {
    public static String audioName = "audio";
    public static String crashlyticsClientVersionHeader = "X-CRASHLYTICS-API-CLIENT-VERSION";
    public static String presentPlayStoreOverlayPath = "/presentPlayStoreOverlay";
    public static String primaryName = "Primary";
    public static String cameraXName = "CameraX";
    public static String invalidCallbackParamsMessage = "Invalid callback params";
    /**
     * Opens a quote and a parenthesis that this string does not close. The matched character and
     * the closing quote and parenthesis must be appended for the text to balance.
     */
    public static String charMatcherPrefix = "CharMatcher.is('";
    public static String restoringTransactionPrefix = "Restoring FragmentTransaction ";
    public static String addinName = "addin";
    public static String retryName = "Retry";
    public static String deviceModelName = "XT1042";
    public static String userAgentHeader = "User-Agent";
    public static String mraidBannerUrlKey = "gad:mraid:url_banner";
    public static String surfaceCreatedMessage = "Surface created.";
    public static String commaSeparator = ", ";
    public static String srgbName = "sRGB";
    public static String tooManyRequestsMessage = "Firebase servers have received too many requests from this client in a short period of time. Please try again later.";
    public static String zzeName = "zze";
    public static String newline = "\n";
    public static String opusMimeType = "audio/opus";
    public static String audioBitrateMessage = "Using resolved AUDIO bitrate from CamcorderProfile";
    public static String interstitialAdKey = "interstitialAd";
    public static String bottomCenterGravity = "bottom-center";
    public static String activityRandomObjectKey = "KEY_COMPONENT_ACTIVITY_RANDOM_OBJECT";
    public static String nullFieldTypeMessage = "Field type must not be null";
    /**
     * As a SimpleDateFormat pattern, this gives the full month name, the day without zero padding
     * and a four-digit year. Month names follow the formatter's locale.
     */
    public static String longDatePattern = "MMMM d, yyyy";
    public static String foreignKeysSuffix = ", foreignKeys=";
    public static String supportedFrameRatesMessage = "[VideoCaps] getSupportedFrameRates = ";
    public static String dataSeparator = ", data: ";
    public static String zzoName = "zzO";
    public static String sfixed64ListName = "SFIXED64_LIST";
    public static String keyName = "key";
    public static String setAdListenerMessage = "setAdListener must be called on the main UI thread.";
    public static String emptyString = "";
    public static String computeName = "compute";
    public static String nanosecondsSuffix = " nanoseconds ";
    public static String notNullName = "not null";
    public static String unknownStatePrefix = "Unknown state: ";
    public static String autoMirroredName = "autoMirrored";
    public static String dateParseErrorMessage = "Can't parse the string to date-like value because it isn't known if it's desired result should be a date (no time part), a time, or a date-time value.";
    public static String pTag = "P";
    public static String emptyText = "";
    public static String orientationErrorPrefix = "Unexpected orientation value: ";
    public static String reggaeName = "Reggae";
    /**
     * Matches three two-digit groups split by colons: "08:30:15" captures "08", "30" and "15".
     * "8:30:15" fails because each part needs exactly two digits. Ranges are not checked, so
     * "99:99:99" also matches.
     */
    public static String timeRegex = "^(\\d{2}):(\\d{2}):(\\d{2})$";
}
