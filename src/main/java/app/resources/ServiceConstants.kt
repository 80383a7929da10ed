/*
 * Holds shared string values as public static fields of one Kotlin object, so Java and Kotlin code
 * read them directly with no getter. Each field is a var, so any assignment changes the value that
 * every later reader sees, and nothing here guards against that.
 */
package app.resources

object ServiceConstants {
    /**
     * Starts with a space, so appending it to "upload" gives "upload fileSizeLimit".
     */
    @JvmField var fileSizeLimitSuffix = " fileSizeLimit"
    @JvmField var resumeBeforeInvokeError = "call to 'resume' before 'invoke' with coroutine"
    @JvmField var wildcard = "*"
    /**
     * Begins and ends with punctuation and spaces, so "Timeout" + this + "reset" yields "Timeout.
     * ErrorMessage: reset".
     */
    @JvmField var errorMessageSeparator = ". ErrorMessage: "
    @JvmField var comma = ","
    @JvmField var diskCacheThreadName = "glide-disk-lru-cache-thread"
    @JvmField var padSixValue = "06"
    @JvmField var handleImageViewName = "handleImageView"
    @JvmField var inlineTag = "inl"
    @JvmField var adLoadUrlsKey = "ad_load_urls"
    @JvmField var thisParameterName = "<this>"
    @JvmField var aes128GcmSivName = "AES128_GCM_SIV"
    @JvmField var firstHelperTag = "zzk"
    @JvmField var secondHelperTag = "zzg"
    @JvmField var indexLookupMessage = " - attempted index lookup "
    @JvmField var licenseClientName = "LicenseClient"
    /**
     * Matches the Android platform broadcast action string for network connectivity changes.
     */
    @JvmField var connectivityChangeAction = "android.net.conn.CONNECTIVITY_CHANGE"
    @JvmField var colonSeparator = " : "
    @JvmField var navTypeKey = "nav_type"
    @JvmField var sendingPrefix = "Sending "
    @JvmField var periodFormatYearsKey = "PeriodFormat.years"
    @JvmField var fcmName = "fcm"
    /**
     * Follows the HTTP Range header syntax, so appending "0-99" gives "bytes=0-99".
     */
    @JvmField var bytesRangePrefix = "bytes="
    @JvmField var xingSeekerName = "XingSeeker"
    @JvmField var nullInterfaceError = "Null interface"
    @JvmField var unusedMethodMessage = "Unused method"
    @JvmField var unexpectedStageIdError = "Received an unexpected stage id"
    @JvmField var contentLengthMissingError = "contentLengthMissing"
    @JvmField var measurementTestLongFlagKey = "measurement.test.long_flag"
    @JvmField var dynamiteModuleName = "DynamiteModule"

    @JvmField var logPrefix = "[p: "
    @JvmField var logContentPrefix = "Log{content="

    @JvmField var idColumnName = "_id"
    @JvmField var audioRawMimeType = "audio/raw"
    @JvmField var emptyString = ""

    @JvmField var failingClientIdKey = "failing_client_id"
    @JvmField var parseValueError = "Couldn't parse value of "

    @JvmField var clearComplexEventError = "Error clearing complex main event"
    @JvmField var malformedWhitelistError = "Malformed whitelist entry (malformed member name): "
    /**
     * Ends with one double-quote character, so any text appended after it sits inside an opened
     * quote.
     */
    @JvmField var idNotFoundError = "Could not find id of \""
    @JvmField var httpTimeoutTooLowError = "HTTP timeout too low: "
    @JvmField var ThumbnailOrientation = "ThumbnailOrientation"
}
