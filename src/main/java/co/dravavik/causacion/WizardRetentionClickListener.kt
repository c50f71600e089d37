package co.dravavik.causacion

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

/** Forwards the click, with the captured values, to WizardActivity.toggleRetention. */
class WizardRetentionClickListener(
    val on: Boolean,
    val selected: MutableList<RetentionRef>,
    val retention: RetentionRef,
    val activity: WizardActivity,
    val box: LinearLayout,
    val search: EditText,
    val all: List<RetentionRef>,
    val raw: List<JSONObject>
) : View.OnClickListener {
    /**
     * The clicked view goes last, after the captured values, so toggleRetention can tell which view
     * fired.
     */
    override fun onClick(view: View) = WizardActivity.toggleRetention(on, selected, retention, activity, box, search, all, raw, view)
}
