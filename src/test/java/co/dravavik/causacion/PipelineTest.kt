/*
 * Drives receipts end to end: each test signs in, queues a photo with receipt(), lets
 * Pipeline.kick process it against the ERP server in erp, then polls the stored Job until it
 * reaches the expected state. Jobs are re-read through job() from a fresh JobStore, so assertions
 * see what the pipeline persisted, not the Job object the test still holds. Outcomes are checked
 * on three sides: the job's state and message, the rows and requests the ERP recorded, and the
 * notifications posted through the shadowed NotificationManager.
 */
package co.dravavik.causacion

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.ErpStandIn

/** Receipts driven through the real Pipeline against the ERP stand-in, as CaptureActivity.enqueue queues them. */
class PipelineTest : AppTest() {
    private val photo = "foto del recibo".toByteArray()
    /**
     * A getter, so every use builds a new JobStore over app and nothing is cached between reads.
     */
    private val jobs get() = JobStore(app)
    private fun job(j: Job) = jobs.get(j.id)!!

    /** A photo saved and the pipeline kicked, the reader answering with [drafts]. */
    private fun receipt(vararg drafts: JSONObject): Job {
        // Drafts are queued before the job exists and before the pipeline is kicked, so the
        // reader's answers are waiting when analysis asks for them.
        drafts.forEach { erp.queueDraft(it) }
        return jobs.create(photo, "image/jpeg").also { Pipeline.kick(app) }
    }

    /**
     * Polls until [done] holds for the stored copy of [j], then returns that fresh copy; [what]
     * names the wait.
     */
    private fun until(j: Job, what: String, done: (Job) -> Boolean): Job {
        waitFor(what) { done(job(j)) }
        return job(j)
    }

    /**
     * A job can be DONE while its photo is still pending, so a receipt counts as finished only
     * when both conditions hold.
     */
    private fun booked(j: Job) = until(j, "booked and attached") { it.state == State.DONE && !it.attachPending }

