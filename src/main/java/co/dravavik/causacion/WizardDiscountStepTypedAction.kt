/*
 * Callback that reads the discount typed in a box and, if it is valid, offers it as a chosen
 * option that stores it in the job's edits.
 */
package co.dravavik.causacion

import android.widget.EditText
import kotlin.jvm.internal.Ref

/** Discount: offer the value typed in the edit box as the chosen option. */
internal class WizardDiscountStepTypedAction(
    private val box: EditText,
    private val activity: WizardActivity,
    private val other: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() = activity.run {
        // Text that does not parse gives null: "12.5" parses, "abc" does not.
        val value = box.text.toString().toDoubleOrNull()
        // Null and negative values offer nothing.
        if (value != null && value >= 0) {
            // other.element is read at this moment, so the callback the ref holds now is passed
            // along.
            addChosen(WizardActivity.Option(
                getString(R.string.discount_confirm, money(value)),
                getString(R.string.option_chosen)) { job.edit.put("discount", value) }, other.element)
        }
    }
}
