/*
 * Builds two resolver functions, one from r_2 to H_2 and one from r_2 to I_2, and each chooses its
 * lookup by the current value of expanded.c. Each casts an accessor of the argument to k_2 and
 * takes its b as h_2. It then tries every candidate from a_2.x of that object in order, and the
 * first non-null result of the chosen h_2 member wins. The matching fallback resolver runs only
 * when no candidate gives a result.
 */
package app.nav

import R.H_2
import R.I_2
import R.r_2
import T2.a_2
import k2.k_2
import app.nav.h_2
import app.nav.i

/**
 * Резолверы переходов для назначения: сначала ищут переход у самого
 * назначения и его родителей по иерархии, иначе используют переданный резолвер.
 */
internal fun navClickResolver(
    expanded: i,
    expandedResolver: (r_2) -> H_2,
    defaultResolver: (r_2) -> H_2,
): (r_2) -> H_2 {
    // expanded.c.value is read on every invoke rather than once when the resolver is built, so a
    // later change to it switches the branch for the next call.
    return object : (r_2) -> H_2 {
        override fun invoke(arg: r_2): H_2 {
            // Both casts are unchecked: if arg.c() is not a k_2 or its b is not an h_2, invoke
            // throws ClassCastException before any fallback is tried.
            val sm = (arg.c() as k_2).b as h_2
            return if (expanded.c.value) {
                // expanded branch — walk hierarchy for first destination with a transition
                a_2.x(sm).firstNotNullOfOrNull { candidate ->
                    when (candidate) {
                        is h_2 -> candidate.m?.invoke(arg)
                        else -> null
                    }
                } ?: expandedResolver(arg)
            } else {
                // collapsed branch
                a_2.x(sm).firstNotNullOfOrNull { candidate ->
                    when (candidate) {
                        is h_2 -> candidate.k?.invoke(arg)
                        else -> null
                    }
                } ?: defaultResolver(arg)
            }
        }
    }
}

internal fun navDismissResolver(
    expanded: i,
    expandedResolver: (r_2) -> I_2,
    defaultResolver: (r_2) -> I_2,
): (r_2) -> I_2 {
    return object : (r_2) -> I_2 {
        override fun invoke(arg: r_2): I_2 {
            // Here the object comes from arg.a(), and the members tried are n when expanded and l
            // otherwise.
            val sm = (arg.a() as k_2).b as h_2
            return if (expanded.c.value) {
                // expanded branch
                a_2.x(sm).firstNotNullOfOrNull { candidate ->
                    when (candidate) {
                        is h_2 -> candidate.n?.invoke(arg)
                        else -> null
                    }
                } ?: expandedResolver(arg)
            } else {
                // collapsed branch
                a_2.x(sm).firstNotNullOfOrNull { candidate ->
                    when (candidate) {
                        is h_2 -> candidate.l?.invoke(arg)
                        else -> null
                    }
                } ?: defaultResolver(arg)
            }
        }
    }
}
