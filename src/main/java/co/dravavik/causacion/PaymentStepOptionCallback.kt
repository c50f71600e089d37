package co.dravavik.causacion

import kotlin.jvm.internal.Ref

internal class PaymentStepOptionCallback(
    private val activity: WizardActivity,
    private val other: Ref.ObjectRef<() -> Unit>,
) : Function2<Long, String, Unit> {
    /**
     * Adds the picked method as a chosen option; `other` is read only here, so it can be assigned
     * after this callback is built.
     */
    override fun invoke(id: Long, name: String) {
        val optionLabel = activity.getString(R.string.option_chosen)
        val optionAction = PaymentStepSetMethod(activity, id, name)
        val option = WizardActivity.Option(name, optionLabel, optionAction)
        activity.addChosen(
            option,
            other.element ?: throw UninitializedPropertyAccessException("lateinit property other has not been initialized"),
        )
    }
}
