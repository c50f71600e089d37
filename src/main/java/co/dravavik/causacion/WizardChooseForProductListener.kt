package co.dravavik.causacion

import org.json.JSONObject

/** Sets the target of line i from the chosen JSON entry. */
internal class WizardChooseForProductListener(
    private val activity: WizardActivity,
    private val i: Int,
    private val kind: WizardActivity.Kind
) : (JSONObject) -> Unit {
    override fun invoke(t: JSONObject) {
        // When fromJson returns null, the line is left unchanged.
        Target.fromJson(t)?.let { activity.setLine(i, kind) { old -> old.copy(product = it) } }
    }
}
