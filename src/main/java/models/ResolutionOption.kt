package models

/** A capture size the camera offers. */
data class ResolutionOption(val width: Int, val height: Int) {
    val title: String
        get() = "${width}x$height"
}
