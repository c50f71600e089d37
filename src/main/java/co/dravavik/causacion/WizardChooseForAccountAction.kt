/*
 * Callback that, when run, writes a fixed target into the account of one line, picked by index and
 * kind.
 */
package co.dravavik.causacion

/** Sets the account of line i. */
internal class WizardChooseForAccountAction(
    private val activity: WizardActivity,
    private val i: Int,
    private val kind: WizardActivity.Kind,
    private val account: Target
) : () -> Unit {
    override fun invoke() {
        // setLine hands in the old line, and copy keeps all its other fields.
        activity.setLine(i, kind) { old ->
            old.copy(account = account)
        }
    }
}
