/*
 * Suspending callable that runs the owner's upgrade for the captured firmware package.
 */
package app.ota

class ApplyCoroutine(
    private val owner: OtaUpgradeManager,
    private val step: FirmwarePackage
) {
    suspend operator fun invoke() {
        owner.runUpgrade(step)
    }
}
