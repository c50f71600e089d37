package co.dravavik.causacion

import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.ErpStandIn
import standin.KeyStoreStandIn

/**
 * Shared plumbing: the ERP and keystore stand-ins, a session signed in through the app's own
 * client and store, and waiting for the app's worker threads (they post back to the main looper).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var erp: ErpStandIn

    @Before fun startErp() {
        KeyStoreStandIn.install()
        erp = ErpStandIn.start()
        Store(app).erpUrl = erp.url
    }

    @After fun stopErp() {
        erp.stop()
    }

    /** The session LoginActivity leaves behind: the login linked and the context loaded. */
    protected fun signIn(email: String = "auxiliar@dravavik.co", password: String = "Auxiliar2024"): Store {
        val store = Store(app)
        store.link((ErpClient.login(store.erpUrl, email, password, "test") as LoginResult.Ok).login)
        Pipeline.loadContext(store)
        Unlock.done = true
        return store
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds. */
    protected fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    protected fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    protected fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the view whose text is [text] (or starts with it) in [root]. */
    protected fun tap(root: View, text: String) {
        val view = views(root).firstOrNull { it is TextView && it.text.toString() == text }
            ?: views(root).first { it is TextView && it.text.toString().startsWith(text) }
        view.performClick()
        idle()
    }

    protected fun tapInDialog(text: String) = tap(dialog().window!!.decorView, text)

    /** A receipt as the reader returns it: one line that the printed total and IVA account for. */
    protected fun draft(
        number: String = "FE-2001",
        nit: String = "900.123.456-7",
        name: String = "Papelería El Cid SAS",
        unit: Double = 100000.0,
        iva: Double = 19000.0,
    ) = JSONObject()
        .put("is_document", true)
        .put("invoice_number", number)
        .put("date", "2024-06-03")
        .put("supplier", JSONObject().put("name", name).put("nit", nit))
        .put("suggested_target", JSONObject().put("kind", "element").put("key", "1").put("label", "Resma papel carta"))
        .put("warnings", JSONArray())
        .put("lines", JSONArray().put(JSONObject().put("description", "Resma papel carta")
            .put("quantity", 1).put("unit_value", unit).put("line_total", unit).put("iva_rate", 19)))
        .put("iva", iva)
        .put("total", unit + iva)
}
