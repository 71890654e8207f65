package app.ride6

import app.ride2.DeviceState
import app.ride2.RideSessionPresentation

/**
 * Loads the device state, the resume flag and the presentation in that order. It then either
 * publishes them into the UI state or hands the device state to the view model.
 */
class ApplyStateJob(
    val viewModel: RideOverlayViewModel,
    completion: V3.c_2?
) : X3.i(2, completion), f4.e_2 {
    /**
     * These values must outlive suspension, so they are kept in fields. A resume at stage 2 or 3
     * reads them back instead of loading again.
     */
    var lastState: DeviceState? = null
    var resumeRequested: Boolean = false
    var stage: Int = 0

    override fun create(value: Any?, completion: V3.c_2): V3.c_2 {
        return ApplyStateJob(viewModel, completion)
    }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(scope as q4.x_2, completion as V3.c_2) as ApplyStateJob).invokeSuspend(R3.v_2.a)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = W3.a_2.COROUTINE_SUSPENDED
        val label = stage
        val viewModel = this.viewModel
        val resumed: Boolean
        val device: DeviceState?
        val presentationResult: Any?
        if (label == 3) {
            resumed = this.resumeRequested
            device = lastState
            W4.l_2.I(result)
            presentationResult = result
        } else {
            val flagResult: Any?
            if (label == 2) {
                device = lastState
                W4.l_2.I(result)
                flagResult = result
            } else {
                val deviceResult: Any?
                if (label == 1) {
                    W4.l_2.I(result)
                    deviceResult = result
                } else if (label == 0) {
                    W4.l_2.I(result)
                    val repository = viewModel.repository
                    stage = 1
                    deviceResult = repository.loadDeviceState(this)
                    if (deviceResult == suspended) {
                        return suspended
                    }
                } else {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                device = deviceResult as DeviceState?
                val repository = viewModel.repository
                lastState = device
                stage = 2
                flagResult = repository.loadResumeRequested(this)
                if (flagResult == suspended) {
                    return suspended
                }
            }
            resumed = flagResult as Boolean
            val repository = viewModel.repository
            // The device state is stored again before the last suspension, because stage 3 reads
            // it back from the field.
            lastState = device
            this.resumeRequested = resumed
            stage = 3
            presentationResult = repository.loadPresentation(this)
            if (presentationResult == suspended) {
                return suspended
            }
        }
        val presentation = presentationResult as RideSessionPresentation?
        if (S3.k_2.n0(arrayOf<DeviceState?>(DeviceState.ACTIVE, DeviceState.PAUSED)).contains(device) && presentation != null) {
            viewModel.deviceState = device
            viewModel.presentation = presentation
            var uiState: t4.n0_2
            var value: Any?
            // Retry until the compare-and-set of the new UI state succeeds
            do {
                uiState = viewModel.uiState
                value = uiState.value
            } while (!uiState.h(
                    value,
                    UiState.copyWith(
                        value as UiState, null, null, false, null, false, false, resumed, 0, 0, false, false, false,
                        false, false, false, false, false, true, false, false, false, null, false, 8257471
                    )
                )
            )
        } else {
            viewModel.stateResolved = true
            viewModel.applyDeviceState(device, resumed)
        }
        return R3.v_2.a
    }
}
