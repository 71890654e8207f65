package app.binding

/** An event a [EventHandler] applies to a binding policy. */
interface PolicyEvent
