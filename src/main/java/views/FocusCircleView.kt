package views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * The focus mark drawn over the preview. After a tap to focus, a vertical drag that starts near
 * the mark sets the exposure (-1f..1f); every other touch passes through to the preview.
 */
class FocusCircleView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val radius = 36 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.YELLOW
    }
    private var cx = 0f
    private var cy = 0f
    private var shown = false
    private var withExposure = false
    private var exposure = 0f
    private var lastY = 0f
    private var dragging = false
    private var onExposureChanged: ((Float) -> Unit)? = null
    private val hide = Runnable {
        shown = false
        invalidate()
    }

    fun setOnExposureChanged(listener: (Float) -> Unit) {
        onExposureChanged = listener
    }

    fun setStrokeColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun drawFocusCircle(x: Float, y: Float, tapToFocus: Boolean) {
        cx = x
        cy = y
        shown = true
        withExposure = tapToFocus
        if (tapToFocus && exposure != 0f) {
            exposure = 0f
            onExposureChanged?.invoke(0f)
        }
        keepShown()
    }

    private fun keepShown() {
        removeCallbacks(hide)
        postDelayed(hide, if (withExposure) 3000L else 1200L)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = shown && withExposure && abs(event.x - cx) < radius * 3 && abs(event.y - cy) < radius * 3
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                exposure = (exposure - (event.y - lastY) / (height / 3f)).coerceIn(-1f, 1f)
                lastY = event.y
                onExposureChanged?.invoke(exposure)
                keepShown()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) dragging = false else return false
        }
        return dragging || event.actionMasked == MotionEvent.ACTION_UP
    }

    override fun onDraw(canvas: Canvas) {
        if (!shown) return
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(cx, cy, radius, paint)
        if (withExposure) {
            val sx = cx + radius * 1.6f
            canvas.drawLine(sx, cy - radius, sx, cy + radius, paint)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(sx, cy - exposure * radius, 5 * density, paint)
        }
    }
}
