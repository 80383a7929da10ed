package res

object Layouts {
    @JvmField val progress_dialog_view = R.layout.progress_dialog_view
}
