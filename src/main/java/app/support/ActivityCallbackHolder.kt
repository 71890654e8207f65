package app.support

/** Holds an activity's pending callback; [dispatch] runs it (ReferenceAction kinds 14 and 15). */
fun interface ActivityCallbackHolder {
    fun dispatch()
}
