@file:JvmName("ActivityExtensions")

package app.camera.ios.base.common.helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.velmelix.icamera.cameraios.iphonecamera.R

val Context.config: Config get() = Config(this)

/** Offers the app's store link to another app. */
fun Activity.shareApp() {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName")
    startActivity(Intent.createChooser(send, getString(R.string.share_app)))
}

/** Opens the store on the apps of [developer]. */
fun Activity.openPlaystore(developer: String) =
    openStore("search?q=pub:$developer", "developer?id=$developer")

/** Opens the store app on [marketPath], or the store's web page [webPath] where there is none. */
internal fun Activity.openStore(marketPath: String, webPath: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$marketPath")))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$webPath")))
    }
}
