/*
 * Opens the queue, summary and review screens with Robolectric over jobs written straight into
 * JobStore, skipping analysis, then works them through clicks, dialog taps and typed text. Each
 * job built by the helper carries an analysis holding the given draft with allow_without_product,
 * and an edit that decides what is still missing. Lookups and bookings run in the background, so
 * the tests poll with waitFor for list counts, dialog rows and job states before comparing screen
 * text, started intents and the purchases the ERP stored.
 */
package co.dravavik.causacion

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import co.dravavik.causacion.QueueActivity.Companion.money
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Queue, summary and review screens, driven through their own views against the ERP stand-in. */
class ScreensTest : AppTest() {
    private val jobs get() = JobStore(app)
    /**
     * An edit with everything booking needs, namely supplier 3, element 1 as target and payment
     * method 1; only the number varies.
     */
    private fun complete(number: String) = JSONObject().put("number", number).put("date", "2024-06-03")
        .put("supplierId", 3).put("supplierLabel", "Papelería El Cid SAS")
        .put("target", JSONObject().put("kind", "element").put("key", "1").put("label", "Resma papel carta"))
        .put("paymentMethodId", 1).put("paymentMethodName", "Efectivo")

    /** A receipt as the pipeline leaves it once [d] was read. */
    private fun job(state: State, edit: JSONObject, d: JSONObject = draft(), shoppingId: Long = 0): Job =
        jobs.create(byteArrayOf(1, 2, 3), "image/jpeg").also {
            // State, edit and shopping id are set after create and saved again, so the job is
            // stored as if the pipeline had left it there.
            it.state = state; it.edit = edit; it.shoppingId = shoppingId
            it.analysis = JSONObject().put("draft", d).put("allow_without_product", true)
            jobs.save(it)
        }

    /**
     * Waits until every listed id is DONE with its photo attached.
     */
    private fun waitDone(vararg ids: String) = waitFor("booking") {
        ids.all { id -> jobs.get(id)!!.let { it.state == State.DONE && !it.attachPending } }
    }

    /** The minute between checks of booked purchases has gone by. */
    private fun minuteLater() =
        Pipeline::class.java.getDeclaredField("lastVerification").apply { isAccessible = true }.setLong(null, 0L)

    private fun dialogViews() = views(dialog().window!!.decorView)
    /**
     * Dialog rows arrive from ERP searches in the background, so this polls for a button whose
     * text starts with [text].
     */
    private fun waitRow(text: String) = waitFor(text) {
        dialogViews().any { it is Button && it.text.toString().startsWith(text) }
    }
    /**
     * Types into the open dialog's first EditText, or into the first whose hint equals [hint].
     */
    private fun type(text: String, hint: String? = null) =
        dialogViews().filterIsInstance<EditText>().first { hint == null || it.hint == hint }.setText(text)

