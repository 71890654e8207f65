package app.ride6

/**
 * Coroutine body that sends every repository release event to the view model through a
 * ViewModelCollector.
 */
class ReleaseCollector(
    val viewModel: RideOverlayViewModel,
    completion: V3.c_2?
) : X3.i(2, completion), f4.e_2 {
    var state: Int = 0

    override fun create(value: Any?, completion: V3.c_2): V3.c_2 {
        return ReleaseCollector(viewModel, completion)
    }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        (create(scope as q4.x_2, completion as V3.c_2) as ReleaseCollector).invokeSuspend(R3.v_2.a)
        // The caller always receives the suspended marker, whatever the body returned on its first
        // run.
        return W3.a_2.COROUTINE_SUSPENDED
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = W3.a_2.COROUTINE_SUSPENDED
        val label = state
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            W4.l_2.I(result)
        } else {
            W4.l_2.I(result)
            val viewModel = this.viewModel
            val releaseEvents = viewModel.repository.releaseEvents
            val collector = ViewModelCollector(viewModel, 5)
            // The state is set before collect can suspend, so a resume goes to the result check
            // instead of collecting again.
            state = 1
            if (releaseEvents.a.collect(collector, this) == suspended) {
                return suspended
            }
        }
        // Collecting never completes normally
        throw G1.l_2(0)
    }
}
