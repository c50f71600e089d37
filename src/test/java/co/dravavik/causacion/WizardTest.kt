/*
 * Walks WizardActivity step by step over a REVIEW job written straight into JobStore, pressing its
 * next and back buttons and answering its dialogs and step buttons. Every press waits until the
 * next button is enabled again or the wizard finishes, since steps load their options from the ERP
 * in the background. The tests then read the edit the wizard keeps on w.job, the purchases and
 * requests the ERP recorded, and the booked job once the pipeline is done with it.
 */
package co.dravavik.causacion

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** The review wizard walked with its own buttons against the ERP stand-in. */
class WizardTest : AppTest() {

    /** A receipt in REVIEW as the analysis leaves it: supplier 3, element 1 and the given edit. */
    private fun job(d: JSONObject, edit: JSONObject = JSONObject()
        .put("supplierId", 3).put("supplierLabel", "Papelería El Cid SAS")
        .put("target", JSONObject().put("kind", "element").put("key", "1").put("label", "Resma papel carta"))
        .put("paymentMethodId", 1).put("paymentMethodName", "Efectivo")): Job {
        val jobs = JobStore(app)
        val j = jobs.create(byteArrayOf(1, 2, 3), "image/jpeg")
        j.state = State.REVIEW
        j.analysis = JSONObject().put("draft", d).put("allow_without_product", true)
        // The given edit is extended with the draft's invoice number and date, overwriting any it
        // already had.
        j.edit = edit.put("number", d.getString("invoice_number")).put("date", d.getString("date"))
        jobs.save(j)
        return j
    }

    private fun wizard(j: Job): WizardActivity = Robolectric.buildActivity(WizardActivity::class.java,
        Intent(app, WizardActivity::class.java).putExtra(WizardActivity.EXTRA_JOB, j.id)).setup().get()

    private val WizardActivity.content: View get() = findViewById(R.id.wizardContent)
    private val WizardActivity.stepTitle: String get() = findViewById<TextView>(R.id.wizardTitle).text.toString()
    /**
     * Idle means the next button is usable again or the wizard has closed.
     */
    private fun WizardActivity.ready() = waitFor("wizard idle") { findViewById<Button>(R.id.wizardNext).isEnabled || isFinishing }

    private fun WizardActivity.next() {
        // Waiting both before and after the click keeps it from landing while a step is still
        // loading.
        ready(); findViewById<Button>(R.id.wizardNext).performClick(); ready()
    }

    /** Next until [step] shows (0: until the wizard closes). */
    private fun WizardActivity.nextUntil(step: Int = 0) {
        // Presses next at most 12 times; a wizard that never reaches [step] fails the test and
        // names its current title.
        repeat(12) { if (if (step == 0) isFinishing else stepTitle == getString(step)) return; next() }
        error("wizard stuck at $stepTitle")
    }

    /** The per-line buttons of an items step (after "Lo mismo para todas"). */
    private val WizardActivity.lineButtons get() = views(content).filterIsInstance<Button>().drop(1)

    /**
     * Matches any text view in the open dialog whose text starts with [text].
     */
    private fun dialogHas(text: String) = views(dialog().window!!.decorView).any { it is TextView && it.text.startsWith(text) }

    private fun done(j: Job): Job {
        waitFor("booked") { JobStore(app).get(j.id)!!.let { it.state == State.DONE && !it.attachPending } }
        return JobStore(app).get(j.id)!!
    }

    @Test fun duplicateAnsweredAsEditExistingUpdatesThatPurchase() {
        signIn()
        // A high-level duplicate pointing at purchase 1 opens the wizard on the duplicate step.
        val j = job(draft(number = "FE-1046").put("duplicates", JSONArray().put(JSONObject()
            .put("id", 1).put("level", "high").put("similarity", 85).put("reasons", JSONArray().put("same_number").put("same_third"))
            .put("supplier", "Papelería El Cid SAS").put("date", "2024-05-10").put("total", 238000))))
        val w = wizard(j)
        assertEquals(w.getString(R.string.step_duplicate), w.stepTitle)
        // No answer, no advance.
        w.next()
        assertEquals(w.getString(R.string.dup_choose), ShadowToast.getTextOfLatestToast())
        assertEquals(w.getString(R.string.step_duplicate), w.stepTitle)
        val option = views(w.content).first { it is Button && it.text.startsWith("Es la compra 1:") } as Button
        // The reason codes same_number and same_third are expected shown as words.
        assertTrue(option.text.contains("mismo número, mismo proveedor"))
        option.performClick(); w.ready()
        w.nextUntil()

        val booked = done(j)
        assertEquals(1L, booked.shoppingId)
        val all = erp.shoppings()
        assertEquals(1, all.size)
        assertEquals("FE-1046", all[0].getString("reference"))
        // Editing the existing purchase sends a single PUT and no POST, so the ERP still holds one
        // purchase, now with reference FE-1046, and the photo is attached to purchase 1.
        assertEquals(listOf("PUT"), erp.requests().filter { it.path.contains("billing_s/shopping") && it.method != "GET" }.map { it.method })
        assertEquals(1, erp.attachments(1).size)
    }

