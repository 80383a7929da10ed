/*
 * Holds a flat set of shared string literals as public static fields, with no methods or behavior:
 * keys, names, messages, a file path, a time zone ID and file extensions. Because the fields are
 * not final, they are not compile-time constants. Readers get the current value at run time, any
 * code can reassign one for the whole process, and none can serve as a switch case label.
 */
package app.keys;

public class GeneralKeys {
    public static String outerInstanceName = "this$0";
    public static String tokenKey = "token";
    public static String gestureListenerKey = "gestureListener";
    public static String maxResultsExtra = "android.speech.extra.MAX_RESULTS";
    public static String onPlayerErrorName = "onPlayerError";
    public static String lenientToStringName = "lenientToString";
    public static String visibilityScreenLocationKey = "android:visibility:screenLocation";
    public static String descOrder = "DESC";
    public static String alphaKey = "alpha";
    /**
     * This is one character, a line feed. Contrast it with escapedNewline, which is two
     * characters: a backslash and the letter n.
     */
    public static String newlineCharacter = "\n";
    public static String imageProcessingJniLibrary = "image_processing_util_jni";
    public static String zzfName = "zzf";
    /**
     * This is an IANA zone ID for TimeZone.getTimeZone or ZoneId.of. A misspelled ID makes
     * TimeZone silently fall back to GMT, while ZoneId.of throws instead.
     */
    public static String losAngelesTimeZoneId = "America/Los_Angeles";
    public static String emptyString = "";
    public static String externalStorageName = "external";
    public static String pcamName = "pcam";
    /**
     * Ends in a space so the source can be concatenated straight on. For example, prefix +
     * "config.json" gives one readable sentence.
     */
    public static String settingsParseErrorPrefix = "Failed to parse settings JSON from ";
    public static String noopCacheMessage = "VideoStreamNoopCache is doing nothing.";
    public static String binExtension = "bin";
    public static String generateIdMessage = "generateNewId() must be called before retrieving ids.";
    public static String memInfoPath = "/proc/meminfo";
    public static String workSpecIdKey = "work_spec_id";
    public static String autoResNamespace = "http://schemas.android.com/apk/res-auto";
    public static String m4rExtension = "m4r";
    public static String leftToPrefix = "left to ";
    public static String activityName = "activity";
    public static String overlayServiceName = "OverlayDisplayService";
    public static String remoteCallErrorMessage = "#007 Could not call remote method.";
    public static String outputFormatKey = "output_format";
    public static String mediaActionSoundName = "MediaActionSound";
    public static String escapedNewline = "\\n";
    public static String dimensionRatioKey = "    dimensionRatio";
    public static String getObjectName = "getObject";
    public static String jsonWriterClosedMessage = "JsonWriter is closed.";
    public static String formatArgsPattern = "format(format, *args)";
    public static String plainTextMimeType = "text/plain";
    public static String rewardedAdCreatorInterface = "com.google.android.gms.ads.internal.rewarded.client.IRewardedAdCreator";
    public static String noPrefix = "NO_PREFIX";
    public static String contrastName = "Contrast";
}
