package app.navigation2

import k2.A_2
import m0.M0_2
import m0.T_2
import m0.p_2
import X.O_2

/**
 * Lays out the navigation host inside the padding it is given.
 */
class PaddedContentLambda(
    val actionHandler: Function0<*>,
    val contentFactory: Function1<*, *>,
    val navController: A_2,
    state: T_2
) : (Any?, Any?, Any?) -> Any? {
    val state: M0_2 = state

    override fun invoke(paddingArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val paddingValues = paddingArg as O_2
        val composer = composerArg as p_2
        val changedFlags = changedArg as Int
        // The padding state bits (mask 6) are filled in from composer.g(paddingValues) only when
        // the caller left them unset: 4 if it returns true, 2 otherwise. Only a result of 18 under
        // mask 0x13, with composer.G() true, takes the composer.U() path instead of laying out.
        if (((if ((changedFlags and 6) == 0) changedFlags or (if (composer.g(paddingValues)) 4 else 2) else changedFlags) and 0x13) == 18
            && composer.G()
        ) {
            composer.U()
        } else {
            val modifier = M0.c_2.N(androidx.compose.foundation.layout.a_2.h(y0.i.b, paddingValues))
            composer.Z(-1224400529)
            val changed = composer.i(contentFactory) or composer.g(actionHandler) or
                    composer.i(navController) or composer.g(state)
            // The graph builder is rebuilt whenever any of the four captured values changes.
            var rideActionDispatcher = composer.P()
            if (changed || rideActionDispatcher === m0.l_2.a) {
                rideActionDispatcher = NavHostLambda(
                    contentFactory,
                    actionHandler,
                    navController,
                    state as T_2,
                    0
                )
                composer.l0(rideActionDispatcher)
            }
            composer.t(false)
            F2.G_2.d(
                navController, modifier, null, null,
                null, null, null, null, rideActionDispatcher as Function1<*, *>, composer, 48
            )
        }
        return Unit
    }
}
