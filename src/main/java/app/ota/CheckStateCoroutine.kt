package app.ota

import bluetooth2.RideBleManager

class CheckStateCoroutine(private val owner: OtaUpgradeManager) {
    suspend operator fun invoke(): Boolean {
        // These calls run in order: the not-connected predicate first, then the connected one,
        // before returning true.
        t4.s_2.m((owner.bleManager as RideBleManager).connectionState, NotConnectedPredicate(2, null))
        t4.s_2.m((owner.bleManager as RideBleManager).connectionState, ConnectedPredicate(2, null))
        return true
    }
}
