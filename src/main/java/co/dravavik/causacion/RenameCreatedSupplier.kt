/*
 * Selects a renamed supplier in the wizard by its id and new name.
 */
package co.dravavik.causacion

internal class RenameCreatedSupplier(
    private val activity: WizardActivity,
    private val id: Long,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        activity.setSupplier(id, name)
    }
}
