/*
 * Selects a picked supplier in the wizard by its id and label.
 */
package co.dravavik.causacion

internal class SupplierStepSetSupplier(
    private val activity: WizardActivity,
    private val id: Long,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        activity.setSupplier(id, label)
    }
}
