// Kinds 2 to 5 of RideFlowLambda: kotlinx.coroutines' own flow lambdas (the transform step of a
// flow map and the combine of 4, 5 and 2 flows) that R8 merged with the app's kinds 0 and 1. The
// app uses the real library, so this file stays out of the build (held-out.txt).
package app.ride

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Runs one step of a flow operator chosen by kind. c makes a fresh lambda that holds the collector
 * and the incoming input. invokeSuspend calls target on that input and emits the result to the
 * collector. Kind 2 passes one value to target, kind 3 unpacks four values from an array, kind 4
 * five, and any other kind two.
 */
class RideFlowLambdaLibraryParts : X3.i, f4.f_2 {
    /**
     * The resume point: 0 before target is called, 1 while waiting on target, and 2 while waiting
     * on emit. Any other value makes invokeSuspend throw.
     */
    var label = 0
    /**
     * Set by c when a step is created, and cleared just before emit is called.
     */
    var collector: t4.i? = null
    /**
     * The input handed to c: a single value for kind 2, and an array of values for the other
     * kinds.
     */
    var result: Any? = null
    val kind: Int
    val target: Any?

    constructor(completion: V3.c_2?, target: Any?, kind: Int) : super(3, completion) {
        this.kind = kind
        this.target = target
    }

    constructor(target: Any?, completion: V3.c_2?, kind: Int) : super(3, completion) {
        this.kind = kind
        this.target = target
    }

    /**
     * Called once for each incoming value. It builds a new RideFlowLambda for the same target, so
     * each value gets its own label and collector, and starts it at once with Unit. The return is
     * either the step's result or COROUTINE_SUSPENDED.
     */
    override fun c(collectorArg: Any?, value: Any?, continuation: Any?): Any? {
        val flowCollector = collectorArg as t4.i?
        when (kind) {
            2 -> {
                val completion = continuation as V3.c_2?
                val lambda = RideFlowLambda(target as f4.e_2, completion, 2)
                lambda.collector = flowCollector
                lambda.result = value
                return lambda.invokeSuspend(Unit)
            }
            3 -> {
                val values = value as Array<*>?
                val completion = continuation as V3.c_2?
                val lambda = RideFlowLambda(completion, target as f4.h_2, 3)
                lambda.collector = flowCollector
                lambda.result = values
                return lambda.invokeSuspend(Unit)
            }
            4 -> {
                val values = value as Array<*>?
                val completion = continuation as V3.c_2?
                val lambda = RideFlowLambda(completion, target as f4.i, 4)
                lambda.collector = flowCollector
                lambda.result = values
                return lambda.invokeSuspend(Unit)
            }
            else -> {
                // Any kind other than 2, 3 and 4 lands here and is rebuilt as kind 5.
                val values = value as Array<*>?
                val completion = continuation as V3.c_2?
                val lambda = RideFlowLambda(target as f4.f_2, completion, 5)
                lambda.collector = flowCollector
                lambda.result = values
                return lambda.invokeSuspend(Unit)
            }
        }
    }

    /**
     * The branches share one state machine and differ only in how target is called. The first run
     * calls target. If target suspends, label is left at 1 and COROUTINE_SUSPENDED is returned,
     * and the later resume brings target's result in o. Label then goes to 2 and the value is
     * emitted. If emit suspends, the resume at label 2 just returns Unit.
     */
    override fun invokeSuspend(o: Any?): Any? {
        when (kind) {
            2 -> {
                // outcome starts as the suspend marker, so a call that returns that marker can be
                // passed straight up unchanged.
                var outcome: Any? = COROUTINE_SUSPENDED
                var value = o
                val state = this.label
                val flowCollector: t4.i?
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        W4.l_2.I(value)
                        return Unit
                    }
                    // Resumed after target suspended: o now holds target's result and becomes the
                    // value to emit.
                    flowCollector = this.collector
                    W4.l_2.I(value)
                } else {
                    W4.l_2.I(value)
                    flowCollector = this.collector
                    val argument = this.result
                    // The collector is written back before the possible suspension, so a resume at
                    // label 1 can read it from the field.
                    this.collector = flowCollector
                    this.label = 1
                    value = (target as f4.e_2).invoke(argument, this)
                    if (value === outcome) {
                        return outcome
                    }
                }
                // The field is dropped before emitting. The local still holds the collector, and a
                // resume at label 2 never reads it.
                this.collector = null
                this.label = 2
                // A null collector fails here with a NullPointerException.
                if (flowCollector!!.emit(value, this) === outcome) {
                    return outcome
                }
                outcome = Unit
                return outcome
            }
            3 -> {
                var outcome: Any? = COROUTINE_SUSPENDED
                var value = o
                val state = this.label
                val flowCollector: t4.i?
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        W4.l_2.I(value)
                        return Unit
                    }
                    flowCollector = this.collector
                    W4.l_2.I(value)
                } else {
                    W4.l_2.I(value)
                    flowCollector = this.collector
                    // The array needs at least four entries, and entries 0 to 3 are passed in
                    // order. For example, values [a, b, c, d] lead to d(a, b, c, d, this).
                    val values = this.result as Array<*>
                    val first = values[0]
                    val second = values[1]
                    val third = values[2]
                    val fourth = values[3]
                    this.collector = flowCollector
                    this.label = 1
                    value = (target as f4.h_2).d(first, second, third, fourth, this)
                    if (value === outcome) {
                        return outcome
                    }
                }
                this.collector = null
                this.label = 2
                if (flowCollector!!.emit(value, this) === outcome) {
                    return outcome
                }
                outcome = Unit
                return outcome
            }
            4 -> {
                var outcome: Any? = COROUTINE_SUSPENDED
                var value = o
                val state = this.label
                val flowCollector: t4.i?
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        W4.l_2.I(value)
                        return Unit
                    }
                    flowCollector = this.collector
                    W4.l_2.I(value)
                } else {
                    W4.l_2.I(value)
                    flowCollector = this.collector
                    // Five entries are needed here, and entries 0 to 4 go to a in order, followed
                    // by this step.
                    val values = this.result as Array<*>
                    val first = values[0]
                    val second = values[1]
                    val third = values[2]
                    val fourth = values[3]
                    val fifth = values[4]
                    this.collector = flowCollector
                    this.label = 1
                    value = (target as f4.i).a(first, second, third, fourth, fifth, this)
                    if (value === outcome) {
                        return outcome
                    }
                }
                this.collector = null
                this.label = 2
                if (flowCollector!!.emit(value, this) === outcome) {
                    return outcome
                }
                outcome = Unit
                return outcome
            }
            else -> {
                var outcome: Any? = COROUTINE_SUSPENDED
                var value = o
                val state = this.label
                val flowCollector: t4.i?
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2) {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        W4.l_2.I(value)
                        return Unit
                    }
                    flowCollector = this.collector
                    W4.l_2.I(value)
                } else {
                    W4.l_2.I(value)
                    flowCollector = this.collector
                    // Only entries 0 and 1 are read; any further entries are ignored.
                    val values = this.result as Array<*>
                    val first = values[0]
                    val second = values[1]
                    this.collector = flowCollector
                    this.label = 1
                    value = (target as f4.f_2).c(first, second, this)
                    if (value === outcome) {
                        return outcome
                    }
                }
                this.collector = null
                this.label = 2
                // As in the other branches, a suspended emit leaves label at 2, so the next resume
                // only returns Unit.
                if (flowCollector!!.emit(value, this) === outcome) {
                    return outcome
                }
                outcome = Unit
                return outcome
            }
        }
    }
}
