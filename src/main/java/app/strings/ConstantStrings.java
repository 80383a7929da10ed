/*
 * Holds string literals in one class so other code can refer to them by field name instead of
 * repeating the text. Every field is public, static and not final, so any caller can reassign one
 * and later readers see the new value. Some entries are whole messages, some are keys or flags,
 * and several are fragments meant to be joined with other text.
 */
package app.strings;

/**
 * Shared {@link String} constants.
 */
public class ConstantStrings {

    /**
     * The leading space lets this be appended directly after another word.
     */
    public static String shouldGetAdvertisingIdSuffix = " shouldGetAdvertisingId";
    public static String foregroundServiceStopError = "Unable to stop foreground service";
    public static String versionName = "18.3.5";
    /**
     * Meant for String.format: arguments true, 1 and "x" give "eglChooseConfig failed:
     * success=true, numConfigs[0]=1, configs[0]=x".
     */
    public static String eglChooseConfigFormat = "eglChooseConfig failed: success=%b, numConfigs[0]=%d, configs[0]=%s";
    public static String pkoMimeType = "application/vnd.ms-pki.pko";
    public static String summerSuffix = "-Summer";
    public static String androidPlatform = "android";
    /**
     * Closes a parenthesis first and opens one last, so the surrounding text must supply the
     * matching "(" before and ")" after.
     */
    public static String destinationSeparator = ") to destination (";
    public static String placeholderSurfaceError = "Failed to initialize placeholder surface";
    public static String softwareJpegWarning = "Unable to support software JPEG. Disabling.";
    public static String propertyFilterResult = "Property filter result";
    public static String androidResNamespace = "http://schemas.android.com/apk/res/android";
    public static String classNameKey = "class_name";
    public static String checkedChangeStateWarning = "should NOT switch the state in method: [onCheckedChanged]!";
    public static String timeoutKey = "timeout";
    public static String discountDisplayInfoKey = "discountDisplayInfo";
    /**
     * Opens a brace it never closes, so text appended after it must close it.
     */
    public static String workerStateSeparator = ", Control State {created workers= ";
    public static String profileSeparator = ", profile=";
    public static String blankString = "";
    public static String exceptionKey = "exception";
    public static String dialogClickEvent = "dialog_click";
    public static String preqsIncrementRecursivelyFlag = "gads:preqs:increment_recursively:enabled";
    /**
     * Begins with ". " and ends with ": ", so it sits between a preceding message and the list of
     * surfaces that follows.
     */
    public static String surfaceResolutionError = ". May be the specified resolution is too large and not supported. Existing surfaces: ";
    public static String numAttemptsKey = "num_attempts";
    public static String emptyString = "";
    public static String openAppViewLookup = "findViewById<TextView>(R.id.viewShowOpenApp)";
    public static String manufacturerKey = "manufacturer";
    public static String reasonKey = "reason";
    public static String toIndexFromIndexError = "toIndex < fromIndex";
    public static String peekByteArrayMethod = "peekByteArray";
    public static String shingleConstructError = "Unable to construct shingle";
    public static String wifiNetworkType = "WIFI";
    public static String keyguardService = "keyguard";
    public static String activityContextUnavailable = "Activity context is not available";
    public static String rewardedAdRequestMessage = "Requesting rewarded ad from adapter.";
    public static String accessibilityService = "accessibility";
    public static String offerIdTokenKey = "offer_id_token";
    public static String paidEventListenerFlag = "gads:paid_event_listener:enabled";
    public static String hourOfDayKey = "hourOfDay";
    public static String uriSchemePattern = "^[a-zA-Z]+[+\\w\\-.]*:";
    public static String forwardCldKey = "fwd_cld";
    public static String inputStreamError = "Failed to obtain InputStream";
    public static String bounceInUpAnimation = "BounceInUp";
    public static String shrunkMemberName = "zzae";
    public static String iapSaveKey = "Iap_Save";
    public static String adsPackageName = "com.google.android.gms.ads";
    public static String collectionSpecViolation = "New Collection violated the Collection spec";
    public static String creationTimestampKey = "creation_timestamp";
    public static String textAppearanceStyle = "TextAppearance";
    /**
     * Starts with "; " so it can follow a message directly.
     */
    public static String defaultValueSuffix = "; using default value";
    public static String imeContentPermissionError = "Can't insert content from IME; requestPermission() failed";
    public static String debugModePrompt = "Select a debug mode";
    /**
     * The Java escape yields four characters, a backslash and "x00", not a NUL character.
     */
    public static String nullByteEscape = "\\x00";
    public static String cmpSuffix = "_cmp";
}
