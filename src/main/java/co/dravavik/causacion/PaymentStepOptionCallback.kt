/*
 * Receives a picked payment method's id and name and adds it as a chosen option whose action later
 * sets that method in the wizard.
 */
package co.dravavik.causacion

import kotlin.jvm.internal.Ref

internal class PaymentStepOptionCallback(
    private val activity: WizardActivity,
    private val other: Ref.ObjectRef<() -> Unit>,
) : (Long, String) -> Unit {
    override fun invoke(id: Long, name: String) {
        activity.addChosen(
            WizardActivity.Option(name, activity.getString(R.string.option_chosen), PaymentStepSetMethod(activity, id, name)),
            other.element ?: throw UninitializedPropertyAccessException("lateinit property other has not been initialized"),
        )
    }
}
