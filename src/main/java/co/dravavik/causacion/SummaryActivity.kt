/*
 * Shows one job's booking result, read from JobStore: a status badge, the total, the supplier, a
 * short summary, an invoice-style table with totals, a status note and a preview of the source
 * image. onCreate reads the job id from the intent and wires the buttons. onResume registers a
 * refresh callback with Pipeline and redraws, and onPause removes the callback, so updates only
 * redraw the screen while it is visible. Every redraw reloads the job and closes the screen if the
 * job no longer exists. The photo is decoded on a background thread and handed back to the main
 * thread.
 */
package co.dravavik.causacion

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Muestra la causación de un trabajo, en cualquier estado, y ofrece Editar, Ver original
 * y ERP.
 */
class SummaryActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any handler or redraw can read it; when the extra is missing,
     * onCreate finishes before assigning it.
     */
    private lateinit var jobId: String

    /**
     * Kept in a val so the same instance goes to both listen and unlisten; show touches views, so
     * it is posted to the main thread.
     */
    private val refresh: () -> Unit = { runOnUiThread { show() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)

        findViewById<TextView>(R.id.headerTitle).text = getString(R.string.summary_title)
        findViewById<View>(R.id.headerBack).setOnClickListener { finish() }
        findViewById<View>(R.id.headerMenu).setOnClickListener { AppMenu.show(this, it) }

        // A missing job id closes the screen and returns early; an activity finished inside
        // onCreate skips onResume, so show never runs with jobId unset.
        jobId = intent.getStringExtra(EXTRA_JOB) ?: run { finish(); return }

        // Editar reentra al asistente.
        findViewById<View>(R.id.summaryEdit).setOnClickListener {
            // Passes the same id, so the wizard edits this job; onResume redraws the changes on
            // return.
            startActivity(Intent(this, WizardActivity::class.java).putExtra(EXTRA_JOB, jobId))
        }
        findViewById<View>(R.id.summaryView).setOnClickListener { viewPhoto() }
        findViewById<View>(R.id.summaryErp).setOnClickListener { erp() }

        // The photo is loaded once per creation, not on every resume.
        showPhoto()
    }

    override fun onResume() {
        super.onResume()
        Pipeline.listen(refresh)
        // Redrawing on every resume picks up changes made while another screen was in front.
        show()
    }

    override fun onPause() {
        super.onPause()
        Pipeline.unlisten(refresh)
    }

    /**
     * Builds a fresh JobStore on each call and yields null when the job is gone; every caller
     * bails out on null.
     */
    private fun job() = JobStore(this).get(jobId)

    private fun show() {
        // A job removed while the screen is open, even during a Pipeline refresh, closes the
        // screen.
        val job = job() ?: run { finish(); return }
        val done = job.state == State.DONE

        val badge = findViewById<TextView>(R.id.summaryBadge)
        // DONE wins over deletedInErp for the text; an ERROR job that is not deleted gets the
        // pending text but, below, the error background.
        badge.setText(
            if (done) R.string.badge_done
            else if (job.deletedInErp) R.string.badge_deleted else R.string.badge_pending,
        )
        badge.setBackgroundResource(
            when {
                done -> R.drawable.bg_badge_ok
                job.state == State.ERROR || job.deletedInErp -> R.drawable.bg_badge_error
                else -> R.drawable.bg_badge_pending
            },
        )
        findViewById<TextView>(R.id.summaryTotal).text = QueueActivity.money(job.total)
        // An empty supplier label shows the reading placeholder.
        findViewById<TextView>(R.id.summarySupplier).text = job.supplierLabel.ifEmpty { getString(R.string.reading) }

        val d = job.draft
        // Without a draft the line list is empty, so buildTable clears the table and adds nothing.
        val lines = d?.let { DraftMath.effectiveLines(it, job.edit) } ?: emptyList()
        val target = Target.fromJson(job.edit.optJSONObject("target"))

        // Resumen: número, fecha, destino y método de pago, uno por línea.
        findViewById<TextView>(R.id.summaryBody).text = buildString {
            // Each empty field shows a dash, so the four summary lines always keep their place.
            append(getString(R.string.summary_number, job.number.ifEmpty { "—" })); append("\n")
            append(getString(R.string.summary_date, job.edit.optString("date").ifEmpty { "—" })); append("\n")
            append(getString(R.string.summary_target, target?.label ?: "—")); append("\n")
            append(getString(
                R.string.summary_method,
                job.edit.optString("paymentMethodName").ifEmpty { "—" },
            ))
        }

        // Without a draft there is no booked discount, so 0.0 is passed.
        buildTable(
            lines,
            d?.let { DraftMath.bookedDiscount(it, job.edit) } ?: 0.0,
            RetentionRef.list(job.edit.optJSONArray("retentions")),
            defaultProduct = Target.fromJson(job.edit.optJSONObject("target")),
            defaultAccount = Target.fromJson(job.edit.optJSONObject("account")),
        )
        // Checks run in order: deleted, then the error message, then review with a duplicate
        // percentage, then plain review; otherwise the note is empty.
        findViewById<TextView>(R.id.summaryNote).text = when {
            job.deletedInErp -> getString(R.string.deleted_hint)
            job.state == State.ERROR -> job.message
            job.state == State.REVIEW && duplicatePercent(job) > 0 ->
                getString(R.string.summary_duplicate, duplicatePercent(job))
            job.state == State.REVIEW -> getString(R.string.summary_needs_review)
            else -> ""
        }
    }

    /**
     * La factura entera, no solo el valor de cada fila: detalle por ítem con su cuenta y
     * sus impuestos, y al pie subtotal, descuentos, IVA, total y lo neto a pagar.
     */
    private fun buildTable(
        lines: List<Line>,
        discount: Double,
        retentions: List<RetentionRef>,
        defaultProduct: Target?,
        defaultAccount: Target?,
    ) {
        val table = findViewById<LinearLayout>(R.id.summaryTable)
        // Clearing first keeps repeated redraws from stacking rows.
        table.removeAllViews()
        if (lines.isEmpty()) return

        // Used by row and rule to turn dp values into pixels.
        val density = resources.displayMetrics.density
        val rule = Color.parseColor("#E1E5EB")

        // These weights (4, 1.2, 2, 1.6, 2.2) must match the data rows so the columns line up;
        // only the item header is start-aligned.
        table.addView(row(
            density,
            cell(getString(R.string.col_item), 4f, bold = true, end = false),
            cell(getString(R.string.col_qty), 1.2f, bold = true),
            cell(getString(R.string.col_unit), 2f, bold = true),
            cell(getString(R.string.col_tax), 1.6f, bold = true),
            cell(getString(R.string.col_total), 2.2f, bold = true),
            background = Color.parseColor("#EEF2F7"),
        ))

        for (line in lines) {
            // Precio antes de IVA: el valor unitario trae incluidos los impuestos porcentuales.
            val taxRate = line.taxes
                .filter { it.isPercentage }
                .sumOf { it.percentage }
            // Only percentage taxes count: a unit value of 119 with a 19% tax gives 119 / 1.19 =
            // 100; fixed-amount taxes leave the price unchanged.
            val priceBeforeTax = if (line.taxes.isNotEmpty() && taxRate > 0)
                line.unitValue / (1 + taxRate / 100) else line.unitValue

            // A line's own product and account take precedence over the job-wide defaults.
            val product = line.product ?: defaultProduct
            val productLabel = product?.label.orEmpty()
            val accountLabel = (line.account ?: defaultAccount)?.label.orEmpty()

            // Each tax gets its own text line in the cell; fixed-amount taxes show only their
            // name.
            val taxLabel = if (line.taxes.isEmpty()) "—"
            else line.taxes.joinToString("\n") {
                if (!it.isPercentage) it.name else "${it.name} ${quantityText(it.percentage)}%"
            }

            // Ítem, producto y cuenta en una sola celda.
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 4 matches the item header column.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 4f)
            }
            item.addView(TextView(this).apply {
                text = line.description.ifBlank { "—" }
                textSize = 13f
                setTextColor(getColor(R.color.text_dark))
            })
            // Blank labels are skipped so no empty text rows appear under the description.
            listOf(productLabel, accountLabel).filter { it.isNotBlank() }.forEach { label ->
                item.addView(TextView(this).apply {
                    text = label
                    textSize = 11f
                    setTextColor(getColor(R.color.gray_dark))
                })
            }

            // A line discount appears under the unit price with one decimal, for example 12.5%.
            table.addView(row(
                density,
                item,
                cell(quantityText(line.quantity), 1.2f),
                cell(
                    QueueActivity.money(priceBeforeTax) +
                        if (line.discountPct > 0) "\n−${"%.1f".format(line.discountPct)}%" else "",
                    2f,
                ),
                cell(taxLabel, 1.6f, size = 11f),
                cell(QueueActivity.money(line.total), 2.2f, bold = true),
            ))
            // Línea divisoria entre ítems.
            table.addView(rule(rule, density))
        }

        // Totales al pie de la tabla.
        val t = DraftMath.totals(lines, discount, retentions)
        // Subtotal and total always appear; line discount, discount and tax rows appear only when
        // positive.
        table.addView(total(density, getString(R.string.tot_subtotal), t.subtotal))
        if (t.lineDiscount > 0)
            table.addView(total(density, getString(R.string.tot_line_discount), t.lineDiscount, negative = true))
        if (t.discount > 0)
            table.addView(total(density, getString(R.string.tot_discount), t.discount, negative = true))
        if (t.tax > 0)
            table.addView(total(density, getString(R.string.tot_tax), t.tax))
        table.addView(rule(rule, density))
        table.addView(total(density, getString(R.string.tot_total), t.total, bold = true))

        // Con retenciones se muestra además el neto a pagar.
        if (t.retentions > 0) {
            // The label lists every retention name in parentheses, for example " (A, B)"; the
            // payable row appears only together with it.
            table.addView(total(
                density,
                getString(R.string.tot_retentions) +
                    retentions.joinToString(prefix = " (", postfix = ")") { it.name },
                t.retentions,
                negative = true,
            ))
            table.addView(total(density, getString(R.string.tot_payable), t.payable, bold = true))
        }
    }

    /** Cantidad sin ceros de más: 1.0 → "1". */
    private fun quantityText(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

    /**
     * Zero width plus a weight splits the row width in proportion; end defaults to true so numeric
     * columns align right.
     */
    private fun cell(
        text: String,
        weight: Float,
        bold: Boolean = false,
        gray: Boolean = false,
        end: Boolean = true,
        size: Float = 13f,
    ) = TextView(this).apply {
        this.text = text
        textSize = size
        gravity = if (end) Gravity.END else Gravity.START
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColor(if (gray) R.color.gray_dark else R.color.text_dark))
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight)
    }

    /**
     * Horizontal padding is a fixed 8 dp; vertical padding comes from padding, which total sets to
     * 3 dp for a tighter footer.
     */
    private fun row(density: Float, vararg cells: View, padding: Int = 6, background: Int? = null) =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding((8 * density).toInt(), (padding * density).toInt(), (8 * density).toInt(), (padding * density).toInt())
            if (background != null) setBackgroundColor(background)
            cells.forEach { addView(it) }
        }

    /**
     * A full-width rule one dp tall, used between items and above the total.
     */
    private fun rule(color: Int, density: Float) = View(this).apply {
        setBackgroundColor(color)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (1 * density).toInt(),
        )
    }

    /** Una fila de la hoja de totales: label a la izquierda, monto despues del espacio. */
    private fun total(density: Float, label: String, amount: Double, bold: Boolean = false, negative: Boolean = false) =
        row(
            density,
            cell(label, 6f, bold = bold, end = true),
            cell((if (negative) "−" else "") + QueueActivity.money(amount), 3f, bold = bold),
            padding = 3,
        )

    /** Porcentaje del duplicado más parecido, o 0 si no hay. */
    private fun duplicatePercent(job: Job): Int {
        // A resolved duplicate reports 0, so a review note falls back to the plain needs-review
        // text.
        if (job.edit.optBoolean("duplicateResolved")) return 0
        val array = job.draft?.optJSONArray("duplicates") ?: return 0
        // Skips entries whose level is "low" and keeps the highest similarity; for example, 80
        // (high) and 95 (low) give 80, and an empty array gives 0.
        return (0 until array.length())
            .map { array.getJSONObject(it) }
            .filter { it.optString("level") != "low" }
            .maxOfOrNull { it.optInt("similarity") } ?: 0
    }

    private fun showPhoto() {
        val job = job() ?: return
        val view = findViewById<ImageView>(R.id.summaryPhoto)
        // Los PDF no tienen miniatura; se abren con "Ver original".
        if (job.mime == "application/pdf") {
            // PDFs get no preview; the view is hidden.
            view.visibility = View.GONE
            return
        }
        Thread {
            val file = JobStore(this).photo(job.id)
            if (!file.exists()) return@Thread
            // This pass only reads the image size and loads no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // Submuestreo en potencias de 2 hasta un ancho de 1600 px como mucho.
            var scale = 1
            // Doubles the sample size until the scaled width fits; a width of 5000 goes 1 → 2
            // (2500) → 4 (1250), so scale is 4.
            while (bounds.outWidth / scale > 1600) scale *= 2
            val bitmap = BitmapFactory.decodeFile(
                file.path,
                BitmapFactory.Options().apply { inSampleSize = scale },
            )
            // Views are only touched on the main thread; a failed decode hides the preview.
            runOnUiThread { if (bitmap != null) view.setImageBitmap(bitmap) else view.visibility = View.GONE }
        }.start()
        // Set right away, so a tap works even before the decode finishes.
        view.setOnClickListener { viewPhoto() }
    }

    private fun viewPhoto() {
        val job = job() ?: return
        val intent = Gallery.viewIntent(job.savedUri, job.mime)
        // A null intent, or one that no app can start, shows a toast instead.
        if (intent == null || runCatching { startActivity(intent) }.isFailure)
            Toast.makeText(this, R.string.view_no_photo, Toast.LENGTH_SHORT).show()
    }

    private fun erp() {
        val job = job() ?: return
        // Only a booked shopping has a document to open in the ERP.
        if (job.state == State.DONE && job.shoppingId > 0) {
            // The ERP path is built from the shopping id.
            ErpWebActivity.open(this, "/admin/base_model_s/accountingrecords/${job.shoppingId}/change/")
        } else {
            Toast.makeText(this, R.string.erp_not_booked, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Intent extra key for the job id, read in onCreate and also passed on to WizardActivity.
         */
        const val EXTRA_JOB = "job"
    }
}
