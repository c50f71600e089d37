/*
 * Offers document packages for purchase in a BrandDialog, reached from two entry points.
 * showIfNeeded consumes a server answer stored in Store.noDocuments. openFromMenu fetches fresh
 * data on a background thread and posts the outcome back to the main thread. Both lead to show,
 * which turns each entry of the answer's "packs" array into a list item that opens ErpWebActivity
 * at the buy path. The shared showing flag stops a second dialog from opening while one is up.
 */
package co.dravavik.causacion

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

/**
 * Diálogo de compra de paquetes de documentos.
 */
object BuyDocuments {

    /**
     * Set in show and cleared only by a pack item or the "later" button.
     */
    private var showing = false

    /**
     * Muestra el dialogo de compras si hay una respuesta del servidor
     * guardada en [Store.noDocuments] sin consumir.
     */
    fun showIfNeeded(activity: Activity) {
        if (showing) return
        val store = Store(activity)
        // The stored answer is cleared even when it fails to parse, so a malformed value is
        // dropped and not retried.
        val raw = store.noDocuments ?: return
        val answer = runCatching { JSONObject(raw) }.getOrNull()
        store.noDocuments = null
        if (answer != null) show(activity, answer, exhausted = true)
    }

    /** Compra desde el menu superior: consulta el servidor para tener los paquetes al dia. */
    fun openFromMenu(activity: Activity) {
        val store = Store(activity)
        // Toasts and the dialog must run on the main thread, so results from the worker thread are
        // posted through this handler.
        val handler = Handler(Looper.getMainLooper())
        Toast.makeText(activity, R.string.buy_docs_loading, Toast.LENGTH_SHORT).show()
        Thread {
            val result = runCatching {
                // runCatching turns both network and JSON errors into a failed result.
                JSONObject(store.api().get("app/causacion/documents/"))
            }
            handler.post {
                // An account flagged "unlimited" gets a toast instead of the dialog.
                result.onSuccess { answer ->
                    if (answer.optBoolean("unlimited")) {
                        Toast.makeText(activity, R.string.buy_docs_unlimited,
                            Toast.LENGTH_LONG).show()
                    } else if (!show(activity, answer, exhausted = false)) {
                        // This shows only when "packs" is missing or empty, because show returns
                        // true whenever packs exist, even if a dialog is already open.
                        Toast.makeText(activity, R.string.buy_docs_none,
                            Toast.LENGTH_LONG).show()
                    }
                }
                result.onFailure {
                    // A null exception message becomes an empty string in the text.
                    Toast.makeText(activity,
                        activity.getString(R.string.buy_docs_failed, it.message ?: ""),
                        Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Returns whether the answer has any packs, not whether a new dialog was opened.
     */
    private fun show(activity: Activity, answer: JSONObject, exhausted: Boolean): Boolean {
        val packs = answer.optJSONArray("packs")
        // Ruta de compra por defecto si el servidor no la envía.
        val buyPath = answer.optString("buy_path").ifEmpty {
            "/dravavik_gateway/checkout/"
        }
        // Uses the Colombian Spanish integer format, which groups thousands with dots, so 25000 is
        // shown as "25.000".
        val labels = NumberFormat.getIntegerInstance(Locale("es", "CO"))
        // A missing "packs" array yields zero items.
        val items = (0 until (packs?.length() ?: 0)).map { i ->
            val pack = packs!!.getJSONObject(i)
            val label = activity.getString(R.string.buy_docs_item,
                pack.optString("name"),
                labels.format(pack.optLong("price")),
                labels.format(pack.optLong("price_per_document")))
            // Every pack opens the same buyPath, and each item callback clears showing first.
            label to {
                showing = false
                ErpWebActivity.open(activity, buyPath)
            }
        }
        if (items.isEmpty() || showing) return items.isNotEmpty()
        showing = true
        // exhausted selects the out-of-documents text; otherwise the message shows the
        // documents_available balance.
        val message = if (exhausted) {
            activity.getString(R.string.buy_docs_message)
        } else {
            activity.getString(R.string.buy_docs_balance,
                answer.optInt("documents_available"))
        }
        // The dialog cannot be cancelled, so only a pack item or "later" can close it, and both
        // clear showing.
        BrandDialog.Builder(activity)
            .setTitle(if (exhausted) R.string.buy_docs_title else R.string.menu_buy_docs)
            .setMessage(message)
            .setItems(items)
            .setNegativeButton(R.string.buy_docs_later, onClick = { showing = false })
            .setCancelable(false)
            .show()
        return true
    }
}
