/*
 * Callback that takes the number typed in a box and offers it as a chosen option that stores it
 * under "number" in the job's edits.
 */
package co.dravavik.causacion

import android.widget.EditText
import kotlin.jvm.internal.Ref

/** Number: use what was typed in the edit box. */
internal class WizardNumberStepTypedAction(
    private val box: EditText,
    private val activity: WizardActivity,
    private val other: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() = activity.run {
        // Because of the trim, a box holding only spaces counts as empty and offers nothing.
        val number = box.text.toString().trim()
        if (number.isNotEmpty()) {
            // The ref's element is read at the time of this call.
            addChosen(WizardActivity.Option(number, getString(R.string.option_chosen)) { job.edit.put("number", number) }, other.element)
        }
    }
}
