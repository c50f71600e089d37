/*
 * Opens supplier creation prefilled with the draft supplier's name and NIT. Each field becomes
 * empty when the draft or that field is missing. The created supplier goes to a callback that
 * shares the other-option holder.
 */
package co.dravavik.causacion

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class SupplierCreateAction(
    private val activity: WizardActivity,
    private val draftSupplier: JSONObject?,
    private val other: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        Creator.supplier(
            activity = activity,
            name = draftSupplier?.optString("name") ?: "",
            nit = draftSupplier?.optString("nit") ?: "",
            onCreated = SupplierStepCreatedCallback(activity, other),
        )
    }
}
