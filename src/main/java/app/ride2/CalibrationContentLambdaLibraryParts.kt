// Case 4 of app.ride2.CalibrationContentLambda, which R8 had merged into that lambda group: the
// fold of kotlinx.coroutines' SafeCollector that checks a flow emits from its collector's
// coroutine (checkContext). The app never builds the group with switchId 4 and the library keeps
// its own, so this file stays out of the build (held-out.txt).
package app.ride2

class CalibrationContentLambdaLibraryParts(
    val capturedArg: Any?,
    val switchId: Int,
) : f4.e_2 {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        when (switchId) {
            4 -> {
                // Folds over the elements of a coroutine context. count starts as p1, and the
                // value returned here is what the next element receives as p1.
                var count = p1 as Int
                val element = p2 as V3.f_2
                val key = element.getKey()
                // Each element is looked up in capturedArg's map under its own key. A key missing
                // from the map yields null.
                val collectElement = (capturedArg as u4.A_2).b.get(key)
                // The job key is compared by identity and handled apart from every other key. The
                // emitting job may be a descendant of the collector's job rather than the same
                // object.
                if (key === q4.u_2.b) {
                    val collectJob = collectElement as q4.c0?
                    var emissionJob = element as q4.c0?
                    // Walk up through scope coroutines until the collector's job is reached
                    while (true) {
                        // A null job ends the walk. If collectJob is also null, the check below
                        // passes and count is left unchanged.
                        if (emissionJob == null) {
                            break
                        }
                        // The walk stops at the collector's job or at the first job that is not a
                        // v4.r_2. Only jobs of that type are climbed through.
                        if (emissionJob === collectJob || emissionJob !is v4.r_2) {
                            break
                        }
                        val parentHandle = q4.j0_2.b.get(emissionJob) as q4.l_2?
                        if (parentHandle != null) {
                            emissionJob = parentHandle.getParent()
                            continue
                        }
                        // A missing parent handle ends the chain with null. The check below then
                        // throws unless collectJob is also null.
                        emissionJob = null
                    }
                    // Ending anywhere other than collectJob means the emission came from outside
                    // the collector's coroutine, and this throws with the message below.
                    if (emissionJob !== collectJob) {
                        throw IllegalStateException(
                            "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                                emissionJob + ", expected child of " + collectJob +
                                ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                        )
                    }
                    if (collectJob != null) {
                        count++
                    }
                } else if (element !== collectElement) {
                    // Any other element that differs by identity poisons the result. Int.MIN_VALUE
                    // stays far below zero through later increments. Example: from 0, three
                    // matching elements give 3, while one mismatch followed by two matches gives
                    // Int.MIN_VALUE + 2.
                    count = Int.MIN_VALUE
                } else {
                    count++
                }
                return count
            }
            else -> return R3.v_2.a
        }
    }
}
