package models

import android.graphics.RectF

/** A decoded QR code: its text, what it holds, and where it lies in the preview view (null when unknown). */
data class QrResult(val text: String, val type: QrType, val bounds: RectF?)
