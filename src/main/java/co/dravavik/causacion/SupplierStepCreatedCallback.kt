/*
 * Handles a newly created supplier by adding a created option that selects it, paired with the
 * action in the shared holder.
 */
package co.dravavik.causacion

import kotlin.jvm.internal.Ref

internal class SupplierStepCreatedCallback(
    private val activity: WizardActivity,
    private val other: Ref.ObjectRef<() -> Unit>,
) : (Long, String) -> Unit {
    override fun invoke(id: Long, label: String) {
        // Marks the job's edit data as having created a supplier before the option is added.
        activity.job.edit.put("supplierCreated", true)
        activity.addChosen(
            WizardActivity.Option(label, activity.getString(R.string.option_created), SupplierStepCreatedAction(activity, id, label)),
            other.element ?: throw UninitializedPropertyAccessException("lateinit property other has not been initialized"),
        )
    }
}
