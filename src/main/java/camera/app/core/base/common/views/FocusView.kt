package camera.app.core.base.common.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

/** Draws the tap-to-focus ring over the preview for half a second. */
class FocusView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val radius = 30 * resources.displayMetrics.density
    private val hideHandler = Handler(Looper.getMainLooper())
    private var point: PointF? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setStrokeColor(color: Int) {
        paint.color = color
    }

    fun drawFocusCircle(x: Float, y: Float) {
        point = PointF(x, y)
        invalidate()
        hideHandler.removeCallbacksAndMessages(null)
        hideHandler.postDelayed({
            point = null
            invalidate()
        }, 500L)
    }

    override fun onDraw(canvas: Canvas) {
        point?.let { canvas.drawCircle(it.x, it.y, radius, paint) }
    }
}
