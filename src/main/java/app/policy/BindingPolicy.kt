package app.policy

/** The policy a binding's [app.binding.PolicyEvent]s are applied to. */
interface BindingPolicy