    @Test fun supplierCreatedUnderOtherCarriesDraftNameAndNitAndRenameReachesErp() {
        signIn()
        // An empty edit and a draft without supplier options leave the supplier step nothing to
        // offer.
        val j = job(draft(nit = "901.555.777-1", name = "Ferretería Nueva SAS"), JSONObject())
        val w = wizard(j)
        // Nothing to offer: "Otro" opens by itself.
        tapInDialog(w.getString(R.string.other_create))
        w.ready()
        // The new supplier takes the draft's name and the NIT's digits, so 901.555.777-1 is stored
        // as 9015557771.
        val created = erp.rows("base_model_s/user").single { it.optString("identification") == "9015557771" }
        assertEquals("Ferretería Nueva SAS", created.getString("full_name"))
        val id = created.getLong("id")
        assertEquals(id, w.job.edit.getLong("supplierId"))

        // Back on the step, the supplier created here can be renamed.
        w.next(); w.findViewById<Button>(R.id.wizardBack).performClick(); idle()
        assertEquals(w.getString(R.string.step_supplier), w.stepTitle)
        tap(w.content, w.getString(R.string.option_other))
        tapInDialog(w.getString(R.string.other_rename))
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("Ferretería Nueva del Norte SAS")
        tapInDialog(w.getString(R.string.accept))
        waitFor("renamed") { w.job.edit.optString("supplierLabel") == "Ferretería Nueva del Norte SAS" }
        w.ready()
        // The rename is a PATCH on the company with the supplier's id, and the same user row
        // changes name with no second row for that NIT.
        assertTrue(erp.requests().any { it.method == "PATCH" && it.path.endsWith("base_model_s/company/$id/") })
        val renamed = erp.rows("base_model_s/user").filter { it.optString("identification") == "9015557771" }
        assertEquals(listOf("Ferretería Nueva del Norte SAS"), renamed.map { it.getString("full_name") })
        assertEquals(id, w.job.edit.getLong("supplierId"))
    }

