package sdk

import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast
import constants.isRPlus

object SdkUtils {
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.R)
    fun isAtLeastR() = isRPlus()
}
