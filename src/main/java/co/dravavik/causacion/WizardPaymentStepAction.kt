package co.dravavik.causacion

/** Payment method step: sets the chosen method. */
internal class WizardPaymentStepAction(
    private val activity: WizardActivity,
    private val id: Long,
    private val name: String
) : () -> Unit {
    override fun invoke() {
            // The id and name fixed at construction go to setMethod.
            activity.setMethod(id, name)
    }
}
