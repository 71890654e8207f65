/*
 * Suspending wrapper that invokes the notifier's flow-configuration change callback.
 */
package app.calibration

// 调用流程配置变更回调
suspend fun FlowConfigNotifier.dispatchStateChanged() {
    onFlowConfigChanged()
}
