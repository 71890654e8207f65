/*
 * Turns the owner's session flow into mapped values and feeds each to a dispatcher, suspending
 * until the flow ends or the coroutine is cancelled.
 */
package app.ride2

import app.ride.ui.PreferenceFlowMapper
import app.ride.ui.RideDispatcher
import kotlinx.coroutines.flow.distinctUntilChanged

/** Collects the owner's session flow through [PreferenceFlowMapper] into a [RideDispatcher]. */
internal class CombinedFlowCollectionAction(private val owner: RideBleHeartbeat) {

    suspend operator fun invoke() {
        val sessionFlow = owner.session
        // distinctUntilChanged drops consecutive equal values, so the dispatcher only receives
        // changes.
        val flow = (
                PreferenceFlowMapper(
                    sessionFlow,
                    owner,
                    2
                )
            ).distinctUntilChanged()
        flow.collect(
            RideDispatcher(
                owner,
                2
            )
        )
    }
}
