package res

object Strings {
    @JvmField val congratulations_you_have_unlocked_the_deep_purple_theme = R.string.congratulations_you_have_unlocked_the_deep_purple_theme
    @JvmField val on = R.string.on
    @JvmField val off = R.string.off
    @JvmField val app_name = R.string.app_name
}
