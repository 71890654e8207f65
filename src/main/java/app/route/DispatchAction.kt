/*
 * Runs one of three navigation-screen actions on a NavigationViewModel, picked by kind: 0 moves
 * the map camera to the last known location, 1 starts route navigation to the chosen destination,
 * and any other value clears the current error. Each branch updates stateFlow by copying its
 * current value with changed fields, then returns Unit.
 */
package app.route

import app.map.MapOverlayManager

class DispatchAction(
    val viewModel: NavigationViewModel,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val location = viewModel.lastKnownLocation()
                // With no known location, only an error message is published and the camera stays
                // where it is.
                if (location == null) {
                    viewModel.stateFlow.value = viewModel.stateFlow.value.copy(error = "无法获取当前位置")
                } else {
                    (viewModel.routeSession as MapOverlayManager?)?.moveCameraTo(location)
                }
                return Unit
            }
            1 -> {
                val flow = viewModel.stateFlow
                val snapshot = flow.value
                // A launch already in progress makes a second tap do nothing, because isLaunching
                // is set true before startNavi is called.
                if (snapshot.isLaunching) return Unit
                val destination = snapshot.destination
                if (destination == null) {
                    flow.value = snapshot.copy(error = "请先选择终点")
                    return Unit
                }
                flow.value = snapshot.copy(isLaunching = true, isNavigating = true, error = null)
                // The timestamp, point history and pending count are reset before the launch, so
                // the new session does not inherit values from a previous one.
                viewModel.lastTimestamp = System.currentTimeMillis()
                viewModel.pointHistory.clear()
                viewModel.pendingCount = 0
                try {
                    viewModel.naviLauncher.startNavi(
                        ctx = viewModel.appContext,
                        startPoint = snapshot.origin,
                        destination = destination,
                        startName = snapshot.originName ?: "我的位置",
                        endName = snapshot.destinationName ?: snapshot.destinationAddress,
                        sessionHolder = viewModel,
                    )
                } catch (error: Exception) {
                    // On failure the state is rebuilt from the pre-launch snapshot with both flags
                    // back to false, and the exception message (or nothing) is appended to the
                    // error text.
                    flow.value = snapshot.copy(
                        isLaunching = false,
                        isNavigating = false,
                        error = "启动高德路线规划失败：" + (error.message ?: ""),
                    )
                }
                return Unit
            }
            else -> {
                val flow = viewModel.stateFlow
                flow.value = flow.value.copy(error = null)
                return Unit
            }
        }
    }
}
