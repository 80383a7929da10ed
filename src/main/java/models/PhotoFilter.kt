/*
 * Photo colour filters as 4x5 ColorMatrix arrays: each row gives a new red, green, blue or alpha
 * as weights of the old R, G, B and A plus an offset, and every alpha row keeps alpha unchanged.
 * NONE has no matrix, so colorMatrix returns null for it.
 */
package models

import android.graphics.ColorMatrix

/** Colour filters for photos; each but NONE is a colour matrix applied to the picture. */
enum class PhotoFilter(val title: String, private val matrix: FloatArray?) {
    NONE("Original", null),
    /**
     * Every output channel gets the same weighted sum, which gives grey: pure red (255, 0, 0)
     * becomes about 76 in each channel.
     */
    MONO("Mono", floatArrayOf(
        0.299f, 0.587f, 0.114f, 0f, 0f,
        0.299f, 0.587f, 0.114f, 0f, 0f,
        0.299f, 0.587f, 0.114f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f)),
    SEPIA("Sepia", floatArrayOf(
        0.393f, 0.769f, 0.189f, 0f, 0f,
        0.349f, 0.686f, 0.168f, 0f, 0f,
        0.272f, 0.534f, 0.131f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f)),
    VIVID("Vivid", floatArrayOf(
        1.6f, -0.3f, -0.3f, 0f, 0f,
        -0.3f, 1.6f, -0.3f, 0f, 0f,
        -0.3f, -0.3f, 1.6f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f)),
    /**
     * Blue is scaled by 1.2 and raised by 20, so a blue of 100 becomes 140.
     */
    COOL("Cool", floatArrayOf(
        0.9f, 0f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1.2f, 0f, 20f,
        0f, 0f, 0f, 1f, 0f)),
    WARM("Warm", floatArrayOf(
        1.2f, 0f, 0f, 0f, 20f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 0.85f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f));

    fun isNone() = this == NONE

    fun colorMatrix(): ColorMatrix? = matrix?.let { ColorMatrix(it) }

    companion object {
        /** The order the filter list shows. */
        fun all(): List<PhotoFilter> = entries.toList()
    }
}