    @Test fun queueFiltersBulkPostAndPurchaseDeletedInErp() {
        signIn()
        // shoppingId 1 is the purchase the ERP already holds as FE-1045, so the one booked job
        // refers to a real row.
        val booked = job(State.DONE, complete("FE-1045"), draft("FE-1045"), shoppingId = 1)
        val a = job(State.REVIEW, complete("FE-2001"), draft("FE-2001"))
        val b = job(State.REVIEW, complete("FE-2002"), draft("FE-2002", unit = 50000.0, iva = 9500.0))
        // No supplier in the edit: bulk posting must skip this one.
        val noSupplier = job(State.REVIEW, JSONObject().put("number", "FE-2003"), draft("FE-2003"))
        // Clears the throttle, so the queue checks booked purchases against the ERP when it opens.
        minuteLater()
        val ctl = Robolectric.buildActivity(QueueActivity::class.java).setup()
        val q = ctl.get()
        val list = q.findViewById<ListView>(R.id.list)
        fun button(id: Int) = q.findViewById<Button>(id)
        fun texts() = listOf(R.id.filterAll, R.id.filterDone, R.id.filterPending).map { button(it).text.toString() }
        // Jobs load in the background; the filter counts are read only after all four rows are in.
        waitFor("queue") { list.adapter.count == 4 }
        // The one DONE job counts as Causadas and the three in REVIEW as Pendientes.
        assertEquals(listOf("Todas (4)", "Causadas (1)", "Pendientes (3)"), texts())
        button(R.id.filterDone).performClick()
        assertEquals(listOf(booked.id), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Job).id })
        button(R.id.filterPending).performClick()
        assertEquals(setOf(a.id, b.id, noSupplier.id), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Job).id }.toSet())
        button(R.id.filterAll).performClick()
        assertEquals(4, list.adapter.count)

        // Tick every pending receipt, then post them in bulk: the one without supplier is skipped.
        button(R.id.filterPending).performClick()
        // selectAll ticks only the rows the Pendientes filter shows, so the bulk button counts 3.
        q.findViewById<CheckBox>(R.id.selectAll).performClick()
        assertEquals("Acciones (3)", button(R.id.bulk).text.toString())
        button(R.id.bulk).performClick(); idle()
        tapInDialog("Causar")
        // Of the three ticked, two are posted; the one without a supplier is skipped and stays in
        // REVIEW.
        waitFor("bulk result") { ShadowToast.getTextOfLatestToast() == "2 hechas, 1 omitidas (falta el proveedor)" }
        waitDone(a.id, b.id)
        assertEquals(State.REVIEW, jobs.get(noSupplier.id)!!.state)
        assertEquals(listOf("FE-1045", "FE-2001", "FE-2002"), erp.shoppings().map { it.getString("reference") }.sorted())
        // After booking, 1 + 2 = 3 jobs are Causadas and only the supplier-less receipt is
        // pending.
        waitFor("booked counts") { texts() == listOf("Todas (4)", "Causadas (3)", "Pendientes (1)") }

        // Purchase 1 is deleted in the ERP; back on the screen later, only that receipt is marked.
        erp.deleteShopping(1)
        minuteLater()
        // Pausing and resuming makes the screen check booked purchases again; the deleted one
        // moves from Causadas to Pendientes, so 3 − 1 = 2 and 1 + 1 = 2.
        ctl.pause().resume()
        waitFor("deleted mark") { texts() == listOf("Todas (4)", "Causadas (2)", "Pendientes (2)") }
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Job).id == booked.id }
            .let { list.adapter.getView(it, null, list) }
        assertEquals("Borrada", row.findViewById<TextView>(R.id.jobBadge).text.toString())
        assertEquals("Borrada en el ERP", row.findViewById<TextView>(R.id.jobStatus).text.toString())
        assertTrue(jobs.get(booked.id)!!.deletedInErp)

        // "Ver original": the gallery copy in the phone's viewer; without a copy, the review screen.
        noSupplier.savedUri = "content://media/external/images/media/7"; jobs.save(noSupplier)
        // An empty savedUri means there is no gallery copy, so Ver original falls back to
        // ReviewActivity.
        val failed = job(State.ERROR, JSONObject()).also { it.savedUri = ""; jobs.save(it) }
        ctl.pause().resume()
        fun viewOriginal(j: Job): Intent {
            waitFor("row") { (0 until list.adapter.count).any { (list.adapter.getItem(it) as Job).id == j.id } }
            val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Job).id == j.id }
            // Rows are built through the adapter, and the intent the click starts is read from the
            // activity's shadow.
            list.adapter.getView(at, null, list).findViewById<View>(R.id.jobView).performClick()
            return shadowOf(q).nextStartedActivity
        }
        val copy = viewOriginal(noSupplier)
        assertEquals(Intent.ACTION_VIEW to noSupplier.savedUri, copy.action to copy.dataString)
        val review = viewOriginal(failed)
        assertEquals(ReviewActivity::class.java.name to failed.id, review.component?.className to review.getStringExtra("job"))
        val r = Robolectric.buildActivity(ReviewActivity::class.java, review).setup()
        // The review screen of a failed receipt offers retry.
        assertEquals(View.VISIBLE, r.get().findViewById<View>(R.id.retry).visibility)
        r.pause()
        ctl.pause()
    }

    /**
     * NATIVE graphics mode makes Bitmap real, so the JPEG written here decodes back with its
     * 64-pixel width.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun summaryTotalsTaxedLinesDiscountAndRetentionsAndShowsThePhoto() {
        signIn()
        // Unit values here include tax: 2 × 119.000 with IVA 19% and 1 × 52.500 with IVA 5%.
        val lines = listOf(
            Line("Resma papel carta", 2.0, 119000.0, taxes = listOf(TaxRef(1, "IVA 19%", 19.0))),
            Line("Café molido 500 g", 1.0, 52500.0, taxes = listOf(TaxRef(2, "IVA 5%", 5.0))),
        )
        // The first retention stays under its minimum base (1.000.000): it withholds nothing.
        val retentions = listOf(RetentionRef(1, "Retefuente compras 2.5%", 2.5, 1000000.0),
            RetentionRef(2, "Retefuente servicios 4%", 4.0, 200000.0))
        val j = job(State.DONE, complete("FE-3001").put("lines", DraftMath.toJson(lines)).put("discount", 20000.0)
            .put("retentions", RetentionRef.toJson(retentions)), shoppingId = 1)
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        jobs.photo(j.id).outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val ctl = Robolectric.buildActivity(SummaryActivity::class.java,
            Intent(app, SummaryActivity::class.java).putExtra("job", j.id)).setup()
        val s = ctl.get()
        val table = s.findViewById<LinearLayout>(R.id.summaryTable)
        // Each LinearLayout in the table becomes the list of its cells' texts, and a cell that is
        // not a TextView reads as "null"; item rows hold more than two cells and totals rows
        // exactly two.
        val rows = (0 until table.childCount).map { table.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .map { r -> (0 until r.childCount).map { (r.getChildAt(it) as? TextView)?.text.toString() } }
        // Unit price shown before tax (119.000 with IVA 19% is 100.000), the line total with it.
        assertEquals(listOf("2", money(100000.0), "IVA 19% 19%", money(238000.0)), rows[1].drop(1))
        // Subtotal 2 × 100.000 + 52.500 / 1.05 = 250.000; taxes 38.000 + 2.500 = 40.500; total
        // 250.000 − 20.000 + 40.500 = 270.500. The 9.200 retained is 4% of 230.000, the subtotal
        // less the discount, and 270.500 − 9.200 = 261.300.
        assertEquals(listOf(
            listOf("Subtotal", money(250000.0)),
            listOf("Descuento", "−" + money(20000.0)),
            listOf("Impuestos", money(40500.0)),
            listOf("Total", money(270500.0)),
            listOf("Retenciones (Retefuente compras 2.5%, Retefuente servicios 4%)", "−" + money(9200.0)),
            listOf("Neto a pagar", money(261300.0)),
        ), rows.filter { it.size == 2 })
        assertEquals("Causada", s.findViewById<TextView>(R.id.summaryBadge).text.toString())
        // The badge reads Causada for a DONE job, and the headline total is the figure before
        // retentions, 270.500.
        assertEquals(money(270500.0), s.findViewById<TextView>(R.id.summaryTotal).text.toString())
        val shown = s.findViewById<ImageView>(R.id.summaryPhoto)
        // The photo loads in the background, so the test waits until a drawable is set.
        waitFor("photo") { shown.drawable != null }
        assertEquals(64 to View.VISIBLE, (shown.drawable as BitmapDrawable).bitmap.width to shown.visibility)
        ctl.pause()
    }

    @Test fun reviewPicksCreatesEditsAndPosts() {
        signIn()
        // Only number and date are in the edit: supplier, target and payment method are all
        // missing at the start.
        val j = job(State.REVIEW, JSONObject().put("number", "FE-2001").put("date", "2024-06-03"))
        val r = Robolectric.buildActivity(ReviewActivity::class.java,
            Intent(app, ReviewActivity::class.java).putExtra("job", j.id)).setup().get()
        fun text(id: Int) = r.findViewById<TextView>(id).text.toString()

        // Supplier found by searching.
        r.findViewById<Button>(R.id.supplier).performClick(); idle()
        type("Sabana")
        waitRow("Distribuidora La Sabana Ltda")
        tapInDialog("Distribuidora La Sabana Ltda")
        // The search hit is supplier 4, and its name becomes the button text.
        assertEquals(4L, r.job.edit.getLong("supplierId"))
        assertEquals("Distribuidora La Sabana Ltda", text(R.id.supplier))

        // A new product created from the target picker.
        r.findViewById<Button>(R.id.target).performClick(); idle()
        type("Bolsas")
        waitRow("+ Crear producto")
        tapInDialog("+ Crear producto")
        // The create dialog opens prefilled with the search text.
        assertEquals("Bolsas", dialogViews().filterIsInstance<EditText>().single().text.toString())
        type("Bolsas de papel kraft")
        tapInDialog("Crear")
        waitFor("created product") { text(R.id.target) == "Bolsas de papel kraft" }
        val element = erp.rows("base_model_s/element").single { it.getString("name") == "Bolsas de papel kraft" }
        // The new product is created under company 1, and its id becomes the edit's target key.
        assertEquals(1L, element.getLong("company_id"))
        assertEquals(element.getLong("id").toString(), r.job.edit.getJSONObject("target").getString("key"))

        // Edited unit value changes the total.
        assertEquals("Total: " + money(119000.0), text(R.id.total))
        // The draft's single line totals 119.000; setting its unit value to 150.000 moves the
        // total to 150.000.
        r.findViewById<Button>(R.id.editLines).performClick(); idle()
        type("150000", hint = "Valor unitario")
        tapInDialog("Aceptar")
        assertEquals("Total: " + money(150000.0), text(R.id.total))

        // Posting without a payment method names it; with one, the receipt goes to the pipeline.
        r.findViewById<Button>(R.id.post).performClick()
        // Post names the first missing field and keeps the screen open.
        assertEquals("Falta: Método de pago", ShadowToast.getTextOfLatestToast())
        assertTrue(!r.isFinishing)
        r.findViewById<Button>(R.id.method).performClick(); idle()
        waitRow("Efectivo")
        tapInDialog("Efectivo")
        r.findViewById<Button>(R.id.post).performClick()
        assertTrue(r.isFinishing)
        assertEquals("Se causará en un momento", ShadowToast.getTextOfLatestToast())
        // The pipeline may already have moved the job on, so any of three states is accepted.
        assertTrue(jobs.get(j.id)!!.state in setOf(State.READY_TO_POST, State.POSTING, State.DONE))
        waitDone(j.id)
        val shopping = erp.shoppings().single { it.getString("reference") == "FE-2001" }
        val detail = shopping.getJSONArray("details").getJSONObject(0)
        assertEquals(4L, shopping.getLong("user"))
        assertEquals(element.getLong("id"), detail.getLong("element"))
        // The edited unit value, not the one read from the photo, reaches the purchase line.
        assertEquals(150000.0, detail.getDouble("unit_value"), 0.001)
        assertEquals(1L, shopping.getJSONArray("payments").getJSONObject(0).getLong("payment_method"))
    }
}
