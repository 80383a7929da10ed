/*
 * Holds a further set of string literals, from message fragments and format patterns to action
 * names, MIME types and device model identifiers. The values are independent of one another, and
 * their order in the class carries no meaning. Each field is reassignable at run time, so, unlike
 * final constants, none of them is inlined into other classes.
 */
package misc.texts;

public class MiscStrings {
    public static String versionName = "3.1.8";
    public static String camcorderProfileErrorMessage = "Unable to get CamcorderProfile by quality: ";
    public static String formatSeparator = ", format=";
    /**
     * Two %s slots are filled in order: String.format(couldNotBeMessage, "file", "opened") gives
     * "file could not be opened".
     */
    public static String couldNotBeMessage = "%s could not be %s";
    public static String errorMessageSuffix = ". ErrorMessage = ";
    public static String dropOldestPolicy = "DROP_OLDEST";
    public static String viewabilityChangedEvent = "viewabilityChanged";
    public static String loadAdMainThreadMessage = "loadAd must be called on the main UI thread.";
    public static String equalsSign = "=";
    /**
     * Opens a bracket it does not close, so the result and "]" must follow it. For example,
     * "SUCCESS, result=[" + 42 + "]" gives "SUCCESS, result=[42]".
     */
    public static String successResultPrefix = "SUCCESS, result=[";
    public static String childrenToProcessKey = "children_to_process";
    public static String decisionSuffix = "_decision";
    public static String recycledResourceMessage = "Cannot change the visibility of a recycled resource. Ensure that you unset the Drawable from your View before changing the View's visibility.";
    public static String samsungA300Model = "SM-A300F";
    public static String lensModelName = "LensModel";
    public static String aName = "a";
    /**
     * Ends with a space so the state name can be appended, giving, for example, "Open not allowed
     * in state: CLOSED".
     */
    public static String openNotAllowedMessage = "Open not allowed in state: ";
    public static String orientationName = "Orientation";
    public static String defaultEventParamsMessage = "Saving default event parameters, appId, data size";
    public static String viewParentPrefix = "ViewParent ";
    public static String realAudioMimeType = "audio/x-pn-realaudio";
    public static String itunesIteMimeType = "application/x-itunes-ite";
    public static String fileDescriptorNotSeekableMessage = "The file descriptor for the given input is not seekable";
    public static String osCodeNameSuffix = ", osCodeName=";
    public static String listPreferenceName = "ListPreference";
    public static String fisAuthTokenErrorMessage = "Failed to get FIS auth token";
    public static String texParameterName = "glTexParameter";
    public static String dateNotNullMessage = "The date must not be null";
    public static String googleHomeUrl = "http://www.google.com";
    public static String santoniName = "santoni";
    public static String signInStartAction = "com.google.android.gms.signin.service.START";
    public static String processTextAction = "android.intent.action.PROCESS_TEXT";
    public static String spliceName = "splice";
    public static String prmName = "prm";
    public static String elementsKey = "elements";
    /**
     * Holds the same text as LabelStrings.readOnlyCollectionMessage, but in a separate field;
     * reassigning one leaves the other unchanged.
     */
    public static String readOnlyCollectionMessage = "Operation is not supported for read-only collection";
    public static String hTag = "H";
    public static String thisPlaceholder = "<this>";
    public static String videoName = "video";
    public static String taskSucceededEvent = "onTaskSucceeded";
    public static String gifHeaderParserName = "GifHeaderParser";
    public static String playServicesVersion = "20.3.1";
    public static String waitForAccessTokenRefreshAction = "com.google.android.gms.signin.internal.waitForAccessTokenRefresh";
    public static String rqeName = "rqe";
    /**
     * Ends with ": " so the chosen rate can be appended. Appending 44100 gives text ending in
     * "from CamcorderProfile: 44100".
     */
    public static String resolvedSampleRateMessage = "Using resolved AUDIO sample rate or nearest supported from CamcorderProfile: ";
    public static String sdkLoadedEvent = "onSdkLoaded";
    public static String bitmapPoolMessage = "Put bitmap in pool=";
    public static String jgzName = "JGZ";
    public static String inAppSignatureListKey = "INAPP_DATA_SIGNATURE_LIST";
    public static String samsungG981Model = "SM-G981N";
    public static String zzdName = "zzd";
}
