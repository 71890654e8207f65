/*
 * Builds one tracker per constraint at construction time. Each tracker is bound to the application
 * context instead of the passed context, and the three broadcast-based trackers differ only by
 * their integer argument.
 */
package app.constraints

import taskexecutor.TaskExecutor
import android.content.Context

class ConstraintTrackers(
    context: Context,
    taskExecutor: TaskExecutor
) {
    val batteryChargingTracker: ConstraintTracker =
        BroadcastTracker(context.applicationContext, taskExecutor, 0)
    val batteryNotLowTracker: BroadcastTracker =
        BroadcastTracker(context.applicationContext, taskExecutor, 1)
    val networkTracker: ConstraintTracker =
        NetworkTracker(context.applicationContext, taskExecutor)
    val storageNotLowTracker: ConstraintTracker =
        BroadcastTracker(context.applicationContext, taskExecutor, 2)
}
