/*
 * Redraws the retention list on every change to the search box, handing the activity's draw the
 * list, the search box, the full reference list and the rows.
 */
package co.dravavik.causacion

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

class RetentionSearchWatcher internal constructor(
    private val list: LinearLayout,
    private val activity: WizardActivity,
    private val search: EditText,
    private val all: List<RetentionRef>,
    private val rows: List<JSONObject>,
) : TextWatcher {
    /**
     * Only this hook acts; the other two are left empty on purpose.
     */
    override fun afterTextChanged(s: Editable?) {
        activity.draw(list, search, all, rows)
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
