package platform

import android.app.ActivityManager

object DeviceInfo {
    /** A device run by a test harness, where no one can answer a permission dialog. */
    fun isRestrictedDevice() = ActivityManager.isRunningInTestHarness()
}
