/*
 * Gives the settings screen typed access to its views: inflate builds fragment_setting, attaches
 * it only on request, and hands the root to the private constructor. The constructor looks up
 * every field by id once, as the object is built, so each id here must exist in fragment_setting.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.velmelix.icamera.cameraios.iphonecamera.R

/** The views of fragment_setting that SettingFragment uses, bound by id. */
class FragmentSettingBinding private constructor(val root: View) {
    /**
     * The same object as root under another name; both refer to the inflated top view.
     */
    val rootLayout: View = root
    val bannerContainer: ViewGroup = root.findViewById(R.id.bannerContainer)
    val privacyLayout: View = root.findViewById(R.id.privacyLayout)
    val tvAdTitle: View = root.findViewById(R.id.tvAdTitle)
    val viewBottom: View = root.findViewById(R.id.viewBottom)
    val noticeLayout: View = root.findViewById(R.id.noticeLayout)
    val watchAdLayout: View = root.findViewById(R.id.watchAdLayout)
    val rlPremium: View = root.findViewById(R.id.rlPremium)
    val rate: View = root.findViewById(R.id.rate)
    val backLayout: View = root.findViewById(R.id.backLayout)
    val rlMoreApps: View = root.findViewById(R.id.rlMoreApps)
    val shareButton: View = root.findViewById(R.id.shareButton)
    val moreAppsButton: View = root.findViewById(R.id.moreAppsButton)
    val feedbackButton: View = root.findViewById(R.id.feedbackButton)
    val privacyButton: View = root.findViewById(R.id.privacyButton)
    val backPrivacy: View = root.findViewById(R.id.backPrivacy)
    /**
     * The switches are typed as CompoundButton so the screen can read and set their checked state
     * whatever switch class the layout uses.
     */
    val firstOptionSwitch: CompoundButton = root.findViewById(R.id.firstOptionSwitch)
    val secondOptionSwitch: CompoundButton = root.findViewById(R.id.secondOptionSwitch)
    val thirdOptionSwitch: CompoundButton = root.findViewById(R.id.thirdOptionSwitch)
    val extraOptionSwitch: CompoundButton = root.findViewById(R.id.extraOptionSwitch)
    val extraOptionLayout: View = root.findViewById(R.id.extraOptionLayout)
    val rlLocation: View = root.findViewById(R.id.rlLocation)
    val tvLocation: TextView = root.findViewById(R.id.tvLocation)
    val rlPercent: View = root.findViewById(R.id.rlPercent)
    val tvPercent: TextView = root.findViewById(R.id.tvPercent)
    val rlTheme: View = root.findViewById(R.id.rlTheme)
    val tvTheme: TextView = root.findViewById(R.id.tvTheme)
    val btnBuy: View = root.findViewById(R.id.btnBuy)
    val tvPrice: TextView = root.findViewById(R.id.tvPrice)
    val tvOriginalPrice: TextView = root.findViewById(R.id.tvOriginalPrice)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSettingBinding {
            // Inflating with false keeps the returned view as the new root rather than the parent,
            // while the parent still supplies layout params; attaching is done by hand below.
            val root = inflater.inflate(R.layout.fragment_setting, parent, false)
            // With a null parent, attachToParent true adds nothing and raises no error.
            if (attachToParent) parent?.addView(root)
            return FragmentSettingBinding(root)
        }
    }
}
