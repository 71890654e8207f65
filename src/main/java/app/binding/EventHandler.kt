package app.binding

import app.policy.BindingPolicy

/** Applies each [PolicyEvent] of a flow to the [BindingPolicy] it concerns (StateFlowCollector kind 5). */
fun interface EventHandler {
    fun handle(policy: BindingPolicy, event: PolicyEvent)
}
