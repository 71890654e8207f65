/*
 * Runs as a three-argument suspend lambda for RideViewModel's ride flows. c builds a fresh
 * RideFlowLambda that holds the collector and the value, then drives its invokeSuspend. Kind 0
 * reads the value as a Throwable, passes its message or a fallback text to errorState, and then
 * emits an empty list. Every other kind collects repository.observeAllRides() into the collector
 * instead. Both branches set label to 1 before their one suspending call, so a resume returns
 * Unit.
 */
package app.ride

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A three-argument suspend lambda that receives (collector, value, continuation). kind picks what
 * it does. 0 reports an error and emits an empty list. 1 collects every ride from the repository.
 * 2 maps one value. 3, 4 and 5 combine 4, 5 and 2 values and emit the result.
 * Kinds 2 to 5 are kotlinx.coroutines' own; they stand in RideFlowLambdaLibraryParts.
 */
class RideFlowLambda : X3.i, f4.f_2 {
    /**
     * 0 on the first run and 1 after emit or collect has suspended; any other value makes
     * invokeSuspend throw.
     */
    var label = 0
    /**
     * collector and result carry c's arguments into the first invokeSuspend run. That run copies
     * them to locals and nulls both fields before suspending, so the waiting instance no longer
     * references them.
     */
    var collector: t4.i? = null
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
     * The body never runs on this instance. Kind 0 builds a new kind 0 lambda, and every other
     * kind builds a kind 1 lambda, so kinds 2 and up behave like kind 1.
     */
    override fun c(collectorArg: Any?, value: Any?, continuation: Any?): Any? {
        val flowCollector = collectorArg as t4.i?
        when (kind) {
            0 -> {
                val error = value as Throwable?
                val completion = continuation as V3.c_2?
                val lambda = RideFlowLambda(target as RideViewModel, completion, 0)
                lambda.collector = flowCollector
                lambda.result = error
                return lambda.invokeSuspend(Unit)
            }
            else -> {
                val completion = continuation as V3.c_2?
                val lambda = RideFlowLambda(completion, target as RideViewModel, 1)
                lambda.collector = flowCollector
                lambda.result = value
                return lambda.invokeSuspend(Unit)
            }
        }
    }

    override fun invokeSuspend(o: Any?): Any? {
        when (kind) {
            0 -> {
                val flowCollector = this.collector
                val error = this.result as Throwable?
                var outcome: Any? = COROUTINE_SUSPENDED
                val state = this.label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    W4.l_2.I(o)
                } else {
                    W4.l_2.I(o)
                    val errorState = (target as RideViewModel).errorState
                    val message = error!!.message
                    // A Throwable with a null message still yields a non-null text for
                    // errorState.k.
                    val text = message ?: "加载骑行记录失败"
                    errorState.k(null, text)
                    val fallback = emptyList<Any?>()
                    this.collector = null
                    this.result = null
                    this.label = 1
                    // If emit returns COROUTINE_SUSPENDED, that marker is returned and the later
                    // resume enters the label 1 branch; any other return falls through to Unit.
                    if (flowCollector!!.emit(fallback, this) === outcome) {
                        return outcome
                    }
                }
                outcome = Unit
                return outcome
            }
            else -> {
                var outcome: Any? = COROUTINE_SUSPENDED
                val state = this.label
                val unit = Unit
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    W4.l_2.I(o)
                } else {
                    W4.l_2.I(o)
                    val flowCollector = this.collector
                    (this.result as Number).toInt()
                    val rides = (target as RideViewModel).repository.observeAllRides()
                    this.collector = null
                    this.result = null
                    this.label = 1
                    // For a t4.p0_2 collector, the throwable in its field a is thrown and the
                    // repository flow is never collected.
                    if (flowCollector is t4.p0_2) {
                        throw flowCollector.a
                    }
                    val collected = rides.collect(flowCollector, this)
                    // This reduces to collected === outcome. The suspend marker is returned only
                    // when collect suspended; any other result becomes Unit.
                    if ((if (collected !== outcome) unit else collected) === outcome) {
                        return outcome
                    }
                }
                outcome = unit
                return outcome
            }
        }
    }
}
