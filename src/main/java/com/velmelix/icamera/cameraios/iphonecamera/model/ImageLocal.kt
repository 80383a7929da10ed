package com.velmelix.icamera.cameraios.iphonecamera.model

/**
 * One saved image, as the gallery lists and the saved-images JSON (Gson) hold it. uri is the
 * content URI string that screens load the image by; path is a file path or the same URI string.
 */
data class ImageLocal(
    val id: Int,
    val bucketId: Long,
    val title: String?,
    val uri: String,
    val path: String,
    val timeCreated: Long
)
