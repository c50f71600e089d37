package co.dravavik.causacion

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/** Forwards the click, with the captured values, to WizardActivity.handleClick. */
class WizardClickListener(
    val flag: Boolean,
    val listA: List<*>,
    val ref: RetentionRef,
    val activity: WizardActivity,
    val layout: LinearLayout,
    val text: EditText,
    val listB: List<*>,
    val listC: List<*>
) : View.OnClickListener {
    /**
     * The clicked view goes last, after the captured values, so handleClick can tell which view
     * fired.
     */
    override fun onClick(view: View) = WizardActivity.handleClick(flag, listA, ref, activity, layout, text, listB, listC, view)
}
