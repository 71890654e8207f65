package app.core

/** An item of a device screen list, handed on by its [id] when tapped (ActionDispatcher kind 1). */
interface CardTone {
    val id: Any?
}
