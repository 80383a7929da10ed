package theme

import com.velmelix.icamera.cameraios.iphonecamera.R

enum class ThemeType(private val title: Int) {
    DEFAULT(R.string.theme_default),
    DARK(R.string.theme_dark),
    DEEP_PURPLE(R.string.theme_deep_purple);

    fun getTitleRes() = title
}
