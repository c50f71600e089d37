package co.dravavik.causacion

import kotlin.jvm.internal.Ref

internal class SupplierStepCreatedCallback(
    private val activity: WizardActivity,
    private val other: Ref.ObjectRef<() -> Unit>,
) : Function2<Long, String, Unit> {
    override fun invoke(id: Long, label: String) {
        // The flag is set when creation reports back, even if the option is never invoked later.
        activity.job.edit.put("supplierCreated", true)
        val optionLabel = activity.getString(R.string.option_created)
        val optionAction = SupplierStepCreatedAction(activity, id, label)
        val option = WizardActivity.Option(label, optionLabel, optionAction)
        // Throws if `other` is still unset when the supplier is created.
        activity.addChosen(
            option,
            other.element ?: throw UninitializedPropertyAccessException("lateinit property other has not been initialized"),
        )
    }
}
