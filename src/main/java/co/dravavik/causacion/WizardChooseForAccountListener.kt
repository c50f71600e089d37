package co.dravavik.causacion

import org.json.JSONObject

/** Sets the account of line i from the chosen JSON entry. */
internal class WizardChooseForAccountListener(
    private val activity: WizardActivity,
    private val i: Int,
    private val kind: WizardActivity.Kind
) : (JSONObject) -> Unit {
    override fun invoke(t: JSONObject) {
        // A null from fromJson leaves the account of line i as it was.
        Target.fromJson(t)?.let { activity.setLine(i, kind) { old -> old.copy(account = it) } }
    }
}
