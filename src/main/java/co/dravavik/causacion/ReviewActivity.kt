/*
 * Loads one job by the id passed in EXTRA_JOB and lets the user correct its extracted draft before
 * it is posted. Every picker and dialog writes into the job's `edit` JSON object, and
 * refreshFields redraws the buttons and the lines-and-total summary from `edit` and `draft`.
 * Server lookups go through api(), which uses the job's own company when it has one. The post,
 * retry and discard actions save or delete the job, then kick the Pipeline and close the screen.
 * Fields can be edited only while the job is in REVIEW.
 */
package co.dravavik.causacion

import android.app.DatePickerDialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDate
import kotlin.math.abs
import org.json.JSONObject

/**
 * Revisar el borrador extraído antes de publicarlo.
 * El usuario ve la factura, ajusta lo que haga falta (proveedor, destino,
 * método de pago, líneas, fecha) y confirma. Al confirmar, la publicación
 * queda en cola para el Pipeline.
 */
class ReviewActivity : AppCompatActivity() {

    /**
     * Intent key for the job id; a missing or unknown id makes onCreate finish at once.
     */
    companion object { const val EXTRA_JOB = "job" }

    private lateinit var store: Store
    private lateinit var jobs: JobStore
    /**
     * Pickers change job.edit only in memory; this activity calls jobs.save only in post and
     * retry.
     */
    internal lateinit var job: Job
    private lateinit var supplier: Button
    private lateinit var number: EditText
    private lateinit var date: Button
    internal lateinit var single: CheckBox
    private lateinit var target: Button
    private lateinit var method: Button
    private lateinit var totalText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review)

        findViewById<TextView>(R.id.headerTitle).setText(R.string.review_title)
        findViewById<View>(R.id.headerBack).setOnClickListener { finish() }
        findViewById<View>(R.id.headerMenu).setOnClickListener { AppMenu.show(this, it) }

        store = Store(this)
        jobs = JobStore(this)
        // Finishing and returning here happens before any view is bound or listener set, so no
        // code reaches the unset lateinit fields.
        job = jobs.get(intent.getStringExtra(EXTRA_JOB) ?: "") ?: run { finish(); return }

        supplier = findViewById(R.id.supplier)
        number = findViewById(R.id.number)
        date = findViewById(R.id.date)
        single = findViewById(R.id.single)
        target = findViewById(R.id.target)
        method = findViewById(R.id.method)
        totalText = findViewById(R.id.total)

        // foto
        showPhoto()
        // avisos
        showWarnings()

        // optString and optBoolean give "" and false when the keys are absent.
        number.setText(job.edit.optString("number"))
        single.isChecked = job.edit.optBoolean("single")
        // The listener is attached after the saved value is restored, so restoring it cannot drop
        // hand-edited lines. Checking the box removes `lines` from edit; unchecking removes
        // nothing.
        single.setOnCheckedChangeListener { _, checked ->
            job.edit.put("single", checked)
            if (checked) job.edit.remove("lines")
            showLines()
        }

        supplier.setOnClickListener { pickSupplier() }
        date.setOnClickListener { pickDate() }
        target.setOnClickListener { pickTarget() }
        method.setOnClickListener { pickMethod() }
        findViewById<Button>(R.id.editLines).setOnClickListener { editLines() }
        findViewById<Button>(R.id.post).setOnClickListener { post() }
        findViewById<Button>(R.id.retry).setOnClickListener { retry() }
        findViewById<Button>(R.id.discard).setOnClickListener { discard() }

        // Must run after every view above is bound, because it writes into all of them.
        refreshFields()

        // Un queued/processing se puede mirar pero no editar (lo toma el pipeline).
        val editable = job.state == State.REVIEW
        listOf(supplier, number, date, single, target, method,
            findViewById<Button>(R.id.editLines)).forEach { it.isEnabled = editable }
        // Post shows only in REVIEW, retry only in ERROR, and discard everywhere except DONE.
        findViewById<Button>(R.id.post).visibility = if (editable) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.retry).visibility = if (job.state == State.ERROR) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.discard).visibility = if (job.state == State.DONE) View.GONE else View.VISIBLE
        // The warning text is overwritten in order: the draft warnings, then the ERROR message,
        // then the deleted hint, then the DONE note. Whichever is written last stays on screen.
        if (job.state == State.ERROR) findViewById<TextView>(R.id.warnings).text = job.message

        // Ya contabilizada pero borrada en el ERP:
        if (job.deletedInErp) {
            val warnings = findViewById<TextView>(R.id.warnings)
            warnings.setTextColor(getColor(R.color.danger_red))
            warnings.text = getString(R.string.deleted_hint)
        }

        if (job.state == State.DONE) {
            val warnings = findViewById<TextView>(R.id.warnings)
            warnings.setTextColor(getColor(R.color.success_green))
            warnings.text = getString(R.string.state_done) + " · " + job.message
        }
    }

    private fun showPhoto() {
        val photo = findViewById<ImageView>(R.id.photo)
        // Ver en tamaño real: abre el visor del celular con el documento.
        photo.setOnClickListener {
            // A null intent and a failed startActivity both end in the same toast, for example
            // when no app can open the document.
            val intent = Gallery.viewIntent(job.savedUri, job.mime)
            if (intent == null) {
                Toast.makeText(this, R.string.view_no_photo, Toast.LENGTH_SHORT).show()
            } else if (runCatching { startActivity(intent) }.isFailure) {
                Toast.makeText(this, R.string.view_no_photo, Toast.LENGTH_SHORT).show()
            }
        }
        // The click listener is set before this return, so a PDF can still be opened in the
        // viewer.
        if (job.mime == "application/pdf") return // un PDF no tiene miniatura
        // Miniatura de la foto guardada del trabajo; si no existe, sin miniatura.
        val file = jobs.photo(job.id)
        if (file.exists()) {
            val bytes = file.readBytes()
            // The whole file is read into memory and then decoded at half width and height. For
            // example, a 4000×3000 photo becomes 2000×1500, a quarter of the pixels.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            photo.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts))
        }
    }

    private fun showWarnings() {
        // With no draft or no warnings array, the text keeps whatever the layout gave it.
        val codes = job.draft?.optJSONArray("warnings") ?: return
        val lines = (0 until codes.length()).joinToString("\n") { i ->
            val code = codes.getString(i)
            // Each code is looked up as a string resource named "warn_" plus the code.
            // getIdentifier returns 0 when there is no match, and then the raw code is shown after
            // the bullet.
            val res = resources.getIdentifier("warn_$code", "string", packageName)
            "• " + if (res != 0) getString(res) else code
        }
        findViewById<TextView>(R.id.warnings).text = lines
    }

    /**
     * Empty whenever there is no draft, even if edit holds hand-made lines.
     */
    private fun lines(): List<Line> = job.draft?.let { DraftMath.effectiveLines(it, job.edit) } ?: emptyList()

    /** Editar líneas a mano: las líneas corregidas se guardan en `lines`
     *  y desmarcan la opción de una sola línea. */
    private fun editLines() {
        val totalLabel = TextView(this).apply {
            textSize = 16f; setPadding(0, 12, 0, 0)
            setTextColor(getColor(R.color.text_dark))
        }
        // Declared before it is built, because the change callback needs to read the editor's own
        // total.
        lateinit var editor: LinesEditor
        editor = LinesEditor(this, lines()) {
            totalLabel.text = getString(R.string.total_label, QueueActivity.money(editor.total()))
        }
        // Sets the label once up front; after that, the editor's callback keeps it current.
        totalLabel.text = getString(R.string.total_label, QueueActivity.money(editor.total()))
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(editor.view)
            addView(totalLabel)
        }
        BrandDialog.Builder(this)
            .setTitle(R.string.edit_lines)
            .setMessage(R.string.edit_lines_hint)
            .setView(box)
            .setPositiveButton(R.string.accept) {
                // Drops rows whose description is blank and whose unit value is 0.0. A blank row
                // with unit value 5.0 is kept.
                val corrected = editor.current().filter { it.description.isNotBlank() || it.unitValue != 0.0 }
                // Saving lines also forces single to false. Unchecking the box below fires the
                // listener only if the state changes, and unchecking deletes nothing.
                job.edit.put("lines", DraftMath.toJson(corrected)).put("single", false)
                single.isChecked = false
                refreshFields()
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }

    private fun showLines() {
        val list = lines()
        findViewById<TextView>(R.id.lines).text = list.joinToString("\n") {
            // Whole quantities print without decimals: 2.0 shows as "2" and 1.5 shows as "1.5".
            val qty = if (it.quantity % 1.0 == 0.0) it.quantity.toLong().toString() else it.quantity.toString()
            "$qty × ${it.description.ifBlank { "—" }}  ${QueueActivity.money(it.total)}"
        }
        val draft = job.draft
        // With a draft, DraftMath combines it with edit; without one, only the effective lines are
        // summed.
        val net = if (draft != null) DraftMath.net(draft, job.edit) else DraftMath.sum(list)
        // A missing printed total reads as 0.0, which turns the mismatch check off.
        val printed = draft?.optDouble("total", 0.0) ?: 0.0
        // Contexto (no veto): si la factura trae total impreso y no cuadra con
        // las líneas, avisa para que el humano reconcilie.
        val differs = printed > 0 && abs(net - printed) > DraftMath.TOLERANCE && abs(net - printed) > 1.0 &&
            job.edit.optJSONArray("lines") == null
        // The mismatch note needs a printed total above 0, a gap larger than both TOLERANCE and
        // 1.0, and no hand-edited lines. For example, printed 100.0 against net 99.6 leaves a 0.4
        // gap, which is never flagged.
        totalText.text = getString(R.string.total_label, QueueActivity.money(net)) +
            if (differs) "\n" + getString(R.string.total_printed_differs, QueueActivity.money(printed)) else ""
        totalText.setTextColor(getColor(if (differs) R.color.danger_red else R.color.text_dark))
    }

    internal fun refreshFields() {
        // The label falls back from edit's label to the draft's supplier name, and then to the
        // pick prompt.
        supplier.text = job.edit.optString("supplierLabel").ifEmpty {
            job.draft?.optJSONObject("supplier")?.optString("name").orEmpty().ifEmpty { getString(R.string.supplier_pick) }
        }
        date.text = job.edit.optString("date")
        val t = Target.fromJson(job.edit.optJSONObject("target"))
        // When Target.fromJson yields null, the pick prompt is shown instead.
        target.text = t?.label ?: getString(R.string.target_pick)
        method.text = job.edit.optString("paymentMethodName").ifEmpty { getString(R.string.method_pick) }
        showLines()
    }

    /**
     * A job with a positive companyId gets a client built from the stored URL and token (empty if
     * missing) plus its own user and company. Otherwise the store's default client is used.
     */
    internal fun api(): Api =
        if (job.companyId > 0) Api(store.erpUrl, store.token.orEmpty(), job.userDbId, job.companyId)
        else store.api()

    /**
     * Picking a supplier also replaces the target with the one remembered for that supplier id, if
     * store.memory has one.
     */
    private fun pickSupplier() {
        val sup = job.draft?.optJSONObject("supplier")
        // The search is seeded with the draft's nit, or with its supplier name when the nit is
        // empty.
        val nit = sup?.optString("nit").orEmpty().ifEmpty { sup?.optString("name").orEmpty() }
        Picker.show(this, getString(R.string.supplier), nit, { q ->
            api().rows("base_model_s/user/", mapOf("q" to q, "_fields" to "id,full_name,identification"), 20)
                .map { Choice(it.optString("full_name"), it.optString("identification"), it) }
        }, createActions = listOf(
            CreateAction(getString(R.string.create_supplier_action)) { q ->
                val name = sup?.optString("name").orEmpty().ifEmpty { q }
                // The new supplier is prefilled from the draft, with the typed query as the name
                // fallback. On success it is stored as if it had been picked.
                val nit = sup?.optString("nit").orEmpty()
                Creator.supplier(this, name, nit) { id, label ->
                    job.edit.put("supplierId", id).put("supplierLabel", label); refreshFields()
                }
            }
        ), onPick = { choice ->
            val id = choice.data.getLong("id")
            job.edit.put("supplierId", id).put("supplierLabel", choice.label)
            // MEMORIA: si este proveedor ya se contabilizó antes, pre-selecciona
            // la cuenta/elemento con los que se aprobó (el humano confirma).
            store.memory(id)?.let { job.edit.put("target", it.toJson()) }
            refreshFields()
        })
    }

    /**
     * Accounts are allowed when there is no analysis or when the key is absent.
     */
    private fun pickTarget() {
        // Sin `allow_without_product` solo se ofrecen elementos, no cuentas.
        val allowAccounts = job.analysis?.optBoolean("allow_without_product", true) ?: true
        // Results list up to 8 elements first, then up to 12 active accounts.
        Picker.show(this, getString(R.string.target), "", { q ->
            val accounts = if (!allowAccounts) emptyList() else
                api().rows("base_model_s/chartaccount/", mapOf("q" to q, "active" to "True", "_fields" to "account,name"), 12)
                .map {
                    // The data has the same kind/key/label shape that the create actions and
                    // supplier memory store as the target.
                    Choice(
                        it.optString("account") + " · " + it.optString("name"),
                        getString(R.string.target_account),
                        JSONObject().put("kind", "account").put("key", it.optString("account"))
                            .put("label", it.optString("account") + " · " + it.optString("name"))
                    )
                }
            // The element key is its numeric id stored as a string, matching Creator.element's
            // result.
            val elements = api().rows("base_model_s/element/", mapOf("q" to q, "_fields" to "id,name"), 8)
                .map {
                    Choice(
                        it.optString("name"),
                        getString(R.string.target_element),
                        JSONObject().put("kind", "element").put("key", it.optLong("id").toString())
                            .put("label", it.optString("name"))
                    )
                }
            elements + accounts
        }, createActions = buildList {
            add(CreateAction(getString(R.string.create_element_action)) { q ->
                Creator.element(this@ReviewActivity, q) { id, name ->
                    job.edit.put("target", JSONObject().put("kind", "element").put("key", id.toString()).put("label", name))
                    refreshFields()
                }
            })
            // Creating an element is always offered; creating an account only when accounts are
            // allowed.
            if (allowAccounts) add(CreateAction(getString(R.string.create_account_action)) { q ->
                Creator.account(this@ReviewActivity, q) { code, label ->
                    job.edit.put("target", JSONObject().put("kind", "account").put("key", code).put("label", label))
                    refreshFields()
                }
            })
        }, onPick = { choice ->
            job.edit.put("target", choice.data); refreshFields()
        })
    }

    private fun pickMethod() {
        // Payment methods are filtered with name__icontains rather than q.
        Picker.show(this, getString(R.string.method), "", { q ->
            api().rows("base_model_s/paymentmethod/", mapOf("name__icontains" to q, "active" to "True", "_fields" to "id,name"), 20)
                .map { Choice(it.optString("name"), "", it) }
        }, onPick = { choice ->
            job.edit.put("paymentMethodId", choice.data.getLong("id"))
                .put("paymentMethodName", choice.label)
            store.paymentMethodId = choice.data.getLong("id")
            store.paymentMethodName = choice.label
            refreshFields()
        })
    }

    private fun pickDate() {
        // An empty or unparseable date starts the picker at today.
        val current = runCatching { LocalDate.parse(job.edit.optString("date")) }
            .getOrDefault(LocalDate.now())
        // DatePickerDialog months are 0-based, so m = 0 is stored as month 1 in ISO yyyy-MM-dd
        // form.
        DatePickerDialog(this, { _, y, m, d ->
            job.edit.put("date", LocalDate.of(y, m + 1, d).toString()); refreshFields()
        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }

    private fun post() {
        // The number field and checkbox are read only here, because typing in the number field
        // updates no JSON.
        job.edit.put("number", number.text.toString().trim()).put("single", single.isChecked)
        val missing = mutableListOf<String>()
        // optLong returns 0 for an absent id, so a missing id counts as a missing field.
        if (job.edit.optLong("supplierId") <= 0) missing += getString(R.string.supplier)
        if (job.edit.optJSONObject("target") == null) missing += getString(R.string.target)
        if (job.edit.optLong("paymentMethodId") <= 0) missing += getString(R.string.method)
        // With no draft this list is always empty, so posting is blocked.
        if (lines().isEmpty()) missing += getString(R.string.lines)
        if (missing.isNotEmpty()) {
            Toast.makeText(this, getString(R.string.missing_fields, missing.joinToString(", ")), Toast.LENGTH_LONG).show()
            return
        }
        job.state = State.READY_TO_POST
        job.message = ""
        // The job is saved before the kick, so the Pipeline finds it already in READY_TO_POST.
        jobs.save(job)
        Pipeline.kick(this)
        Toast.makeText(this, R.string.queued_post, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun retry() {
        // Moves the job back to QUEUED with the error message cleared, and saves it before kicking
        // the Pipeline.
        job.state = State.QUEUED
        job.message = ""
        jobs.save(job)
        Pipeline.kick(this)
        finish()
    }

    private fun discard() {
        BrandDialog.Builder(this)
            .setMessage(R.string.discard_confirm)
            .setPositiveButton(R.string.discard, danger = true) {
                // The job is deleted only after confirmation, and then the Pipeline is kicked.
                jobs.delete(job.id)
                Pipeline.kick(this)
                finish()
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }
}
