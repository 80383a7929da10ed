package utils

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.velmelix.icamera.cameraios.iphonecamera.R
import helpers.PrefsHelper

/** Asks for a rating; Rate stores "rated" and opens the app's store page (the app, else the web). */
class RateHelper {
    fun showRateDialog(ctx: Context) {
        AlertDialog.Builder(ctx)
            .setTitle(R.string.settings_rate)
            .setMessage(R.string.settings_rate_text)
            .setPositiveButton(R.string.settings_rate_now) { _, _ ->
                PrefsHelper.get(ctx).setRated(true)
                val id = ctx.packageName
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
                } catch (e: ActivityNotFoundException) {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
                }
            }
            .setNegativeButton(R.string.settings_later, null)
            .show()
    }
}
