/*
 * Asks the activity to rename the current supplier. The other action is read from the shared
 * holder at call time rather than at construction, so it can be filled later.
 */
package co.dravavik.causacion

import kotlin.jvm.internal.Ref

internal class SupplierStepRenameAction(
    private val activity: WizardActivity,
    private val currentId: Long,
    private val currentLabel: String,
    private val other: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        activity.renameCreated(
            currentId,
            currentLabel,
            other.element ?: throw UninitializedPropertyAccessException("lateinit property other has not been initialized"),
        )
    }
}
