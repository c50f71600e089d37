/*
 * Sets the wizard's payment method to a fixed id and name when invoked.
 */
package co.dravavik.causacion

internal class PaymentStepSetMethod(
    private val activity: WizardActivity,
    private val id: Long,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        activity.setMethod(id, name)
    }
}
