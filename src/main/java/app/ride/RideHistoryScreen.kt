package app.ride

import R0.W_2
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import java.text.SimpleDateFormat
import java.util.Locale
import k0.G0_2
import k2.A_2
import m0.u0_2

/**
 * Screen that lists the rides held by a RideViewModel.
 */
object RideHistoryScreen {

    /**
     * The locale is fixed, so the date text is the same whatever the device locale is.
     */
    @JvmField
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    /**
     * Renders one of three states, in priority order: an error with a retry button, an empty-list
     * message, or the ride list.
     */
    @JvmStatic
    fun showRideHistory(navController: A_2, initialViewModel: RideViewModel?, composer: m0.p_2, changed: Int) {
        composer.a0(1082518089)
        var dirty: Int
        // When the caller has not reported whether navController changed, ask the composer and
        // record 4 or 2.
        if ((changed and 6) == 0) {
            dirty = (if (composer.i(navController)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        val viewModel: RideViewModel?
        if (((if ((changed and 0x30) == 0) dirty or 0x10 else dirty) and 0x13) == 18 && composer.G()) {
            composer.U()
            viewModel = initialViewModel
        } else {
            composer.W()
            // On this path initialViewModel is reused as is. Because of the `!!` below, it must be
            // non-null.
            if ((changed and 1) != 0 && !composer.E()) {
                composer.U()
                viewModel = initialViewModel
            } else {
                composer.Z(1890788296)
                // Obtaining a RideViewModel requires a ViewModelStoreOwner in the composition.
                // Without one, this throws IllegalStateException.
                val owner = g2.b_2.a(composer)
                    ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val factory = W4.d_2.m(owner, composer)
                composer.Z(1729797275)
                // Owners that supply default creation extras hand them to the factory. Any other
                // owner gets f2.a_2.b.
                val extras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else f2.a_2.b
                val created = W4.l_2.M(RideViewModel::class.java, owner, factory, extras, composer)
                composer.t(false)
                composer.t(false)
                viewModel = created as RideViewModel
            }
            composer.u()

            // The list state starts as an empty list until rideEvents delivers a value.
            val rides = m0.q_2.v(viewModel!!.rideEvents, emptyList<Any?>(), null, composer, 2)
            // The string read from retryCount selects the error branch whenever it is non-null.
            val errorMessage = m0.q_2.w(viewModel.retryCount, composer)
            val value = errorMessage.value as String?
            val empty = m0.l_2.a
            val start = y0.a_2.l
            val applier = composer.a

            // The error is checked first, so an error hides the list even when rides are present.
            if (value != null) {
                composer.Z(917808353)
                val base = y0.i.b
                val modifier = androidx.compose.foundation.layout.a_2.i(M0.c_2.N(androidx.compose.foundation.layout.c_2.c), 16f)
                composer.Z(-483455358)
                val columnPolicy = X.u_2.a(X.i.c, start, composer)
                composer.Z(-1323940314)
                val compositeKeyHash = composer.P_3
                val localMap = composer.p()
                T0.k_2.u0.javaClass
                val nodeFactory = T0.j_2.b
                val skippableContent = W_2.i(modifier)
                if (applier !is m0.d_2) {
                    m0.q_2.H()
                    throw NullPointerException()
                }
                composer.c0()
                if (composer.O) {
                    composer.o(nodeFactory)
                } else {
                    composer.o0()
                }
                m0.q_2.U(T0.j_2.f, columnPolicy, composer)
                m0.q_2.U(T0.j_2.e, localMap, composer)
                val setCompositeKeyHash = T0.j_2.g
                if (composer.O || composer.P() != compositeKeyHash) {
                    A.e_2.q(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
                }
                A.e_2.r(0, skippableContent, u0_2(composer), composer, 2058660585)
                G0_2.b(r.s_2.e("⚠ 加载失败：", errorMessage.value as String?), null, E0.r_2.d, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 384, 0, 131066)
                composer.Z(5004770)
                val viewModelChanged = composer.i(viewModel)
                var retry = composer.P()
                // The retry lambda is rebuilt only when viewModel changes or nothing is remembered
                // yet.
                if (viewModelChanged || retry == empty) {
                    retry = RetryLambda(viewModel, 0)
                    composer.l0(retry)
                }
                val onRetry = retry as f4.a_2
                composer.t(false)
                k0.A_2.g(onRetry, androidx.compose.foundation.layout.a_2.m(base, 0.0F, 8f, 0.0F, 0.0F, 13), false, null, null, null, null, null, null, RideHistoryComposables.retryContent, composer, 805306416, 508)
                A.e_2.v(composer, false, true, false, false)
                composer.t(false)
            } else if ((rides.value as List<*>).isEmpty()) {
                composer.Z(917821093)
                val modifier = androidx.compose.foundation.layout.a_2.i(M0.c_2.N(androidx.compose.foundation.layout.c_2.c), 16f)
                composer.Z(-483455358)
                val columnPolicy = X.u_2.a(X.i.c, start, composer)
                composer.Z(-1323940314)
                val compositeKeyHash = composer.P_3
                val localMap = composer.p()
                T0.k_2.u0.javaClass
                val nodeFactory = T0.j_2.b
                val skippableContent = W_2.i(modifier)
                if (applier !is m0.d_2) {
                    m0.q_2.H()
                    throw NullPointerException()
                }
                composer.c0()
                if (composer.O) {
                    composer.o(nodeFactory)
                } else {
                    composer.o0()
                }
                m0.q_2.U(T0.j_2.f, columnPolicy, composer)
                m0.q_2.U(T0.j_2.e, localMap, composer)
                val setCompositeKeyHash = T0.j_2.g
                if (composer.O || composer.P() != compositeKeyHash) {
                    A.e_2.q(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
                }
                A.e_2.r(0, skippableContent, u0_2(composer), composer, 2058660585)
                G0_2.b("暂无骑行记录", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                A.e_2.v(composer, false, true, false, false)
                composer.t(false)
            } else {
                composer.Z(917828112)
                val modifier = androidx.compose.foundation.layout.a_2.i(M0.c_2.N(androidx.compose.foundation.layout.c_2.c), 16f)
                composer.Z(-1746271574)
                // The list content is rebuilt when the rides state, navController or viewModel
                // changes.
                val listChanged = composer.g(rides) or composer.i(navController) or composer.i(viewModel)
                var remembered = composer.P()
                if (listChanged || remembered == empty) {
                    remembered = RideListLambda(rides, navController, viewModel, 0)
                    composer.l0(remembered)
                }
                val listContent = remembered as f4.c_2
                composer.t(false)
                y.c_2.H(modifier, null, null, false, null, null, null, false, listContent, composer, 0, 254)
                composer.t(false)
            }
        }

        // Recomposition of this scope calls back with the resolved viewModel, not
        // initialViewModel, so later passes reuse the same instance.
        val scope = composer.x()
        if (scope != null) {
            scope.d = RideHistoryScreenLambda(navController, viewModel, changed, 1)
        }
    }
}
