/*
 * RecyclerView adapter for BLE device rows, with list diffing done by AsyncListDiffer using
 * DeviceDiffCallback. submitList hands a new list to the differ, and both the item count and
 * binding read the differ's currentList. Binding first resets the four optional views and the
 * click listener, then shows only those that match the row's connection state, so a recycled
 * holder keeps nothing from its previous item.
 */
package app.calibration

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView

class DeviceAdapter(onBindClick: (BleDeviceItem) -> Unit) : RecyclerView.Adapter<DeviceViewHolder>() {
    /**
     * Sole owner of the displayed list; the adapter keeps no separate copy.
     */
    private val differ: AsyncListDiffer<BleDeviceItem>
    val onBindClick: (BleDeviceItem) -> Unit

    init {
        this.differ = AsyncListDiffer(this, DIFF_CALLBACK)
        this.onBindClick = onBindClick
    }

    public override fun getItemCount(): Int {
        return this.differ.currentList.size
    }

    public override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val item: BleDeviceItem = this.differ.currentList[position]
        holder.nameView.setText(item.device.name)
        val bindButton: TextView = holder.bindButton
        val statusView: TextView = holder.statusView
        val progressView: View = holder.progressView
        val hintView: TextView = holder.hintView
        bindButton.setVisibility(8)
        statusView.setVisibility(8)
        progressView.setVisibility(8)
        hintView.setVisibility(8)
        bindButton.setOnClickListener(null)
        // Branches follow the declaration order of the connection states
        when (item.connectionState.ordinal) {
            // First connection state: only the bind button is shown, and a click passes this row's
            // item to onBindClick.
            0 -> {
                bindButton.setVisibility(0)
                bindButton.setOnClickListener { onBindClick(item) }
            }

            // The second and fourth states share the status text, while the third shows the
            // progress view together with the hint.
            1, 3 -> statusView.setVisibility(0)

            2 -> {
                progressView.setVisibility(0)
                hintView.setVisibility(0)
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view: View =
            LayoutInflater.from(parent.getContext()).inflate(2131492925, parent, false)
        return DeviceViewHolder(view)
    }

    fun submitList(list: List<BleDeviceItem>) {
        this.differ.submitList(list)
    }

    companion object {
        private val DIFF_CALLBACK = DeviceDiffCallback()
    }
}
