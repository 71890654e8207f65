package app.ride6

/**
 * Coroutine body that combines the repository device-state flow with the view model UI state, and
 * passes each combined value to a ViewModelCollector.
 */
class InitialStateCollector(
    val viewModel: RideOverlayViewModel,
    completion: V3.c_2?
) : X3.i(2, completion), f4.e_2 {
    var state: Int = 0

    override fun create(value: Any?, completion: V3.c_2): V3.c_2 {
        return InitialStateCollector(viewModel, completion)
    }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(scope as q4.x_2, completion as V3.c_2) as InitialStateCollector).invokeSuspend(R3.v_2.a)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = W3.a_2.COROUTINE_SUSPENDED
        val label = state
        val unit = R3.v_2.a
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            W4.l_2.I(result)
        } else {
            W4.l_2.I(result)
            val viewModel = this.viewModel
            val deviceStates = viewModel.repository.deviceStateFlow
            val uiStates = t4.s_2.j(E3.C_2(viewModel.uiState, 11))
            val transform = W2.E_2(3, null, 4)
            val collector = ViewModelCollector(viewModel, 3)
            // The state is set before the suspending call, so a resume goes to the result check
            // instead of starting the combine again.
            state = 1
            val flows = arrayOf<t4.h_2>(deviceStates, uiStates)
            val combined = u4.c_2.a(this, t4.S_2.a, A3.t_2(transform as Any, null as V3.c_2?, 5), collector, flows)
            if ((if (combined != suspended) unit else combined) == suspended) {
                return suspended
            }
        }
        return unit
    }
}
