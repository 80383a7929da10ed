package com.velmelix.icamera.cameraios.iphonecamera.model

/** One video of the gallery. */
class VideoGallery {
    var id: Long = 0
    var title = ""
    var duration: Long = 0
    var path = ""
    var size: Long = 0
    var album = ""
    var artist = ""
}
