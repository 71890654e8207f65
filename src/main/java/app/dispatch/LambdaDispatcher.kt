/*
 * Packs many small callbacks into one function object. The integer mode picks a branch of invoke,
 * and each branch casts the captured target and the argument p1 to the types that branch needs, so
 * a wrong pairing fails with ClassCastException only when the object is called. Depending on the
 * mode, a branch returns Unit, a computed value or null. Any mode outside 0 to 12, negatives
 * included, runs the final observer branch.
 */
package app.dispatch

import android.content.Context
import android.os.Bundle
import android.view.Choreographer
import java.util.concurrent.CancellationException

/**
 * Both target and mode are fixed at construction, so every call on one instance runs the same
 * branch on the same target.
 */
class LambdaDispatcher(val target: Any?, val mode: Int) : (Any?) -> Any? {
    /**
     * Selects mode 6, the navigation branch, with the navigator as target.
     */
    constructor(navigator: k2.N_2, options: k2.D_2?) : this(navigator, 6)

    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> return K3.t_2(target as a0.x_2, 4)
            1 -> {
                Z0.o_2.C.a(p1 as Z0.i, target as a1.a_2)
                return Unit
            }
            2 -> {
                val matrix = (p1 as E0.y_2).a
                val node = target as R0.p_2
                R0.W_2.g(node).Q(node, matrix)
                return Unit
            }
            3 -> {
                // Here a holds the current offset and b the maximum, and the branch returns the
                // part of the delta it actually applied.
                val position = target as e0.u0_2
                // Clamps the delta so that the offset stays within [0, maximum]
                val value = (p1 as Number).toFloat().let { delta ->
                    val newVal = position.a.h() + delta
                    val max = position.b.h()
                    when {
                        // For example, offset 80, maximum 100 and delta 30 give 110, so only 20 is
                        // applied and the offset becomes 100; with delta -90 the result is -80 and
                        // the offset lands on 0.
                        newVal > max -> position.b.h() - position.a.h()
                        newVal < 0f -> -position.a.h()
                        else -> delta
                    }.also { allowed ->
                        position.a.i(position.a.h() + allowed)
                    }
                }
                return value
            }
            4 -> {
                val request = p1 as g1.J_2

                // Copies the request with its first field set to null and the other four kept,
                // then returns the value of what target gives back for that copy.
                val widened = g1.J_2(
                    null,
                    request.b,
                    request.c,
                    request.d,
                    request.e
                )
                val result = (target as g1.p_2).a(widened)
                return result.value
            }
            5 -> {
                val key = p1 as String
                val deepLink = target as k2.t_2
                val pathArgs = deepLink.b
                val queryArgs = (deepLink.f.value as Map<*, *>).values
                val queryArgNames = ArrayList<Any?>()
                for (param in queryArgs as Iterable<k2.q_2>) {
                    queryArgNames.addAll(param.b)
                }
                // True when the key is not one of the deep link's argument names
                return !(pathArgs + queryArgNames + (deepLink.i.value as List<*>)).contains(key)
            }
            6 -> {
                val entry = p1 as k2.k_2
                // The branch returns null when the entry's destination is not a k2.v_2, or when
                // the navigator returns null for it.
                val destination = entry.b as? k2.v_2 ?: return null
                entry.a()
                val navigator = target as k2.N_2
                val navigated = navigator.c(destination) ?: return null
                // When the navigator returns the same destination, the entry passes through
                // unchanged; otherwise a new value is built from host state, the returned
                // destination and the arguments it derives from the entry.
                if (navigated == destination) return entry
                val state = navigator.b()
                val arguments = navigated.c(entry.a())
                val host = state.h
                return com.amap.api.col._3nsl.D2_2.p(host.a, navigated, arguments, host.g(), host.p)
            }
            7 -> {
                // With a null bundle, the controller is returned without any restore.
                val bundle = p1 as Bundle?
                val controller = C.j_2.e(target as Context)
                if (bundle != null) {
                    // The class loader is set before any parcelable is read, so the saved arrays
                    // unmarshal with the controller's class loader.
                    bundle.setClassLoader(controller.a.getClassLoader())
                    controller.d = bundle.getBundle("android-support-nav:controller:navigatorState")
                    controller.e = bundle.getParcelableArray("android-support-nav:controller:backStack")
                    val backStackStates = controller.n
                    // Cleared first so the saved back stacks replace, rather than add to, the ones
                    // already held.
                    backStackStates.clear()
                    val destinationIds = bundle.getIntArray("android-support-nav:controller:backStackDestIds")
                    val entryIds = bundle.getStringArrayList("android-support-nav:controller:backStackIds")
                    // Destination ids pair with entry ids by position; entryIds needs at least as
                    // many items as destinationIds, or get throws IndexOutOfBoundsException.
                    if (destinationIds != null && entryIds != null) {
                        var idx = 0
                        for (destId in destinationIds) {
                            controller.m.put(destId, entryIds.get(idx))
                            idx++
                        }
                    }
                    val backStacksKeys = bundle.getStringArrayList("android-support-nav:controller:backStackStates")
                    if (backStacksKeys != null) {
                        for (key in backStacksKeys) {
                            // Each key has its own array under the shared prefix, and keys with no
                            // array are skipped.
                            val states = bundle.getParcelableArray("android-support-nav:controller:backStackStates:" + key)
                            if (states != null) {
                                val entries = S3.j_2<k2.l_2>(states.size)
                                for (item in states) {
                                    entries.e(item as k2.l_2)
                                }
                                backStackStates.put(key, entries)
                            }
                        }
                    }
                    controller.f = bundle.getBoolean("android-support-nav:controller:deepLinkHandled")
                }
                return controller
            }
            8 -> {
                val callback = target as Choreographer.FrameCallback
                m0.z_2.b.removeFrameCallback(callback)
                return Unit
            }
            9 -> {
                val err = p1 as Throwable?
                val cancellationException = CancellationException("Recomposer effect job completed").apply {
                    initCause(err)
                }
                val recomposer = target as m0.p0_2
                // With a job still attached, the state moves to ShuttingDown and the job is
                // cancelled and detached; otherwise the exception is kept in d and the state goes
                // straight to ShutDown.
                synchronized(recomposer.b) {
                    val job = recomposer.c
                    if (job != null) {
                        recomposer.r.k(null, m0.j0_2.ShuttingDown)
                        job.d(cancellationException)
                        recomposer.o = null
                        job.I(l2.q_2(4, recomposer, err))
                    } else {
                        recomposer.d = cancellationException
                        recomposer.r.k(null, m0.j0_2.ShutDown)
                    }
                }
                return Unit
            }
            10 -> {
                (target as m0.u_2).y(p1)
                return Unit
            }
            11 -> {
                val event = p1 as n1.b_2
                (target as androidx.compose.ui.node.a_2).T(event)
                return Unit
            }
            12 -> {
                val holder = target as v0.g_2
                val input = p1

                val registry = holder.c
                // With no registry in c, every value counts as savable.
                val canBeSaved = registry?.a(input) ?: true
                return canBeSaved
            }
            else -> {
                val observer = target as w0.v_2
                // Does nothing once h is set; otherwise i and its b must be non-null, or !!
                // throws.
                if (!observer.h) {
                    synchronized(observer.f) {
                        val scopeMap = observer.i!!
                        val scope = scopeMap.b!!
                        val token = scopeMap.d
                        // The set in c is created on first use and registered under scope through
                        // f, so later calls reuse it.
                        val recorded = scopeMap.c ?: P.r_2().also {
                            scopeMap.c = it
                            scopeMap.f.j(scope, it)
                        }
                        scopeMap.c(p1, token, scope, recorded)
                    }
                }
                return Unit
            }
        }
    }
}