    /** Supplier 4 of the seed: no purchase of its own, so nothing looks like a duplicate. */
    private fun sabana() = draft(nit = "860.512.340-1", name = "Distribuidora La Sabana Ltda")

    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun opens(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    /**
     * Starts a server only to stop it at once and keep its URL, giving an address where
     * connections are refused.
     */
    private fun closedUrl() = ErpStandIn.start().run { stop(); url }

    @Test fun matchedReceiptBooksItselfWithPhotoAndNotice() {
        signIn()
        val j = booked(receipt(sabana()))
        val s = erp.shoppings().single { it.getLong("id") == j.shoppingId }
        // The purchase is expected to carry supplier 4 as user, the draft's number as reference,
        // its date, and branch 1.
        assertEquals(listOf("4", "FE-2001", "2024-06-03", "1"),
            listOf("user", "reference", "date", "branch").map { s.get(it).toString() })
        val row = s.getJSONArray("details").let { assertEquals(1, it.length()); it.getJSONObject(0) }
        // 100.000 + IVA 19.000 folded into the line: the purchase carries the printed total.
        assertEquals(listOf<Any>("Resma papel carta", 1.0, 119000.0, 1L, JSONObject.NULL),
            listOf(row.getString("description"), row.getDouble("quantity"), row.getDouble("unit_value"),
                row.getLong("element"), row.get("chart_account")))
        val pay = s.getJSONArray("payments").let { assertEquals(1, it.length()); it.getJSONObject(0) }
        assertEquals(119000.0, pay.getDouble("value"), 0.001)
        assertEquals(1L, pay.getLong("payment_method"))   // "Efectivo"
        val att = erp.attachments(j.shoppingId).single()
        assertArrayEquals(photo, att.bytes)
        assertEquals("Causación · FE-2001", att.comment)

        // The booked notice is expected under the job id's hash plus one and the review notice
        // under the plain hash, so one receipt's two notices have distinct ids.
        val n = notification(j.id.hashCode() + 1)!!
        assertEquals(app.getString(R.string.notif_booked_title), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(SummaryActivity::class.java.name, opens(n).component!!.className)
        assertEquals(j.id, opens(n).getStringExtra("job"))
    }

    @Test fun blockingWarningWithUnknownNitCreatesSupplierAndAsksForReview() {
        signIn()
        val d = draft(number = "FE-3001", nit = "901.555.222-1", name = "Ferretería Nueva SAS")
            .put("warnings", JSONArray().put("lines_do_not_match_total"))
        val j = receipt(d)
        waitFor("review notice") { notification(j.id.hashCode()) != null }
        val review = job(j)
        assertEquals(State.REVIEW, review.state)
        // The NIT 901.555.222-1 is expected stored as its digits only, 9015552221, on a new
        // supplier row whose id the review edit already holds.
        val created = erp.rows("base_model_s/user").single { it.optString("identification") == "9015552221" }
        assertEquals("Ferretería Nueva SAS", created.getString("full_name"))
        assertEquals(created.getLong("id"), review.edit.getLong("supplierId"))
        // The blocking warning stops the posting even though the supplier was created.
        assertTrue(erp.shoppings().none { it.optString("reference") == "FE-3001" })
        val n = notification(j.id.hashCode())!!
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Ferretería Nueva SAS"))
        assertEquals(ReviewActivity::class.java.name, opens(n).component!!.className)
        assertEquals(j.id, opens(n).getStringExtra("job"))
    }

    @Test fun outOfDocumentsFailsAndCaptureOffersThePacks() {
        signIn()
        erp.setDocuments(1, 0)
        val j = until(receipt(draft()), "no documents") { it.state == State.ERROR }
        assertEquals(app.getString(R.string.err_no_documents), j.message)
        // The failure is also kept in Store.noDocuments, which the capture screen reads when it
        // opens.
        assertTrue(Store(app).noDocuments!!.contains("no_documents"))

        val capture = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        val texts = views(dialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        // Each pack shows its price per document: 45.000 / 50 = 900, 150.000 / 200 = 750, 600.000
        // / 1000 = 600.
        assertTrue(texts.toString(), texts.containsAll(listOf(app.getString(R.string.buy_docs_title),
            "Paquete 50 · \$45.000 (\$900 por documento)", "Paquete 200 · \$150.000 (\$750 por documento)",
            "Paquete 1000 · \$600.000 (\$600 por documento)")))
        // Showing the dialog clears the flag, so the packs are offered once per failure.
        assertNull(Store(app).noDocuments)
        tapInDialog(app.getString(R.string.buy_docs_later))
        capture.pause().stop().destroy()
    }

    @Test fun unconfirmedPurchaseAlreadyInErpIsAdoptedNotBookedTwice() {
        // With autoPost off, the matched receipt stops at REVIEW instead of booking, which leaves
        // room to plant the purchase by hand.
        signIn().autoPost = false
        val j = receipt(sabana())
        waitFor("review notice") { notification(j.id.hashCode()) != null }
        // The answer to the POST was lost: the ERP booked it all the same.
        val held = erp.addShopping(JSONObject().put("user", 4).put("reference", "FE-2001").put("date", "2024-06-03"))
        // The job is put in the state a lost POST answer leaves: ERROR, with the unconfirmed flag
        // in its edit.
        jobs.save(job(j).apply {
            state = State.ERROR; message = app.getString(R.string.err_unconfirmed); edit.put("unconfirmed", true)
        })
        val count = erp.shoppings().size
        // resync must take the planted purchase, which has the receipt's supplier, reference and
        // date, as the job's own: its id is adopted, the ERP count stays the same and the photo
        // lands on that purchase.
        Pipeline.resync(app)
        val done = booked(j)
        assertEquals(held.getLong("id"), done.shoppingId)
        assertEquals(count, erp.shoppings().size)
        assertFalse(done.edit.optBoolean("unconfirmed"))
        assertArrayEquals(photo, erp.attachments(held.getLong("id")).single().bytes)
    }

    @Test fun wizardEditOfBookedPurchaseUpdatesItInPlace() {
        signIn()
        val j = booked(receipt(sabana()))
        val count = erp.shoppings().size
        // As WizardActivity.finishWizard leaves a job that already has its purchase.
        jobs.save(j.apply { edit.put("number", "FE-2002").put("update", true); state = State.READY_TO_POST })
        Pipeline.kick(app)
        until(j, "updated") { it.state == State.DONE && !it.edit.optBoolean("update") }
        assertEquals(count, erp.shoppings().size)
        assertEquals("FE-2002", erp.shoppings().single { it.getLong("id") == j.shoppingId }.getString("reference"))
        assertTrue(erp.requests().any { it.method == "PUT" && it.path.endsWith("billing_s/shopping/${j.shoppingId}/") })
    }

    @Test fun notADocumentIsReportedAndTheReportReachesErpOnNextPass() {
        signIn()
        // Nothing queued: the reader finds no document in the photo.
        val j = until(receipt(), "not a document") { it.state == State.ERROR && ErrorReporter.pending(app) == 1 }
        assertEquals(app.getString(R.string.err_not_document), j.message)
        Pipeline.kick(app)
        waitFor("report sent") { ErrorReporter.pending(app) == 0 }
        val sent = erp.errors().single()
        assertEquals(listOf(j.message, j.id), listOf(sent.getString("message"), sent.getString("job")))

        // With the ERP unreachable, flush keeps the report queued rather than dropping it.
        Store(app).erpUrl = closedUrl()
        ErrorReporter.report(app, "warning", "prueba", "sin red")
        ErrorReporter.flush(app)
        assertEquals(1, ErrorReporter.pending(app))
    }

    @Test fun noConnectionDuringAnalysisQueuesTheReceiptAgain() {
        signIn()
        Store(app).erpUrl = closedUrl()
        // Counts every call the pipeline makes to its listeners.
        var passes = 0
        val count: () -> Unit = { passes++ }
        Pipeline.listen(count)
        val j = receipt()
        waitFor("analysis pass") { passes >= 2 }   // ANALYZING, then the pass's end
        Pipeline.unlisten(count)
        // A refused connection puts the receipt back in QUEUED and files no error report.
        assertEquals(State.QUEUED, job(j).state)
        assertEquals(0, ErrorReporter.pending(app))
    }

    @Test fun analysisAnsweredWithAPageInsteadOfAReadingFailsTheReceipt() {
        signIn()
        // A network login page answers in the ERP's place.
        val portal = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        portal.createContext("/") { ex ->
            val page = "<html>Inicie sesión en la red</html>".toByteArray()
            ex.sendResponseHeaders(200, page.size.toLong()); ex.responseBody.use { it.write(page) }
        }
        portal.start()
        Store(app).erpUrl = "http://127.0.0.1:${portal.address.port}"
        val j = until(receipt(), "failed") { it.state == State.ERROR }
        portal.stop(0)
        // A 200 answer whose body is not a reading fails the receipt with this message.
        assertEquals("Sin lectura", j.message)
    }

    @Test fun refusedTokenMarksTheSessionExpired() {
        signIn()
        // The ERP no longer knows the session's token.
        erp.stop(); erp = ErpStandIn.start(); Store(app).erpUrl = erp.url
        val j = receipt(draft())
        // The refusal sets Store.sessionExpired and fails the job with err_session, without filing
        // an error report.
        waitFor("session expired") { Store(app).sessionExpired }
        assertEquals(State.ERROR, job(j).state)
        assertEquals(app.getString(R.string.err_session), job(j).message)
        assertEquals(0, ErrorReporter.pending(app))
    }
}
