package app.calibration

/** Told when a device's stored ride flow configuration changes (see dispatchStateChanged). */
interface FlowConfigNotifier {
    suspend fun onFlowConfigChanged()
}