    @Test fun perLineChoicesAndRetentionsAreSavedAndBookedWhenFinished() {
        signIn()
        // IVA 0 and a total of 175.000 across two lines, 1 × 100.000 and 3 × 25.000, with Sabana
        // offered as an alternative supplier.
        val d = draft().put("iva", 0).put("total", 175000).put("lines", JSONArray()
            .put(JSONObject().put("description", "Resma papel carta").put("quantity", 1).put("unit_value", 100000).put("line_total", 100000))
            .put(JSONObject().put("description", "Café molido 500 g").put("quantity", 3).put("unit_value", 25000).put("line_total", 75000)))
            .put("supplier_options", JSONArray().put(JSONObject().put("id", 4).put("full_name", "Distribuidora La Sabana Ltda")))
        val j = job(d)
        // A default account, 519530, which applies to every line that has no account of its own.
        j.edit.put("account", JSONObject().put("kind", "account").put("key", "519530").put("label", "519530 · Útiles"))
        JobStore(app).save(j)
        val w = wizard(j)

        // Another supplier tapped, then the current one again: the current one is kept.
        tap(w.content, "Distribuidora La Sabana Ltda"); w.ready()
        // Tapping the current supplier after another one ends on supplier 3, as the booked user
        // confirms.
        tap(w.content, "Papelería El Cid SAS"); w.ready()

        // "Sin cuenta" on line 1 beats the default account.
        w.nextUntil(R.string.step_account)
        w.lineButtons[0].performClick(); idle()
        tapInDialog(w.getString(R.string.account_none))
        assertEquals(listOf(w.getString(R.string.account_none), "519530 · Útiles"),
            w.lineButtons.map { it.text.toString() })
        w.next()

        // A tax picked for line 2 stays on line 2.
        assertEquals(w.getString(R.string.step_taxes), w.stepTitle)
        // The pick is made only once taxesSuggested is set, so the suggestion has already been
        // applied.
        waitFor("tax suggestion") { w.job.edit.optBoolean("taxesSuggested") }
        w.lineButtons[1].performClick(); idle()
        waitFor("taxes listed") { dialogHas("IVA 5%") }
        tapInDialog("IVA 5%")
        val lines = DraftMath.editedLines(w.job.edit)!!
        // Sin cuenta is kept as an account with an empty key, not as a missing account.
        assertEquals("", lines[0].account!!.key)
        assertEquals(listOf(emptyList(), listOf(2L)), lines.map { l -> l.taxes.map { it.id } })
        // Unit values stay as read; picking the tax does not change them in the edit.
        assertEquals(listOf(100000.0, 25000.0), lines.map { it.unitValue })

        w.nextUntil(R.string.step_retention)
        waitFor("retentions listed") { views(w.content).any { it is Button && it.text.startsWith("Retefuente honorarios") } }
        tap(w.content, "Retefuente honorarios")
        // Tapping the retention stores its id, 3, in the edit and marks its button with ✔.
        assertEquals(listOf(3L), RetentionRef.list(w.job.edit.optJSONArray("retentions")).map { it.id })
        assertTrue(views(w.content).any { it is Button && it.text.startsWith("✔ Retefuente honorarios") })

        // The same for the payment method.
        w.nextUntil(R.string.step_payment)
        waitFor("methods listed") { views(w.content).any { it is Button && it.text == "Transferencia bancaria" } }
        tap(w.content, "Transferencia bancaria"); w.ready()
        // Ending on Efectivo keeps method 1 for the booking.
        tap(w.content, "Efectivo"); w.ready()

        w.nextUntil()
        // Finishing shows wizard_saved, and the pipeline books the receipt afterward.
        assertEquals(w.getString(R.string.wizard_saved), ShadowToast.getTextOfLatestToast())
        val booked = done(j)
        val sent = erp.shoppings().single { it.getLong("id") == booked.shoppingId }
        // The purchase already in the ERP plus this one.
        assertEquals(2, erp.shoppings().size)
        assertEquals(3L, sent.getLong("user"))
        val pay = sent.getJSONArray("payments").getJSONObject(0)
        assertEquals(1L, pay.getLong("payment_method"))
        // The payment is what the rows add up to: 100000 + 3 × 23809.52 + 5% IVA = 174999.99, less 11% of 171428.56.
        assertEquals(156142.85, pay.getDouble("value"), 0.001)
        assertEquals(listOf(3L), sent.getJSONArray("retentions").let { a -> (0 until a.length()).map { a.getLong(it) } })
        val rows = sent.getJSONArray("details")
        assertTrue(rows.getJSONObject(0).isNull("chart_account"))
        assertEquals(0, rows.getJSONObject(0).getJSONArray("taxes").length())
        assertEquals("519530", rows.getJSONObject(1).getString("chart_account"))
        assertEquals(2L, rows.getJSONObject(1).getJSONArray("taxes").getLong(0))
    }

    @Test fun finishWithoutPaymentMethodReopensPaymentStep() {
        val store = signIn()
        // The company has no active payment method, so the step has nothing to apply.
        for (id in 1..3) store.api().send("PATCH", "base_model_s/paymentmethod/$id/", JSONObject().put("active", false))
        val j = job(draft())
        j.edit.remove("paymentMethodId"); j.edit.remove("paymentMethodName")
        JobStore(app).save(j)
        val w = wizard(j)
        w.nextUntil(R.string.step_payment)
        // Next on the last step tries to finish; with no method it stays on the step, shows
        // wizard_missing and leaves the job in REVIEW.
        w.next()
        assertFalse(w.isFinishing)
        assertEquals(w.getString(R.string.step_payment), w.stepTitle)
        assertEquals(w.getString(R.string.wizard_missing), ShadowToast.getTextOfLatestToast())
        assertEquals(State.REVIEW, JobStore(app).get(j.id)!!.state)
        // No request of any kind reaches the shopping endpoints.
        assertTrue(erp.requests().none { it.path.contains("billing_s/shopping") })
    }
}
