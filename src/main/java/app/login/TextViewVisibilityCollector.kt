/*
 * Unpacks each emitted loading and seconds pair and passes both to showCodeCountdown on the text
 * view.
 */
package app.login

import android.widget.TextView
import auth.showCodeCountdown
import kotlinx.coroutines.flow.FlowCollector

class TextViewVisibilityCollector(
    private val textView: TextView?,
    // Every mode handles the emitted pair the same way.
    private val mode: Int,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        val pair = value as Pair<*, *>
        val loading = pair.first as Boolean
        // Accepting any Number lets a Long or Int countdown work alike; for example, 59L becomes
        // 59.
        val seconds = (pair.second as Number).toInt()
        textView!!.showCodeCountdown(loading, seconds)
    }
}
