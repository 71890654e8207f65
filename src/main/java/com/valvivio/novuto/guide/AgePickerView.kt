package com.valvivio.novuto.guide

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.graphics.drawable.GradientDrawable

/**
 * The guide's age list: one row per age from [MIN_AGE] to [MAX_AGE]. The row of [currentValue] is
 * drawn on a blue rounded background; tapping a row selects its age and tells the listener.
 * Setting [currentValue] does neither: call [refresh] to redraw and scroll to it.
 */
class AgePickerView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    var currentValue = MIN_AGE

    private var onValueChangeListener: ((Int) -> Any?)? = null

    /** Background of the selected row, built on first use. */
    private val selectedBackground: Drawable by lazy {
        GradientDrawable()
        .apply {
            shape = GradientDrawable.RECTANGLE
            // The 8 dp radius is scaled by the view's display density, e.g. 8 × 2.75 = 22
            // px.
            cornerRadius = TypedValue
                .applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    resources.displayMetrics
                )
            // Six hex digits, so the colour is fully opaque.
            setColor(Color.parseColor("#0068ff"))
        }
    }

    private val rowHeight = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics
    ).toInt()

    private val ages = object : BaseAdapter() {
        override fun getCount() = MAX_AGE - MIN_AGE + 1

        override fun getItem(position: Int): Any = MIN_AGE + position

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView as TextView? ?: TextView(context).apply {
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight)
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            }
            val age = MIN_AGE + position
            val selected = age == currentValue
            row.text = age.toString()
            row.background = if (selected) selectedBackground as Drawable else null
            row.setTextColor(if (selected) Color.WHITE else Color.parseColor("#222222"))
            return row
        }
    }

    init {
        adapter = ages
        divider = null
        setOnItemClickListener { _, _, position, _ ->
            currentValue = MIN_AGE + position
            ages.notifyDataSetChanged()
            onValueChangeListener?.invoke(currentValue)
        }
    }

    /** Redraws the rows and scrolls so the row of [currentValue] is near the middle. */
    fun refresh() {
        ages.notifyDataSetChanged()
        val position = (currentValue - MIN_AGE).coerceIn(0, ages.count - 1)
        val rowsAbove = if (height > 0) height / rowHeight / 2 else 2
        setSelection((position - rowsAbove).coerceAtLeast(0))
    }

    fun setOnValueChangeListener(listener: (Int) -> Any?) {
        onValueChangeListener = listener
    }

    companion object {
        const val MIN_AGE = 6
        const val MAX_AGE = 100
    }
}
