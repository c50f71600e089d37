/*
 * builds small edit forms inside a BrandDialog and, when the create button is pressed, validates
 * and cleans the input before posting a JSON body through run. run does the POST on a plain
 * background thread and switches back with runOnUiThread both for the success callback and for the
 * failure toast, so every onCreated call lands on the UI thread. supplier adds a lookup on its own
 * background thread first and only falls through to run when no matching user row comes back. each
 * entry point hands the caller a key and a display label.
 */
package co.dravavik.causacion

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONObject

// quick-create dialogs for supplier, element and account records. each creates the record
// through the api, then hands the result back to the caller
object Creator {
    /**
     * document type code sent with every supplier created through the company endpoint.
     */
    const val TYPE_NIT = "3"

    /**
     * value prefills the box; numeric fields get the number keyboard, text fields capitalize each
     * word.
     */
    private fun field(activity: Activity, hint: Int, value: String, numeric: Boolean = false): EditText =
        EditText(activity).apply {
            setHint(hint)
            setText(value)
            inputType = if (numeric) InputType.TYPE_CLASS_NUMBER
                        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }

    /**
     * fields are stacked top to bottom in argument order; setPadding takes raw pixels.
     */
    private fun form(activity: Activity, vararg fields: EditText): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            fields.forEach { addView(it) }
        }

    /**
     * the response body must parse as a JSON object, otherwise JSONObject throws and the catch
     * branch runs, so onDone is called only on success.
     */
    private fun run(activity: Activity, path: String, body: JSONObject, onDone: (JSONObject) -> Unit) {
        val store = Store(activity)
        // shown before the thread starts so the user sees feedback while the request is in flight.
        Toast.makeText(activity, R.string.creating, Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val created = JSONObject(store.api().send("POST", path, body))
                activity.runOnUiThread { onDone(created) }
            } catch (e: Exception) {
                // the report embeds e.message directly, so a null message reads as "null" there,
                // while the toast below falls back to an empty string.
                ErrorReporter.report(activity, "warning", "create",
                    "No se pudo crear en $path: ${e.message}")
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.create_failed,
                        e.message ?: ""), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // supplier: when a user with the nit already exists we reuse that supplier
    // instead of creating a new one
    fun supplier(activity: Activity, name: String, nit: String, onCreated: (Long, String) -> Unit) {
        val nameField = field(activity, R.string.supplier_name, name)
        val nitField = field(activity, R.string.supplier_nit, nit, numeric = true)
        BrandDialog.Builder(activity)
            .setTitle(R.string.create_supplier)
            .setView(form(activity, nameField, nitField))
            .setPositiveButton(R.string.create) {
                val supplierName = nameField.text.toString().trim()
                // every non-digit is dropped, so "900.123.456-7" is sent as "9001234567".
                val supplierNit = nitField.text.toString().filter { it.isDigit() }
                // the check runs after cleaning, so a nit typed only as punctuation counts as
                // missing.
                if (supplierName.isEmpty() || supplierNit.isEmpty()) {
                    Toast.makeText(activity, R.string.create_needs_name_nit, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                val store = Store(activity)
                Thread {
                    // a failed lookup counts as "not found"
                    val existing = runCatching {
                        // matches users by the cleaned nit and asks only for id and full_name, the
                        // two values used below.
                        store.api().rows("base_model_s/user/",
                            mapOf("identification" to supplierNit, "_fields" to "id,full_name"), 1)
                            .firstOrNull()
                    }.getOrNull()
                    activity.runOnUiThread {
                        if (existing != null) {
                            Toast.makeText(activity,
                                activity.getString(R.string.supplier_existing,
                                    existing.optString("full_name").trim()),
                                Toast.LENGTH_LONG).show()
                            onCreated(existing.getLong("id"), existing.optString("full_name").trim())
                        } else {
                            // new suppliers are created as companies; the label prefers the
                            // server's full_name and falls back to the typed name when it is
                            // blank.
                            run(activity, "base_model_s/company/",
                                JSONObject().put("first_name", supplierName)
                                    .put("identification", supplierNit)
                                    .put("type_document", TYPE_NIT)) { created ->
                                onCreated(created.getLong("id"),
                                    created.optString("full_name").ifBlank { supplierName }.trim())
                            }
                        }
                    }
                }.start()
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }

    fun element(activity: Activity, name: String, onCreated: (Long, String) -> Unit) {
        val nameField = field(activity, R.string.element_name, name)
        BrandDialog.Builder(activity)
            .setTitle(R.string.create_element)
            .setView(form(activity, nameField))
            .setPositiveButton(R.string.create) {
                val elementName = nameField.text.toString().trim()
                // an empty name returns without a toast, unlike the other two dialogs.
                if (elementName.isEmpty()) return@setPositiveButton
                // the label falls back to the typed name when the response has no usable name.
                run(activity, "base_model_s/element/",
                    JSONObject().put("name", elementName)) { created ->
                    onCreated(created.getLong("id"),
                        created.optString("name").ifBlank { elementName })
                }
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }

    fun account(activity: Activity, name: String, onCreated: (String, String) -> Unit) {
        val codeField = field(activity, R.string.account_code, "", numeric = true)
        val nameField = field(activity, R.string.account_name, name)
        BrandDialog.Builder(activity)
            .setTitle(R.string.create_account)
            .setView(form(activity, codeField, nameField))
            .setPositiveButton(R.string.create) {
                // same digit-only cleaning as the nit, so "11-05" becomes "1105".
                val accountCode = codeField.text.toString().filter { it.isDigit() }
                val accountName = nameField.text.toString().trim()
                if (accountCode.isEmpty() || accountName.isEmpty()) {
                    Toast.makeText(activity, R.string.create_needs_code_name, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // the response body is ignored; the caller gets the typed code as key and a label
                // such as "1105 · Caja" built from code and name.
                run(activity, "base_model_s/chartaccount/",
                    JSONObject().put("account", accountCode).put("name", accountName)) {
                    onCreated(accountCode, "$accountCode · $accountName")
                }
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }
}
