package com.valvivio.novuto.ble

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.valvivio.novuto.R

/**
 * Dims the camera preview outside a centred square frame and sweeps a scan line down the frame as
 * [scanProgress] goes from 0 to 1.
 */
class QrScanOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var scanProgress = 0f

    private val dimPaint = Paint().apply { style = Paint.Style.FILL }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2f * resources.displayMetrics.density
    }
    private val frame = RectF()
    private val dimPath = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        // The frame is 70% of the shorter side.
        val size = minOf(width, height) * 0.7f
        frame.set((width - size) / 2f, (height - size) / 2f, (width + size) / 2f, (height + size) / 2f)

        dimPath.reset()
        dimPath.fillType = Path.FillType.EVEN_ODD
        dimPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        dimPath.addRect(frame, Path.Direction.CW)
        dimPaint.color = ContextCompat.getColor(context, R.color.qr_scan_dim)
        canvas.drawPath(dimPath, dimPaint)

        framePaint.color = ContextCompat.getColor(context, R.color.qr_scan_frame)
        canvas.drawRect(frame, framePaint)

        linePaint.color = ContextCompat.getColor(context, R.color.qr_scan_frame)
        val y = frame.top + frame.height() * scanProgress.coerceIn(0f, 1f)
        canvas.drawLine(frame.left, y, frame.right, y, linePaint)
    }
}
