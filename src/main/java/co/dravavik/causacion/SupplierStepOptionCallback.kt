/*
 * Handles a picked supplier by adding a chosen option that selects it. The shared holder must
 * already hold the other action, otherwise the call throws.
 */
package co.dravavik.causacion

import kotlin.jvm.internal.Ref

internal class SupplierStepOptionCallback(
    private val activity: WizardActivity,
    private val other: Ref.ObjectRef<() -> Unit>,
) : (Long, String) -> Unit {
    override fun invoke(id: Long, label: String) {
        activity.addChosen(
            WizardActivity.Option(label, activity.getString(R.string.option_chosen), SupplierStepSetSupplier(activity, id, label)),
            other.element ?: throw UninitializedPropertyAccessException("lateinit property other has not been initialized"),
        )
    }
}
