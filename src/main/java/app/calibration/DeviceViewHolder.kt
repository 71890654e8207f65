/*
 * Holds the row views for DeviceAdapter. They are looked up by id once, when the holder is
 * created, so binding can show, hide and fill them without further lookups.
 */
package app.calibration

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bindButton: TextView

    val hintView: TextView

    val nameView: TextView

    val progressView: View

    val statusView: TextView

    init {
        this.nameView = view.findViewById(2131296719)
        this.bindButton = view.findViewById(2131296360)
        this.statusView = view.findViewById(2131296714)
        this.progressView = view.findViewById(2131296763)
        this.hintView = view.findViewById(2131296713)
    }
}
