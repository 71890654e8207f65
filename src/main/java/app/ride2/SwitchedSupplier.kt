package app.ride2

import com.amap.api.navi.AmapNaviPage
import java.util.UUID

/**
 * Each caseId picks one fixed action or value; any other id does nothing and returns Unit.
 */
internal class SwitchedSupplier(private val caseId: Int) : () -> Any? {

    override fun invoke(): Any? {
        return when (caseId) {
            0 -> System.currentTimeMillis()
            1 -> UUID.randomUUID().toString()
            9 -> {
                // Returns Unit and does nothing else.
                Unit
            }

            10 -> {
                // Leaves the navigation route screen; the caller always gets Unit.
                AmapNaviPage.getInstance().exitRouteActivity()
                Unit
            }

            else -> Unit
        }
    }
}
