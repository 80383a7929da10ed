package models

/** A MediaStore video: uri and path both hold its content uri; size in bytes, duration in ms. */
data class VideoItem(
    val id: Long,
    val name: String,
    val duration: Long,
    val uri: String,
    val path: String,
    val size: Long,
    val artist: String,
    val album: String
)
