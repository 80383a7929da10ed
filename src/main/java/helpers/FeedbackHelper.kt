package helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.velmelix.icamera.cameraios.iphonecamera.R

object FeedbackHelper {
    /** Starts an e-mail about the app with [message] as its text, in a chooser of mail apps. */
    fun sendFeedback(ctx: Context, message: String) {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.settings_feedback_subject, ctx.getString(R.string.app_name)))
            .putExtra(Intent.EXTRA_TEXT, message)
        ctx.startActivity(Intent.createChooser(mail, ctx.getString(R.string.settings_feedback)))
    }
}
