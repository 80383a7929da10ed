/*
 * Keeps a flat table of string values in GLdtwaqttgmH as mutable public static fields: keys,
 * device model names, error messages and text fragments. Nothing here reads or combines them.
 * Callers read each field directly, and since every field is a var, a reassignment is seen by all
 * later readers.
 */
package com.google.android.material.theme.nRTI

object GLdtwaqttgmH {
    @JvmField var RYThEDfBKdNJ = "app_instance_id"
    @JvmField var Pwa = "com.google.android.gms"
    @JvmField var CQFWCtHec = "BRAVIA_ATV3_4K"
    @JvmField var ZZaPSP = "SAMSUNG-SM-N920A"

    @JvmField var dgyjnK = "e"

    @JvmField var fxZtbhJfyVMxyb = "percent"
    @JvmField var ThEerDQntpHc = "last_bundle_index"
    @JvmField var rwzbpOewSayTBBS = "maxCacheSizeBytes"
    @JvmField var KHP = "utm_medium"
    @JvmField var qOE = "cnt"
    @JvmField var udlcxnMwZgy = "aid"
    @JvmField var vYITC = "is_transparent"
    @JvmField var LbnrW = "JPEGInterchangeFormat"
    @JvmField var fyzFEvcNKS = "requires_charging"
    @JvmField var YSAhk = "runtime_total"
    @JvmField var EnL = "firebase_data_collection_default_enabled"

    @JvmField var tUSwIpcqXVzMUmo = "AD_LOAD_FAILED"

    @JvmField var rIlcbGHcCsTtB = "onPrecacheEvent"

    @JvmField var cbKwVzlTJmgh = "Bad ComponentName while traversing activity parent metadata"
    @JvmField var EaKUujW = "#008 Must be called on the main UI thread."
    @JvmField var bbZmgisK = "Can't initialize twice"
    @JvmField var JJiIANGpQpn = "Error storing raw event. appId"
    @JvmField var WeBIbrSbBM = "setPaidEventListener must be called on the main UI thread."
    @JvmField var Lnhqa = "null cannot be cast to non-null type com.velmelix.icamera.cameraios.iphonecamera.MainActivity"

    /**
     * Begins with a space and ends with an equals sign, so an appended value reads as " pkg="
     * followed by that value.
     */
    @JvmField var EFDVnw = " pkg="
    @JvmField var EqoMJug = ", conflicting ("
    @JvmField var CQHwApBDVrPa = "restoreSaveState: added ("
    /**
     * The bracketed hex bytes are literal message text, and the trailing "at " leaves room for a
     * position appended after it.
     */
    @JvmField var CdMGiarxiQCnGb = "expected code book to start with [0x56, 0x43, 0x42] at "

    @JvmField var EqCjCDsdidxw = "http://play.google.com/store/apps/details?id="

    @JvmField var gTghZrGDpcRpc = "Theme.AppCompat"

    @JvmField var hKQbXoXUSOdmO = "Setting current screen to name, class"
    @JvmField var PVyqh = "Queueing "

    /**
     * Opens with a quote and ends with "path ", so "'abc" + this + "$.price" gives "'abc' as
     * Currency; at path $.price".
     */
    @JvmField var kSoZNvNPTWcim = "' as Currency; at path "

    @JvmField var sbGYAVBT = "Initializer variables in FOR_LET must be an ArrayList"
    @JvmField var htBzJWIXa = "Unknown error code: "
    @JvmField var JsfeIQCzUaMO = "CameraUseCaseAdapter"
    /**
     * Holds a complete SQL statement, and IF EXISTS lets it succeed even when the table is absent.
     */
    @JvmField var aQLRGqTbFEjfn = "DROP TABLE IF EXISTS offline_signal_contents"
}
