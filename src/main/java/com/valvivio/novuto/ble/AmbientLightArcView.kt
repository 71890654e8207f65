package com.valvivio.novuto.ble

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.valvivio.novuto.R

class AmbientLightArcView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs) {

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val rect = RectF()
    private var lux: Int = 0

    fun setAmbientLightLux(lux: Int) {
        // A value equal to the current one skips invalidate(), so repeated readings cause no
        // redraw.
        if (this.lux == lux) return
        this.lux = lux
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        // The stroke is 7% of the shorter side. Insetting by half the stroke keeps the stroke and
        // its round caps inside the view.
        val strokeWidth = minOf(width, height) * 0.07f
        backgroundPaint.strokeWidth = strokeWidth
        foregroundPaint.strokeWidth = strokeWidth

        val inset = strokeWidth / 2f
        val startX = width * 0.04f + inset
        val startY = height * 0.02f + inset
        val bottomInset = height * 0.04f + inset
        // Only the top half of the circle is drawn, so the available height counts twice. For a
        // 200x100 view, the width allows 177 and the height allows (100-5.5-7.5)*2 = 174, so the
        // diameter is 174.
        val diameter = minOf(width - (startX * 2f), (height - startY - bottomInset) * 2f)
        val left = (width - diameter) / 2f
        val top = startY
        rect.set(left, top, left + diameter, top + diameter)

        backgroundPaint.color = ContextCompat.getColor(context, R.color.ambient_light_background)
        // Starting at 180 degrees, the 9 o'clock point, a clockwise 180-degree sweep traces the
        // upper half.
        canvas.drawArc(rect, 180f, 180f, false, backgroundPaint)

        // The range 0..1000 lux maps linearly onto the arc, so 250 lux sweeps 45 degrees. Above
        // 1000 the arc is full and uses the high colour. Zero or negative values draw no
        // foreground.
        val progress = if (lux > 1000) 1f else (lux / 1000f).coerceIn(0f, 1f)
        foregroundPaint.color = if (lux > 1000) {
            ContextCompat.getColor(context, R.color.ambient_light_high)
        } else {
            ContextCompat.getColor(context, R.color.ambient_light_low)
        }
        if (progress > 0f) {
            canvas.drawArc(rect, 180f, 180f * progress, false, foregroundPaint)
        }
    }

    companion object
}
