/*
 * Starts one screen from the given context, chosen by kind, and returns Unit in every case. Kind 0
 * opens the system Bluetooth settings action. Kinds 1, 2 and 5 address their activities by
 * class-name strings. Kinds 3 and 4 open AgreementActivity with the docId extra set to terms or
 * privacy. Kind 5 also finishes the context when it is an Activity. Kind 6 and any other value
 * only call isLocationEnabled(context).
 */
package app.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.ride6.isLocationEnabled
import com.valvivio.novuto.AgreementActivity

/** Navigation target selected by [kind]. */
class NavigationAction(
    @JvmField val context: Context,
    @JvmField val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (this.kind) {
            0 -> {
                var c: Intent = Intent("android.settings.BLUETOOTH_SETTINGS").addFlags(268435456)
                this.context.startActivity(c)
                return Unit
            }

            1 -> {
                // Kinds 1 and 2 name their targets by strings as kind 5 does, so the calibration
                // activities must keep these class names.
                context.startActivity(Intent().setClassName(context, "com.valvivio.novuto.ble.CalibrationActivity"))
                return Unit
            }

            2 -> {
                context.startActivity(Intent().setClassName(context, "com.valvivio.novuto.ble.ConnectionTypeActivity"))
                return Unit
            }

            3 -> {
                // Kinds 3 and 4 differ only in the extra's value, so AgreementActivity must read
                // this same key to tell the two documents apart.
                context.startActivity(Intent(context, AgreementActivity::class.java).putExtra("novuto.agreement.docId", "terms"))
                return Unit
            }

            4 -> {
                context.startActivity(Intent(context, AgreementActivity::class.java).putExtra("novuto.agreement.docId", "privacy"))
                return Unit
            }

            5 -> {
                val c = Intent()
                c.setClassName("com.valvivio.novuto", "com.valvivio.novuto.HomeActivity")
                c.setFlags(268468224)
                context.startActivity(c)
                (context as? Activity)?.finish()
                return Unit
            }

            6 -> {
                isLocationEnabled(context)
                return Unit
            }

            else -> {
                isLocationEnabled(context)
                return Unit
            }
        }
    }
}
