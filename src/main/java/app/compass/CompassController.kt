package app.compass

/** The map's compass control; [onAction] is its tap (ReferenceAction kind 4). */
fun interface CompassController {
    fun onAction()
}
