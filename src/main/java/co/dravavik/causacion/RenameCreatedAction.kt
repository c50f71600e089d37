/*
 * Renames a newly created supplier from a text box's input. A PATCH request runs on a background
 * thread, and on success the UI thread adds a renamed option that selects the supplier under its
 * new name. Failures are reported as a warning and shown in a long toast with the exception
 * message.
 */
package co.dravavik.causacion

import android.widget.EditText
import android.widget.Toast
import org.json.JSONObject

internal class RenameCreatedAction(
    private val box: EditText,
    private val activity: WizardActivity,
    private val id: Long,
    private val other: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val newName = box.text.toString().trim()
        // Blank or whitespace-only input returns early, so no request is sent.
        if (newName.isEmpty()) return
        Thread {
            try {
                activity.api.send("PATCH", "base_model_s/company/$id/", JSONObject().put("first_name", newName))
                // Views may only be touched on the UI thread, so the option is added there.
                activity.runOnUiThread {
                    activity.addChosen(WizardActivity.Option(newName, activity.getString(R.string.option_renamed),
                        RenameCreatedSupplier(activity, id, newName)), other)
                }
            } catch (e: Exception) {
                ErrorReporter.report(activity, "warning", "wizard", "No se pudo renombrar el proveedor $id: ${e.message}")
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.create_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
