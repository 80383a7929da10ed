/*
 * Groups a second set of string literals: message prefixes and suffixes meant for concatenation,
 * format patterns, a regular expression, and preference, flag and action keys. Several values
 * repeat ones held in other classes, such as the empty string and the read-only-collection
 * message. Equal literals start out as the same interned String, but each field can be reassigned
 * on its own, so compare them with equals rather than ==.
 */
package labels.strings;

public class LabelStrings {
    public static String adCodeKey = "AFTEU011";
    public static String opaqueValue = "IayrSTFL9eJ69YeSUO2";
    public static String miscName = "Misc";
    public static String animatorOperationPrefix = "Animator from operation ";
    public static String closeBrace = "}";
    public static String ethnicName = "Ethnic";
    public static String downloadAppPrefix = "Download app ";
    public static String fileScheme = "file";
    public static String pTag = "P";
    /**
     * Anchored at both ends and case-sensitive. "yes" and "on" match, while "Yes", "YES" or "yes "
     * do not, unless the input is lowercased and trimmed first or the pattern is compiled with
     * CASE_INSENSITIVE.
     */
    public static String truthyRegex = "^(1|true|t|yes|y|on)$";
    public static String emptyString = "";
    public static String uploadMinDelayKey = "measurement.upload.minimum_delay";
    public static String gaSessionNumberKey = "ga_session_number";
    public static String urlKey = "url";
    public static String webSearchAction = "android.speech.action.WEB_SEARCH";
    public static String vertexAttribPointerName = "glVertexAttribPointer";
    public static String substringBoundsMessage = "start should be < than charSequence length";
    public static String splitName = "split";
    /**
     * Takes one argument: String.format(stopJobMessage, "sync") yields "onStopJob for sync". With
     * no argument, String.format throws MissingFormatArgumentException.
     */
    public static String stopJobMessage = "onStopJob for %s";
    /**
     * Begins with a comma and a space so it can follow an earlier field in a built-up description.
     * For example, "type=WIFI" + this + "3" gives "type=WIFI, mobileSubtype=3".
     */
    public static String mobileSubtypeSuffix = ", mobileSubtype=";
    public static String dotSeparator = ".     |  | ";
    public static String localeFormatPattern = "format(locale, format, *args)";
    public static String seSuffix = "_se";
    public static String emptyText = "";
    public static String templateIdKey = "template_id";
    public static String nullConfigTypeMessage = "Null configType";
    public static String allocationIdKey = "allocation_id";
    public static String immutableMessageError = "Mutating immutable message: ";
    public static String thumbnailImageName = "ThumbnailImage";
    public static String minimumName = "minimum";
    public static String rewardedAdInterface = "com.google.android.gms.ads.internal.rewarded.client.IRewardedAd";
    public static String noNewRequestMessage = "No new request.";
    public static String fetchFontsFailedPrefix = "fetchFonts failed (";
    public static String photographicSensitivityName = "PhotographicSensitivity";
    public static String gcmAnalyticsDataKey = "gcm.n.analytics_data";
    public static String readOnlyCollectionMessage = "Operation is not supported for read-only collection";
    public static String stringTypeName = "STRING";
    /**
     * Has five placeholders, filled in order. The four %d slots need integer arguments, so passing
     * a String to any of them throws IllegalFormatConversionException.
     */
    public static String ifdFormatPattern = "ifdType: %d, tagNumber: %d, tagName: %s, dataFormat: %d, numberOfComponents: %d";
    public static String focalPlaneXResolutionName = "FocalPlaneXResolution";
    public static String developerName = "DEVELOPER";
    public static String bufferForPlaybackKey = "bufferForPlaybackMs";
    public static String attemptNumberKey = "attemptNumber";
    public static String parcelFileDescriptorSuffix = " parcelFileDescriptor";
    public static String networkHttpCompleteEvent = "network-http-complete";
    public static String jsonReaderClosedMessage = "JsonReader is closed";
    public static String mediaViewMatchParentFlag = "gads:native:media_view_match_parent:enabled";
    public static String pathSeparatorKey = "pathSeparator";
    public static String wmxMimeType = "video/x-ms-wmx";
    public static String criticalJourneyMethodName = "SignalGeneratorImpl.getConfiguredCriticalUserJourney";
    public static String emptyPrefix = "";
    public static String bluegrassName = "Bluegrass";
    public static String initName = "init";
    public static String parentFragmentHandlerPath = "fragment.parentFragmentManager.host.handler";
}
