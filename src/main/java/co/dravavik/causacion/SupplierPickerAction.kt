/*
 * Opens the supplier picker seeded from the draft supplier and passes the picked supplier to a
 * callback that records it as a chosen option.
 */
package co.dravavik.causacion

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class SupplierPickerAction(
    private val activity: WizardActivity,
    private val draftSupplier: JSONObject?,
    private val other: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        Pickers.supplier(
            activity = activity,
            api = activity.api,
            initial = draftSupplier?.optString("nit") ?: "",
            nameHint = draftSupplier?.optString("name") ?: "",
            nitHint = draftSupplier?.optString("nit") ?: "",
            onPicked = SupplierStepOptionCallback(activity, other),
        )
    }
}
