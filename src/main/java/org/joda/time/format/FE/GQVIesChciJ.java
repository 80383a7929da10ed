/*
 * Holds more string literals under field names that say nothing about their values, so each field
 * is best judged by its value. Many values are sentence fragments with a leading or trailing space
 * that make sense only when joined to other text. A few repeat values found in the other holder
 * classes.
 */
package org.joda.time.format.FE;

public class GQVIesChciJ {
    public static String COCAMfK = "Failed to convert ad metadata to Bundle.";
    public static String EeesOiMZWqwhqM = "android.support.customtabs.extra.SESSION";
    public static String EyrZEtXjIN = "triggered_event_params";
    /**
     * Kept as an opaque 64-character literal; nothing here gives it any structure to rely on.
     */
    public static String IAQmZemPtX = "HSZqqXAvfM6p9uyg5JhDHQlMlgQJzMAOkGc0u97KAICZfvxto4YfGWg7De8vgAj2";
    public static String IewauCCh = " does not implement interface method onStartNestedScroll";
    public static String JRkjYpZrbkq = "QuintEaseInOut";
    public static String McXdQkbHpeUaG = "health_monitor:count";
    public static String MubuWLYODdEm = " and input ";
    public static String NvokygQEmwuSa = "zzd";
    public static String OJneGq = "Inconsistent headers [";
    public static String QIXIvaMgGIaqp = "debug_info_other_shared_dirty";
    public static String QcQQmtVeNDS = "Activity created with referrer";
    public static String RzhifDw = "ImageCapture";
    /**
     * Starts with a space so it reads correctly after the text it is appended to. On its own, it
     * is not a full sentence.
     */
    public static String SFYiUFsJy = " to Bitmap with Target.SIZE_ORIGINAL because the Drawable has no intrinsic width";
    public static String UJv = "admob_volley";
    public static String VVyplYKmnRwsloe = "eventsDroppedCount";
    public static String Wsdk = "Method ";
    public static String XEJRzmWFPTjO = "scaleY";
    public static String XmWtHCdeWDyODAf = "com.google.android.gms.measurement.AppMeasurement";
    public static String ZhyykDIG = "olaf";
    public static String abdRbD = "android:changeBounds:clip";
    public static String bCo = "E";
    public static String bqiHZvPgY = "sm-j700f";
    public static String cyYutwQf = "Tasks have been queued for a long time";
    public static String deWGs = "short";
    public static String fJRPACNW = " tokenExpirationTimestamp";
    public static String fJUUztsqU = "error";
    public static String ghVnbnXLdYyQ = ", contents=";
    public static String gyjFGmPdjc = "com.google.protobuf.BlazeGeneratedExtensionRegistryLiteLoader";
    public static String hquQS = "SAVE_PHOTO_VIDEO_LOCATION";
    /**
     * Holds the same text as LabelStrings.gaSessionNumberKey, but in a separate field, so the two
     * can diverge if either is reassigned.
     */
    public static String kQGJIHYdV = "ga_session_number";
    public static String kcJHdzayfbnP = "Capture request failed with reason ";
    public static String myjCRlDSNf = "Adapter called onAdClicked.";
    /**
     * Opens a brace it does not close; the value and "}" must follow for the text to balance.
     */
    public static String nIYXiTxiug = "StartupTime{epochMillis=";
    public static String oDCOaFogbSls = "zze";
    public static String pDMFiAwQW = "font-family";
    public static String pZDnsc = "layoutAds";
    public static String tzBYmzYnXDJf = "<this>";
    public static String wxhpdTVKPTmTK = "google.afma.request.getSignals";
    public static String zcjFgsqxpJagnlL = "unable to write field: ";
}
