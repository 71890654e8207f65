// WorkManager's constraint tracking, which R8 had merged into ConstraintTracker (it is
// WorkConstraintsTracker: one controller per constraint, checked against each WorkSpec). The app
// schedules no constrained work of its own and WorkManager brings the real tracker, so this file
// stays out of the build (held-out.txt); ConstraintTracker keeps the asset loader and the heap.
package app.web

import app.camera.state.WorkSpec
import app.constraints.ConstraintTrackers
import app.events.ConstraintController
import app.events.NetworkConstraintController
import app.events.NetworkMeteredController
import app.events.TrackerConstraintController
import logging.Logger
import work.ConstraintLogTags

class ConstraintTrackerLibraryParts {

    val items: List<Any?>

    /**
     * @param trackers Collection of [ConstraintTrackers] to consider
     */
    constructor(trackers: ConstraintTrackers) {
        val networkTracker = trackers.networkTracker
        items = listOf(
            TrackerConstraintController(trackers.batteryChargingTracker, 0),
            TrackerConstraintController(trackers.batteryNotLowTracker),
            TrackerConstraintController(trackers.storageNotLowTracker, 4),
            TrackerConstraintController(networkTracker, 2),
            TrackerConstraintController(networkTracker, 3),
            NetworkConstraintController(networkTracker),
            NetworkMeteredController(networkTracker),
        )
    }

    /**
     * Called to determine if Work should be constrained by any [ConstraintController]s.
     * @param workSpec The matching [WorkSpec]
     *
     * @return `true` if all [ConstraintController]s are met (i.e. not constrained).
     */
    fun allConstraintsMet(workSpec: WorkSpec): Boolean {
        val constrained = mutableListOf<ConstraintController<Any?>>()
        for (item in items) {
            @Suppress("UNCHECKED_CAST")
            val controller = item as ConstraintController<Any?>
            // A controller counts against the work when it is relevant and isSatisfiedBy returns
            // true for the tracker's current state.
            if (controller.isRelevantTo(workSpec) &&
                controller.isSatisfiedBy(controller.tracker.readState())
            ) {
                constrained.add(controller)
            }
        }

        // When there are no items, or none count, the result is true.
        return if (constrained.isNotEmpty()) {
            Logger.instance()
                .debug(ConstraintLogTags.tag, "Work ${workSpec.id} constrained by ${constrained.joinToString { it.javaClass.simpleName }}")
            false
        } else {
            true
        }
    }

}
