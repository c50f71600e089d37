/*
 * String listener that empties the taxes of one line, picked by index and kind.
 */
package co.dravavik.causacion

/** Clears the taxes of line i. */
internal class WizardChooseForNoTaxesListener(
    private val activity: WizardActivity,
    private val i: Int,
    private val kind: WizardActivity.Kind
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Every call clears the list, whatever value arrives.
        activity.setLine(i, kind) { old -> old.copy(taxes = emptyList()) }
    }
}
