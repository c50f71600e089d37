/*
 * Refreshes the total label with the activity's values-step text. The editor is read through its
 * shared holder, so the latest editor is used.
 */
package co.dravavik.causacion

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ValuesStepTotalUpdate(
    private val total: TextView,
    private val activity: WizardActivity,
    private val editor: Ref.ObjectRef<LinesEditor>,
    private val discount: Double,
) : () -> Unit {
    override fun invoke() {
        total.text = WizardActivity.valuesStepLabel(activity, editor, discount)
    }
}
