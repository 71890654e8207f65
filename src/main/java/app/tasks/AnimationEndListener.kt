package app.tasks

import app.ride4.SheetController

/**
 * End action of one [SheetController.animateTranslation]: runs [action] only while no later
 * animation, reset or rebind has bumped the controller's generation past [generation].
 */
class AnimationEndListener(
    private val generation: Long,
    private val controller: SheetController,
    private val action: (() -> Any?)?,
) : Runnable {
    override fun run() {
        if (controller.generation == generation) {
            action?.invoke()
        }
    }
}
