/*
 * Keeps result.agreedMinorProtection and the agree button's enabled state matched to the consent
 * checkbox on every change.
 */
package app.injection

import android.widget.Button
import android.widget.CompoundButton

class ConsentCheckListener(private val fragment: ConsentFragment, private val button: Button) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        this.fragment.result.agreedMinorProtection = isChecked
        this.button.isEnabled = isChecked
    }
}
