/*
 * Selects a payment method in the wizard from a JSON record when invoked.
 */
package co.dravavik.causacion

import org.json.JSONObject

internal class PaymentStepMethodChoice(
    private val activity: WizardActivity,
    private val method: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // getLong throws when "id" is absent, while optString falls back to an empty name.
        activity.setMethod(method.getLong("id"), method.optString("name"))
    }
}
