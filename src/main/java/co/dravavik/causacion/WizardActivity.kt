/*
 * Walks the user through reviewing one queued purchase draft, one step at a time, and marks it
 * ready to post at the end. The job id comes from the intent extra. The fixed step list is
 * filtered once, and each step is rendered into the shared content container. Most steps build a
 * list of Option objects whose apply lambdas write into job.edit. Tapping an option applies it on
 * a background thread and saves the job; Next applies the selection again only if it differs from
 * the last applied one, then advances. The item and values steps instead edit a working copy of
 * the lines, persisted through saveWork. finishWizard checks the required fields and either jumps
 * back to the first missing step or sets READY_TO_POST and kicks the pipeline.
 */
package co.dravavik.causacion

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Asistente paso a paso para revisar un borrador de la cola. Cada paso muestra
 * sus opciones más un "Otro…" para elegir algo distinto.
 */
class WizardActivity : AppCompatActivity() {

    /**
     * Declaration order is the wizard order; each step carries its title and hint string
     * resources, and render dispatches on the value.
     */
    private enum class Step(val title: Int, val hint: Int) {
        DUPLICATE(R.string.step_duplicate, R.string.hint_duplicate),
        SUPPLIER(R.string.step_supplier, R.string.hint_supplier),
        NUMBER(R.string.step_number, R.string.hint_number),
        VALUES(R.string.step_values, R.string.hint_values),
        PRODUCT(R.string.step_product, R.string.hint_product),
        ACCOUNT(R.string.step_account, R.string.hint_account),
        TAXES(R.string.step_taxes, R.string.hint_taxes),
        DISCOUNT(R.string.step_discount, R.string.hint_discount),
        RETENTION(R.string.step_retention, R.string.hint_retention),
        PAYMENT(R.string.step_payment, R.string.hint_payment),
    }

    /**
     * Persists the job after every applied change; the apply lambdas and confirm call save on
     * worker threads.
     */
    private lateinit var jobs: JobStore
    private lateinit var store: Store
    lateinit var job: Job
    private lateinit var content: LinearLayout
    /**
     * Position in the filtered steps list, not in Step.entries, so it stays valid only because
     * steps is computed once.
     */
    private var index = 0
    /**
     * True while an apply or a confirm runs on a worker thread; confirm returns early while it is
     * set, so two saves for the same step cannot overlap.
     */
    private var busy = false

    /**
     * With no draft, reads fall back to an empty object, so every opt* lookup returns its default
     * (0, empty string, null array).
     */
    private val draft: JSONObject get() = job.draft ?: JSONObject()
    // Un borrador con empresa propia consulta esa empresa; si no, la del selector.
    val api: Api
        get() = if (job.companyId > 0) Api(store.erpUrl, store.token ?: "", job.userDbId, job.companyId)
                else store.api()
    /**
     * Delegates to the queue screen's formatter so amounts look the same in both screens.
     */
    fun money(v: Double) = QueueActivity.money(v)

    companion object {
        // Intent extra holding the job id as a string; onCreate looks the job up in JobStore by
        // it.
        const val EXTRA_JOB = "job"

        /** Total de las líneas menos el descuento del proveedor, con su nota. */
        fun valuesStepLabel(activity: WizardActivity, editor: Ref.ObjectRef<LinesEditor>, discount: Double): String =
            activity.run {
                // Reads the editor through the Ref so the callback built before the editor existed
                // still sees it. Example: lines totaling 100000 with discount 5000 give the total
                // label for 95000 plus a second line noting the 5000 discount; with discount 0
                // only the total line appears.
                getString(R.string.total_label,
                    money(editor.element.total() - discount)) +
                    (if (discount > 0)
                        "\n" + getString(R.string.discount_item_note, money(discount)) else "")
            }

        /** Marca o desmarca una retención, la guarda y vuelve a pintar la lista. */
        fun toggleRetention(
            on: Boolean,
            selected: MutableList<RetentionRef>,
            t: RetentionRef,
            activity: WizardActivity,
            box: LinearLayout,
            search: EditText,
            all: List<RetentionRef>,
            raw: List<JSONObject>,
            view: View,
        ) = activity.run {
            // on is the state at draw time: tapping a marked retention removes every entry with
            // its id, tapping an unmarked one adds it. The whole list is then written back, saved
            // synchronously on the UI thread and redrawn.
            if (on) selected.removeAll { it.id == t.id } else selected.add(t)
            job.edit.put("retentions", RetentionRef.toJson(selected))
            jobs.save(job)
            draw(box, search, all, raw)
        }
    }

    /** Opción del paso: etiqueta, detalle y lo que aplica al elegirla. */
    class Option(
        val label: String,
        val sub: String,
        val apply: () -> Unit,
    )

    /** Duplicate questions only exist while something is left to answer. */
    private fun pendingDuplicates(): List<JSONObject> {
        /**
         * Once the user has answered the question for this job, no candidates count as pending
         * even if the draft still lists some.
         */
        if (job.edit.optBoolean("duplicateResolved")) return emptyList()
        /**
         * A draft without a duplicates array has nothing to ask.
         */
        val list = draft.optJSONArray("duplicates") ?: return emptyList()
        /**
         * Only candidates whose level is exactly "low" are dropped; a candidate with no level
         * reads as an empty string and is kept.
         */
        return (0 until list.length()).map { list.getJSONObject(it) }
            .filter { it.optString("level") != "low" }
    }

    /**
     * Lazy, so it is first built in render after job is loaded. It then stays fixed for the
     * activity's life, so answering the duplicate question does not remove that step and shift
     * index under the user.
     */
    private val steps by lazy {
        // Every other step is always present; only DUPLICATE depends on pending candidates.
        Step.entries.filter { it != Step.DUPLICATE || pendingDuplicates().isNotEmpty() }
    }

    /**
     * Setup order matters: store and jobs must exist before the job lookup, and the job must exist
     * before render.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)
        findViewById<TextView>(R.id.headerTitle).setText(R.string.wizard_title)
        findViewById<View>(R.id.headerBack).setOnClickListener { finish() }
        findViewById<View>(R.id.headerMenu).setOnClickListener { v -> AppMenu.show(this, v) }
        store = Store(this)
        jobs = JobStore(this)
        // A missing extra becomes an empty id. If no job matches, the activity finishes and
        // returns before content is assigned, so render never runs on an uninitialized field.
        job = jobs.get(intent.getStringExtra(EXTRA_JOB) ?: "") ?: run {
            finish(); return
        }
        content = findViewById(R.id.wizardContent)
        // Back only moves the index and re-renders. Nothing pending is applied or saved, though
        // options already tapped were saved when tapped. On the first step it closes the activity.
        findViewById<Button>(R.id.wizardBack).setOnClickListener {
            if (index > 0) { index--; render() } else finish()
        }
        // Next goes through confirm, which applies, saves and then advances or finishes.
        findViewById<Button>(R.id.wizardNext).setOnClickListener { confirm() }
        render()
    }

    /** Paso actual con sus opciones. */
    private fun render() {
        // index is kept within steps by the back button, next and finishWizard, so this lookup
        // does not go out of range.
        val step = steps[index]
        // Progress shown as position over count, for example 3 of 9 when the duplicate step is
        // absent.
        findViewById<TextView>(R.id.wizardProgress).text =
            getString(R.string.wizard_progress, index + 1, steps.size)
        findViewById<TextView>(R.id.wizardTitle).setText(step.title)
        findViewById<TextView>(R.id.wizardHint).setText(step.hint)
        // On the last step the button reads as finish; confirm then reaches finishWizard through
        // next.
        findViewById<Button>(R.id.wizardNext).setText(
            if (index == steps.size - 1) R.string.wizard_finish else R.string.wizard_next)
        // Per-step state is reset before the step builds anything. Leaving a stale linesEditor or
        // options list would let confirm apply something from the previous step.
        content.removeAllViews()
        linesEditor = null
        options = mutableListOf()
        selected = 0
        // -1 means nothing applied yet on this step, so confirm will run the selected option's
        // apply even if it is option 0.
        applied = -1
        when (step) {
            Step.DUPLICATE -> duplicateStep()
            Step.SUPPLIER -> supplierStep()
            Step.NUMBER -> numberStep()
            Step.VALUES -> valuesStep()
            Step.PRODUCT -> itemsStep(Kind.PRODUCT)
            Step.ACCOUNT -> itemsStep(Kind.ACCOUNT)
            Step.TAXES -> itemsStep(Kind.TAX)
            Step.DISCOUNT -> discountStep()
            Step.RETENTION -> retentionStep()
            Step.PAYMENT -> paymentStep()
        }
    }

    // --- Camino principal: opciones inteligentes + Otro… --------------------

    private var options = mutableListOf<Option>()
    /**
     * Index of the highlighted option; -1 means nothing is highlighted, which only the duplicate
     * step sets.
     */
    private var selected = 0
    /**
     * Index of the last option successfully applied on this step; confirm skips re-applying when
     * it equals selected.
     */
    private var applied = -1

    /** Pinta las opciones como lista seleccionable (la elegida con estilo
     *  lleno) y, si hay, el botón "Otro…" al final. */
    private fun showOptions(other: (() -> Unit)?): Unit = content.removeAllViews().also {
        // The container is cleared and every option rebuilt on each call, so changing selected and
        // calling again is how the highlight moves.
        options.forEachIndexed { i, o ->
            val b = Button(ContextThemeWrapper(this,
                if (i == selected) R.style.Brand_Button
                else R.style.Brand_Button_Outline), null, 0).apply {
                text = if (o.sub.isEmpty()) o.label else o.label + "\n" + o.sub
                isAllCaps = false
                // A tap moves the highlight, redraws, then applies and saves at once, without
                // advancing.
                setOnClickListener { selected = i; showOptions(other); applySelected() }
            }
            content.addView(b, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = 12 })
        }
        // The duplicate step passes null, so it gets no free-choice button.
        if (other != null) {
            val b = Button(ContextThemeWrapper(this, R.style.Brand_Button_Outline), null, 0).apply {
                text = getString(R.string.option_other)
                isAllCaps = false
                setOnClickListener { other() }
            }
            // The Other button is added without layout params, so it uses the container's defaults
            // rather than the full-width margin used above.
            content.addView(b)
        }
    }

    /** Añade una elección encontrada al asistente y queda seleccionada. */
    fun addChosen(o: Option, other: (() -> Unit)?) {
        // The new choice goes to the front, shifting every existing option's index by one.
        options.add(0, o)
        selected = 0
        // Reset because the old applied index now points at a different option; this forces
        // applySelected to run the new one.
        applied = -1
        showOptions(other)
        applySelected()
    }

    /** Aplica al borrador la opción seleccionada y guarda (sin avanzar). */
    private fun applySelected() {
        // Nothing to do when selected is -1 or past the end of the list.
        val o = options.getOrNull(selected) ?: return
        // Captured before the thread starts, since a later tap can change selected while the apply
        // is still running.
        val sel = selected
        busy = true
        findViewById<Button>(R.id.wizardNext).isEnabled = false
        // The apply runs off the main thread because some lambdas make network calls (creating or
        // looking up a supplier).
        Thread {
            try {
                o.apply()
                // After a discard the job has been handed to the pipeline for discarding, so it is
                // not saved back.
                if (!discarded) jobs.save(job)
                // Written from the worker thread; confirm reads it later to decide whether to
                // apply again.
                applied = sel
                runOnUiThread {
                    busy = false
                    findViewById<Button>(R.id.wizardNext).isEnabled = true
                    // Discarding leaves nothing to review, so the wizard closes.
                    if (discarded) {
                        Toast.makeText(this, R.string.dup_discarded, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            } catch (e: Exception) {
                // On failure applied keeps its old value, so a later Next will try the same option
                // again.
                val message = "Paso ${steps[index].name}: ${e.message}"
                ErrorReporter.report(this, "warning", "wizard", message, e, job)
                runOnUiThread {
                    busy = false
                    findViewById<Button>(R.id.wizardNext).isEnabled = true
                    Toast.makeText(this, getString(R.string.create_failed, e.message ?: ""),
                        Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // --- Pasos ---------------------------------------------------------------

    /**
     * Duplicate question, shown only when the scanner found possible duplicates
     * above the low band. Options: every candidate (choosing one turns the
     * draft into an edit of that purchase), a new purchase, or discarding the
     * draft. Nothing is preselected.
     */
    private var discarded = false
    /**
     * The duplicate question is answered through its options, so nothing here writes to the draft
     * directly.
     */
    private fun duplicateStep() {
        // Same filtered list that decided whether this step exists.
        val cands = pendingDuplicates()
        findViewById<TextView>(R.id.wizardHint).text =
            getString(R.string.hint_duplicate, cands.maxOfOrNull { it.optInt("similarity") } ?: 0)
        cands.forEach { c ->
            val id = c.optLong("id")
            // Each reason index is turned into text by the mapper and the results are joined with
            // commas; no reasons array gives an empty string.
            val reasons = c.optJSONArray("reasons")?.let { a ->
                (0 until a.length()).joinToString(", ", transform = WizardDuplicateReasonsMapper(c, this))
            } ?: ""
            options.add(Option(
                getString(R.string.dup_edit, id, c.optString("supplier").ifBlank { "—" },
                    c.optString("date"), money(c.optDouble("total", 0.0))),
                getString(R.string.dup_similarity, c.optInt("similarity"), reasons),
            ) {
                // Choosing a candidate makes the job an edit of that purchase. finishWizard later
                // sets update because shoppingId is above 0.
                job.shoppingId = id
                job.attachPending = true
                job.edit.put("duplicateResolved", true).put("editExisting", id)
            })
        }
        // A new purchase clears any earlier candidate choice, both the id and the editExisting
        // marker.
        options.add(Option(getString(R.string.dup_new), getString(R.string.dup_new_sub)) {
            job.shoppingId = 0
            job.edit.put("duplicateResolved", true).remove("editExisting")
        })
        options.add(Option(getString(R.string.dup_discard), getString(R.string.dup_discard_sub)) {
            // The flag is set before the discard call so applySelected skips saving and then
            // closes the activity.
            discarded = true
            Pipeline.discard(this, setOf(job.id))
        })
        // Nothing is highlighted, and applied is still -1, so confirm refuses to advance until one
        // option has been tapped and applied without error.
        selected = -1
        showOptions(null)
    }

    /**
     * Options, in order: the supplier already kept in the edit, the draft's reconciled suppliers,
     * and Other for searching or creating one.
     */
    private fun supplierStep() {
        // Captured once so the kept option can restore exactly this id, label and created flag
        // later.
        val keepId = job.edit.optLong("supplierId")
        val keepName = job.edit.optString("supplierLabel")
        val keepCreated = job.edit.optBoolean("supplierCreated")
        // The apply puts the kept supplier back, in case another option was applied before it.
        if (keepId > 0) options.add(Option(keepName, getString(R.string.option_current)) {
            // Writes the fields directly rather than through setSupplier, so the original created
            // flag is restored instead of being reset.
            job.edit.put("supplierId", keepId).put("supplierLabel", keepName).put("supplierCreated", keepCreated)
        })
        // The reconciled suggestions come from the draft's supplier_options array.
        val reconciled = draft.optJSONArray("supplier_options")
        for (i in 0 until (reconciled?.length() ?: 0)) {
            val o = reconciled!!.getJSONObject(i)
            val name = o.optString("full_name").trim()
            // Skips nameless entries and any entry matching the kept supplier by id or by
            // case-insensitive name, so it is not listed twice.
            if (name.isEmpty() || (!o.isNull("id") && o.optLong("id") == keepId)
                || name.equals(keepName, true)) continue
            // An entry with a null id is not yet in the ERP, so applying it creates the supplier.
            if (o.isNull("id")) {
                options.add(Option(name, getString(R.string.option_will_create)) {
                    createSupplier(name, o.optString("identification"))
                })
            } else {
                options.add(Option(name,
                    "${o.optString("identification")} · ${getString(R.string.option_exists)}") {
                    setSupplier(o.getLong("id"), name)
                })
            }
        }
        val draftSupplier = draft.optJSONObject("supplier")
        fun other() {
            val choices = mutableListOf<Pair<String, () -> Unit>>(
                getString(R.string.other_search) to {
                    // The draft's NIT is passed twice and its name once, as the picker expects; a
                    // picked supplier is added as the new first option and applied.
                    Pickers.supplier(this, api, draftSupplier?.optString("nit").orEmpty(),
                        draftSupplier?.optString("name").orEmpty(), draftSupplier?.optString("nit").orEmpty()) { id, name ->
                        addChosen(Option(name, getString(R.string.option_exists)) { setSupplier(id, name) }, ::other)
                    }
                },
                getString(R.string.other_create) to {
                    // The new supplier is named from the draft's supplier name.
                    val name = draftSupplier?.optString("name")?.trim().orEmpty()
                    addChosen(Option(name, getString(R.string.option_will_create)) {
                        createSupplier(name, draftSupplier?.optString("nit").orEmpty())
                    }, ::other)
                },
            )
            // Renaming is offered only for a supplier this wizard created and that is still the
            // kept one.
            if (job.edit.optBoolean("supplierCreated") && keepId > 0)
                choices.add(getString(R.string.other_rename) to { renameCreated(keepId, keepName, ::other) })
            BrandDialog.Builder(this).setTitle(R.string.option_other)
                .setItems(choices).setNegativeButton(R.string.cancel, null).show()
        }
        // With nothing to suggest, the Other dialog opens at once; the empty list with the Other
        // button is still drawn behind it.
        if (options.isEmpty()) other()
        // The first option is preselected but not applied; Next applies it because applied is
        // still -1.
        selected = 0
        showOptions(::other)
    }

    /**
     * Fija el proveedor elegido. Si cambia, deja de contar como creado desde
     * este asistente.
     */
    fun setSupplier(id: Long, name: String) {
        // Example: kept supplier 10 was created here; choosing 12 clears supplierCreated, while
        // reselecting 10 keeps the flag as it was.
        if (id != job.edit.optLong("supplierId")) job.edit.put("supplierCreated", false)
        job.edit.put("supplierId", id).put("supplierLabel", name)
        // Sin destino aún, se toma el recordado para este proveedor.
        store.memory(id)?.let { memory ->
            if (job.edit.optJSONObject("target") == null) {
                // The remembered destination fills only an empty target, so a destination already
                // chosen is never overwritten.
                job.edit.put("target", memory.toJson())
            }
        }
    }

    /** Crea el proveedor nuevo (con la NIT leída) y lo fija como raíz. */
    private fun createSupplier(name: String, nit: String) {
        // Only digits are kept, so a NIT typed with dots or a check-digit hyphen is sent as one
        // digit string.
        val identification = nit.filter { it.isDigit() }
        // A NIT that already exists links to that third party instead of
        // creating another one.
        if (identification.isNotEmpty()) {
            // Looks up at most one existing user with that identification, fetching only id and
            // full_name.
            val existing = api.rows("base_model_s/user/",
                mapOf("identification" to identification, "_fields" to "id,full_name"), 1).firstOrNull()
            // A match is linked and the method returns, so no created flag is set.
            if (existing != null) {
                setSupplier(existing.getLong("id"), existing.optString("full_name").trim())
                return
            }
        }
        // Runs on the apply worker thread. The body sends the name as first_name and the
        // digit-only identification, which may be empty when the draft had no NIT.
        val created = api.send("POST", "base_model_s/company/", JSONObject()
            .put("first_name", name)
            .put("identification", identification)
            .put("type_document", Creator.TYPE_NIT))
        val c = JSONObject(created)
        // The server's full_name is preferred; if it is blank, the name that was sent is used.
        setSupplier(c.getLong("id"), c.optString("full_name").ifBlank { name }.trim())
        // Set after setSupplier, because setSupplier clears the flag whenever the id changes.
        job.edit.put("supplierCreated", true)
    }

    /** Pide un nombre nuevo para el proveedor creado desde este asistente. */
    fun renameCreated(id: Long, current: String, other: () -> Unit) {
        // Prefilled with the current name and the cursor at the end, ready for editing.
        val input = EditText(this).apply {
            setText(current)
            setSelection(text.length)
        }
        // Accepting hands the input, the supplier id and the Other callback to
        // RenameCreatedAction.
        BrandDialog.Builder(this).setTitle(R.string.other_rename).setView(input)
            .setPositiveButton(R.string.accept, onClick = RenameCreatedAction(input, this, id, other))
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Options: the number already in the edit, the numbers read from the receipt, and Other for
     * typing one.
     */
    private fun numberStep() {
        val current = job.edit.optString("number")
        if (current.isNotBlank())
            // Applying the current number writes it back, undoing any other number tapped earlier
            // in this step.
            options.add(Option(current, getString(R.string.option_current)) { job.edit.put("number", current) })
        val readNumbers = draft.optJSONArray("invoice_number_candidates")
        for (i in 0 until (readNumbers?.length() ?: 0)) {
            val number = readNumbers!!.getString(i)
            // Blank candidates and the current number are skipped; repeats among the candidates
            // themselves are not filtered.
            if (number.isBlank() || number == current) continue
            options.add(Option(number, getString(R.string.option_read)) {
                job.edit.put("number", number)
            })
        }
        // Free entry with capital-letter keyboard input.
        fun other() {
            val input = EditText(this).apply {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                hint = getString(R.string.number) }
            BrandDialog.Builder(this).setTitle(R.string.option_other).setView(input)
                .setPositiveButton(R.string.accept) {
                    val number = input.text.toString().trim()
                    // An empty or all-space entry is ignored, so no option is added.
                    if (number.isNotEmpty())
                        addChosen(Option(number, "") { job.edit.put("number", number) }, ::other)
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
        // With no current or read number, the entry dialog opens immediately.
        if (options.isEmpty()) other()
        selected = 0
        showOptions(::other)
    }

    /** Destino por defecto guardado en la edición, si lo hay. */
    private fun defaultTarget(): Target? = Target.fromJson(job.edit.optJSONObject("target"))
    /**
     * The account fallback for lines that have none; null when the edit has no account or fromJson
     * rejects it.
     */
    private fun defaultAccount(): Target? = Target.fromJson(job.edit.optJSONObject("account"))

    /** Guarda las líneas de trabajo; el primer producto asignado pasa a ser
     *  el destino del borrador. */
    private fun saveWork() {
        // Writing lines switches the job away from single mode even when only one line exists.
        job.edit.put("lines", DraftMath.toJson(work)).put("single", false)
        // The first line that has a product overwrites the draft-level target; when no line has
        // one, the old target stays.
        work.mapNotNull { it.product }.firstOrNull()?.let { job.edit.put("target", it.toJson()) }
        // Saves on the calling thread, which is the UI thread for the item-step callers.
        jobs.save(job)
    }

    /**
     * Only the values step sets it; render clears it so confirm never reads an editor from another
     * step.
     */
    private var linesEditor: LinesEditor? = null
    /**
     * Working copy of the lines for the item steps, replaced as a whole on each change.
     */
    private var work = listOf<Line>()

    /**
     * Items step: every invoice line shows its own value for this step's kind
     * (product / account / taxes). A single-item draft renders the same screen
     * with one card.
     */
    private fun itemsStep(kind: Kind) {
        // Rebuilt from draft and edit each time the step opens, so edits saved on an earlier item
        // step are picked up.
        work = DraftMath.effectiveLines(draft, job.edit)
        renderItems(kind)
        // Suggest a matching percentage tax for untaxed lines, once per draft.
        if (kind == Kind.TAX && !job.edit.optBoolean("taxesSuggested")) {
            Thread {
                val rows = runCatching {
                    // Up to 200 taxes; a failed request becomes null and then an empty list, so
                    // the flag is still set with no change to the lines.
                    api.rows("base_model_s/tax/", mapOf(
                        "_fields" to "id,name,tariff_or_percentage,base,tax_type"), 200)
                }.getOrNull()
                runOnUiThread {
                    // The result is dropped if the user has already moved off the taxes step.
                    if (steps.getOrNull(index) == Step.TAXES) suggestTaxes(rows ?: emptyList())
                }
            }.start()
        }
    }

    private fun suggestTaxes(rows: List<JSONObject>) {
        // Only percentage taxes can match a rate.
        val percentTaxes = rows.filter { Pickers.taxRef(it).isPercentage }
        val ivaTotal = draft.optDouble("iva", 0.0)
        val draftSum = draft.optDouble("total", 0.0)
        // Rate implied by the receipt: VAT 19000 on a total of 119000 gives 19000 / 100000 * 100 =
        // 19. With no VAT, or a total not above it, the rate is 0 and nothing is inferred.
        val inferred = if (ivaTotal > 0 && draftSum > ivaTotal)
            ivaTotal / (draftSum - ivaTotal) * 100 else 0.0
        var changed = false
        work = work.map { line ->
            val rate = if (line.ivaRate > 0) line.ivaRate else inferred
            // Only lines without taxes are touched, so existing choices are never replaced.
            if (line.taxes.isEmpty() && rate > 0) {
                // Taxes within one point of the rate qualify and the highest one wins. For a rate
                // of 19, candidates of 19 and 19.5 both qualify, and 19.5 is chosen.
                val match = percentTaxes
                    .filter { kotlin.math.abs(it.optDouble("tariff_or_percentage", 0.0) - rate) < 1.0 }
                    .maxByOrNull { it.optDouble("tariff_or_percentage") }
                if (match != null) {
                    changed = true
                    line.copy(taxes = listOf(Pickers.taxRef(match)))
                } else line
            } else line
        }
        // Set before saving so the flag persists whether or not any line changed.
        job.edit.put("taxesSuggested", true)
        // When nothing matched, only the job is saved; the lines are not rewritten, so single mode
        // is kept.
        if (changed) saveWork() else jobs.save(job)
        renderItems(Kind.TAX)
    }

    /**
     * Shows the line's own value, then the draft default, then a placeholder prompt.
     */
    private fun valueLabel(kind: Kind, line: Line): String = when (kind) {
        Kind.PRODUCT -> (line.product ?: defaultTarget())?.label ?: getString(R.string.item_pick)
        // An account with a blank label shows as no account.
        Kind.ACCOUNT -> (line.account ?: defaultAccount())?.label
            ?.ifBlank { null } ?: getString(R.string.account_none)
        Kind.TAX -> line.taxes.takeIf { it.isNotEmpty() }
            ?.joinToString(" + ") { it.label } ?: getString(R.string.tax_none)
    }

    /**
     * The whole list is rebuilt on each change rather than updating single buttons.
     */
    private fun renderItems(kind: Kind) {
        content.removeAllViews()
        // Density turns the header padding from dp into pixels.
        val d = resources.displayMetrics.density
        // The copy-to-all button appears only when there is more than one line.
        if (work.size > 1) {
            content.addView(Button(ContextThemeWrapper(this, R.style.Brand_Button_Outline), null, 0).apply {
                text = getString(R.string.item_same_for_all); isAllCaps = false
                setOnClickListener {
                    // The first line's value, or the default when it has none, is copied to every
                    // line. Copying taxes also copies an empty list, which clears taxes on the
                    // other lines.
                    val first = work.first()
                    work = work.map {
                        when (kind) {
                            Kind.PRODUCT -> it.copy(product = first.product ?: defaultTarget())
                            Kind.ACCOUNT -> it.copy(account = first.account ?: defaultAccount())
                            Kind.TAX -> it.copy(taxes = first.taxes)
                        }
                    }
                    saveWork(); renderItems(kind)
                }
            })
        }
        // Each line gets a header with its number, description and total, and a button showing its
        // value for this step.
        work.forEachIndexed { i, line ->
            val h = TextView(this).apply {
                text = getString(R.string.item_header, i + 1,
                    line.description.ifBlank { "—" }, money(line.total))
                textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(0, (14 * d).toInt(), 0, (4 * d).toInt())
            }
            content.addView(h)
            content.addView(Button(ContextThemeWrapper(this, R.style.Brand_Button), null, 0).apply {
                text = valueLabel(kind, line); isAllCaps = false
                setOnClickListener { chooseFor(kind, i) }
            })
        }
    }

    /** Write one line's change, persist, re-render. */
    fun setLine(i: Int, kind: Kind, change: (Line) -> Line) {
        // The list is copied and index i replaced, then the whole working list is persisted and
        // redrawn.
        work = work.toMutableList().also { it[i] = change(it[i]) }
        saveWork(); renderItems(kind)
    }

    /** Picker for ONE line: the line's current value + this step's
     *  suggested options (deduplicated) + "Otro…". */
    private fun chooseFor(kind: Kind, i: Int) {
        // Each entry pairs a label with its action; the dialog runs the action on tap.
        val choices = mutableListOf<Pair<String, () -> Unit>>()
        when (kind) {
            Kind.PRODUCT -> {
                // Targets are deduplicated by kind and key. The first occurrence wins, so the
                // current value hides the same suggestion or remembered target.
                val seen = mutableSetOf<String>()
                fun add(j: JSONObject, origin: String) {
                    val t = Target.fromJson(j) ?: return
                    if (!seen.add("${t.kind}:${t.key}")) return
                    choices.add("${t.label}  ·  $origin" to { setLine(i, kind) { l -> l.copy(product = t) } })
                }
                (work[i].product ?: defaultTarget())?.let { add(it.toJson(), getString(R.string.option_current)) }
                draft.optJSONArray("target_options")?.let { a ->
                    (0 until a.length()).forEach { add(a.getJSONObject(it), getString(R.string.option_suggested)) }
                }
                // The destination remembered for the supplier currently kept in the edit.
                store.memory(job.edit.optLong("supplierId"))?.let {
                    add(it.toJson(), getString(R.string.option_last_time))
                }
                choices.add(getString(R.string.picker_other) to {
                    // Free search in the product catalogue; the listener writes the pick into line
                    // i.
                    Pickers.product(this, api, WizardChooseForProductListener(this, i, kind))
                })
            }
            Kind.ACCOUNT -> {
                val seen = mutableSetOf<String>()
                fun add(j: JSONObject, origin: String) {
                    val t = Target.fromJson(j) ?: return
                    // Only accounts with a non-blank key are deduplicated; blank-key entries are
                    // all listed.
                    if (t.key.isNotBlank() && !seen.add(t.key)) return
                    choices.add("${t.label.ifBlank { getString(R.string.account_none) }}  ·  $origin"
                        to { setLine(i, kind) { l -> l.copy(account = t) } })
                }
                (work[i].account ?: defaultAccount())?.let { add(it.toJson(), getString(R.string.option_current)) }
                draft.optJSONArray("account_options")?.let { a ->
                    (0 until a.length()).forEach { add(a.getJSONObject(it), getString(R.string.option_suggested)) }
                }
                // Clears the line's account through the shared no-account change.
                choices.add(getString(R.string.account_none) to {
                    setLine(i, kind, WizardChooseForNoAccount)
                })
                choices.add(getString(R.string.picker_other) to {
                    Pickers.account(this, api, WizardChooseForAccountListener(this, i, kind))
                })
            }
            Kind.TAX -> {
                // Taxes skip this dialog: the tax picker opens directly, with an extra action that
                // empties the line's taxes.
                val clear = listOf(CreateAction(getString(R.string.tax_clear)) { _ -> setLine(i, kind) { it.copy(taxes = emptyList()) } })
                Pickers.tax(this, api, clear, WizardChooseForTaxListener(this, i, kind))
                // Returns so the generic choice dialog is not shown for taxes.
                return
            }
        }
        BrandDialog.Builder(this).setTitle(getString(R.string.item_title, i + 1))
            .setItems(choices).setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Unlike the option steps, this step applies nothing on tap; confirm reads the editor's rows
     * when Next is pressed.
     */
    private fun valuesStep() {
        val totals = TextView(this).apply {
            textSize = 18f; setTextColor(getColor(R.color.text_dark)); setPadding(0, 14, 0, 0)
        }
        // The supplier discount taken from draft and edit, subtracted from the lines' total in the
        // label.
        val supplierDiscount = DraftMath.bookedDiscount(draft, job.edit)
        // The holder lets the update callback be built before the editor it reports on exists.
        val ref = Ref.ObjectRef<LinesEditor>()
        ref.element = LinesEditor(this, DraftMath.effectiveLines(draft, job.edit),
            ValuesStepTotalUpdate(totals, this, ref, supplierDiscount))
        val editor = ref.element
        // Initial text; the callback keeps it current as lines change.
        totals.text = valuesStepLabel(this, ref, supplierDiscount)
        // The receipt's printed total, shown for comparison with the lines.
        val printed = draft.optDouble("total", 0.0)
        // The printed total is shown only when the receipt gave a positive one.
        if (printed > 0.0) {
            content.addView(TextView(this).apply {
                text = getString(R.string.printed_total, money(printed))
                setPadding(0, 0, 0, 8)
            })
        }
        content.addView(editor.view)
        content.addView(totals)
        // Kept so confirm can read the edited rows.
        linesEditor = editor
    }

    /**
     * Retenciones: se listan las del ERP (id, nombre, % y base mínima),
     * filtrables y de selección múltiple.
     */
    private fun retentionStep() {
        // Lo guardado en la edición manda; si no, lo leído del borrador.
        fun reported(field: String): Double =
            if (job.edit.has(field)) job.edit.optDouble(field)
            else draft.optDouble(field, 0.0)
        // A value saved in the edit wins even when it is 0, because has is checked rather than the
        // value.
        val fe = reported("retefuente")
        val ic = reported("reteica")
        // The amounts read from the receipt are appended only when either is above zero.
        findViewById<TextView>(R.id.wizardHint).text =
            getString(R.string.hint_retention) +
            if (fe > 0 || ic > 0) "\n" + getString(R.string.retention_hint_read, money(fe), money(ic))
            else ""

        val search = EditText(this).apply {
            hint = getString(R.string.picker_search)
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            maxLines = 1
        }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(search)
        content.addView(box)
        // Placeholder that the first draw clears.
        val loading = TextView(this).apply { text = getString(R.string.loading) }
        box.addView(loading)
        Thread {
            val rows = runCatching {
                // Up to 500 retentions with id, name, percentage and minimum base.
                api.rows("base_model_s/retention/",
                    mapOf("_fields" to "id,name,percentage,minimum_base"), 500)
            }.getOrNull()
            runOnUiThread {
                // Dropped if the user has moved to another step while the request ran.
                if (steps.getOrNull(index) != Step.RETENTION) return@runOnUiThread
                // A failed load leaves an empty list, which draw reports as a load failure.
                val all = rows?.map(RetentionRef::fromJson) ?: emptyList()
                // Added only after loading. The first draw below reads the search text directly,
                // so anything typed during loading still filters.
                search.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    // Each change redraws from the persisted selection with the new filter.
                    override fun afterTextChanged(s: Editable?) { draw(box, search, all, rows) }
                })
                draw(box, search, all, rows)
            }
        }.start()
    }

    /**
     * Rebuilds the retention list from the loaded rows, the persisted selection and the search
     * text.
     */
    internal fun draw(
        box: LinearLayout,
        search: EditText,
        all: List<RetentionRef>,
        raw: List<JSONObject>?,
    ) {
        box.removeAllViews()
        // Read from the saved edit on each draw, so the buttons always match what toggleRetention
        // last stored.
        val selected = RetentionRef.list(job.edit.optJSONArray("retentions")).toMutableList()
        val q = search.text.toString().trim().lowercase()
        fun render(list: List<RetentionRef>) {
            // An empty catalogue shows why: raw null means the request failed, otherwise the ERP
            // returned none.
            if (all.isEmpty()) box.addView(TextView(this).apply {
                text = getString(if (raw == null) R.string.retention_load_failed
                    else R.string.retention_empty)
            })
            if (selected.isEmpty()) box.addView(TextView(this).apply {
                text = getString(R.string.retention_none); setPadding(0, 0, 0, 12)
            })
            // Marcadas primero.
            for (t in (list.filter { t -> selected.any { it.id == t.id } } +
                list.filter { t -> selected.none { it.id == t.id } })) {
                // Computed per draw and captured in the listener, which toggles against this
                // state.
                val on = selected.any { it.id == t.id }
                val b = Button(ContextThemeWrapper(this,
                    if (on) R.style.Brand_Button else R.style.Brand_Button_Outline), null, 0).apply {
                    // Selected retentions are marked with a check before their name and
                    // percentage.
                    text = (if (on) "✔ " else "") +
                        getString(R.string.retention_item, t.name, t.percentage.toString())
                    isAllCaps = false
                    setOnClickListener(WizardRetentionClickListener(on, selected, t, this@WizardActivity,
                        box, search, all, raw.orEmpty()))
                }
                box.addView(b, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = 10 })
            }
        }
        // Case-insensitive substring match on the name; an empty query shows all rows.
        render(if (q.isEmpty()) all else all.filter { it.name.lowercase().contains(q) })
    }

    /**
     * Options: reconciliation alternatives, or the read discount when there are none, then no
     * discount, then Other.
     */
    private fun discountStep() {
        // Descuento global: el guardado o el leído, más las alternativas de la
        // conciliación como opciones.
        val reconciliation = draft.optJSONObject("reconciliation")
        // Chosen value: the discount saved in the edit first; otherwise the reconciliation's
        // discount when a reconciliation exists (0 if its field is missing); the draft's discount
        // only when there is no reconciliation.
        val sugerido = if (job.edit.has("discount"))
            job.edit.optDouble("discount")
        else reconciliation?.optDouble("discount", 0.0)
            ?: draft.optDouble("discount", 0.0)
        // Sum of the per-line discount_value amounts, with NaN counted as 0, shown in the hint so
        // the user sees discount already inside the lines.
        val itemCount = draft.optJSONArray("lines")?.let { a ->
            (0 until a.length()).sumOf { a.getJSONObject(it).optDouble("discount_value", 0.0)
                .let { v -> if (v.isNaN()) 0.0 else v } }
        } ?: 0.0
        findViewById<TextView>(R.id.wizardHint).text =
            getString(R.string.hint_discount) +
            if (itemCount > 0) "\n" + getString(R.string.discount_in_lines, money(itemCount))
            else ""
        val alternatives = reconciliation?.optJSONArray("alternatives")
        // The reconciliation's own discount, stored as discountBase whenever an alternative is
        // chosen.
        val resolved = reconciliation?.optDouble("discount", 0.0) ?: 0.0
        val seen = mutableListOf<Double>()
        for (i in 0 until (alternatives?.length() ?: 0)) {
            val a = alternatives!!.getJSONObject(i)
            val value = a.optDouble("discount", 0.0)
            // Non-positive amounts and exact repeats are skipped, so each distinct amount appears
            // once.
            if (value <= 0 || seen.contains(value)) continue
            seen.add(value)
            options.add(Option(
                getString(R.string.discount_confirm, money(value)),
                getString(R.string.discount_probability,
                    (a.optDouble("probability", 0.0) * 100).toInt(),
                    a.optString("description")),
            ) {
                job.edit.put("discount", value)
                job.edit.put("discountBase", resolved)
            })
        }
        // The read discount is offered only when no alternative qualified.
        if (seen.isEmpty() && sugerido > 0) {
            options.add(Option(getString(R.string.discount_confirm, money(sugerido)),
                getString(R.string.option_read)) { job.edit.put("discount", sugerido) })
        }
        // Always offered last; applying it saves 0.
        options.add(Option(getString(R.string.discount_none), "") { job.edit.put("discount", 0.0) })
        // Preselects the first option; Next applies it because nothing has been applied yet.
        selected = 0
        fun other() {
            val input = EditText(this).apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL; hint = getString(R.string.discount_value) }
            BrandDialog.Builder(this).setTitle(R.string.option_other).setView(input)
                .setPositiveButton(R.string.accept) {
                    // A comma is treated as the decimal point, so "12,5" gives 12.5. Anything
                    // unparseable becomes 0.0 and is still added.
                    val v = input.text.toString().replace(",", ".").toDoubleOrNull() ?: 0.0
                    addChosen(Option(getString(R.string.discount_confirm, money(v)), "") {
                        job.edit.put("discount", v)
                    }, ::other)
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
        showOptions(::other)
    }

    /**
     * The saved method appears at once; active methods from the ERP are appended when they load.
     */
    private fun paymentStep() {
        val savedId = job.edit.optLong("paymentMethodId")
        val savedName = job.edit.optString("paymentMethodName")
        fun other() {
            // A picked method becomes the first option and is applied.
            Pickers.method(this, api) { id, name ->
                addChosen(Option(name, "") { setMethod(id, name) }, ::other)
            }
        }
        if (savedId > 0)
            // The apply puts the saved method back, in case another one was applied before it.
            options.add(Option(savedName, getString(R.string.option_current)) { setMethod(savedId, savedName) })
        // Drawn before loading so the saved method is usable while the request runs.
        showOptions(::other)
        // Carga los medios de pago activos como opciones.
        Thread {
            // Up to 200 active methods with only id and name.
            val rows = runCatching {
                api.rows("base_model_s/paymentmethod/",
                    mapOf("active" to "True", "_fields" to "id,name"), 200)
            }.getOrNull()
            runOnUiThread {
                // Dropped if the user has left the payment step.
                if (index != steps.indexOf(Step.PAYMENT)) return@runOnUiThread
                (rows ?: emptyList()).filter { it.getLong("id") != savedId }.forEach { r ->
                    options.add(Option(r.optString("name"), "") {
                        // The saved method is excluded from the loaded rows, so it is not listed
                        // twice.
                        setMethod(r.getLong("id"), r.optString("name")) })
                }
                showOptions(::other)
            }
        }.start()
    }

    /**
     * Writes the method into the edit and also into Store.
     */
    fun setMethod(id: Long, name: String) {
        job.edit.put("paymentMethodId", id).put("paymentMethodName", name)
        store.paymentMethodId = id
        store.paymentMethodName = name
    }

    // --- Navegación ----------------------------------------------------------

    /** Aplica la elección pendiente (si cambió) en segundo plano y avanza. */
    private fun confirm() {
        // Ignored while an apply or a previous confirm is still running.
        if (busy) return
        val s = steps[index]
        // Sin destino por defecto, cada línea necesita su propio producto.
        if (s == Step.PRODUCT && defaultTarget() == null && work.any { it.product == null }
        ) {
            // Stops before any saving when a line would be left without a product.
            Toast.makeText(this, R.string.item_product_missing, Toast.LENGTH_LONG).show()
            return
        }
        // La pregunta de duplicado exige una respuesta explícita.
        if (s == Step.DUPLICATE && applied < 0) {
            Toast.makeText(this, R.string.dup_choose, Toast.LENGTH_LONG).show()
            return
        }
        // The button stays disabled until the worker reports back, so the step cannot be confirmed
        // twice.
        busy = true
        findViewById<Button>(R.id.wizardNext).isEnabled = false
        Thread {
            try {
                // On the values step, the edited rows are read and saved only when they differ. On
                // every other step, the selected option's apply runs unless it is already the
                // applied one.
                when (s) {
                    Step.VALUES -> linesEditor?.current()
                        ?.filterNot { it.description.isBlank() && it.unitValue == 0.0 }
                        ?.let { rows ->
                            // Persist only a real edit: writing the lines also
                            // switches 'single' off.
                            if (rows != DraftMath.effectiveLines(draft, job.edit)) {
                                job.edit.put("lines", DraftMath.toJson(rows)).put("single", false)
                            }
                        }
                    else -> if (applied != selected) options.getOrNull(selected)?.apply?.invoke()
                }
                // Always saved, even when nothing changed.
                jobs.save(job)
                runOnUiThread {
                    busy = false
                    findViewById<Button>(R.id.wizardNext).isEnabled = true
                    // Advances only after the save succeeded; on an error the user stays on the
                    // step.
                    next()
                }
            } catch (e: Exception) {
                val message = "Paso ${s.name}: ${e.message}"
                ErrorReporter.report(this, "warning", "wizard", message, e, job)
                runOnUiThread {
                    busy = false
                    findViewById<Button>(R.id.wizardNext).isEnabled = true
                    Toast.makeText(this, getString(R.string.create_failed, e.message ?: ""),
                        Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /** Siguiente paso o cierre. */
    private fun next() {
        // After the last step, finishing checks the job instead of moving on.
        if (index < steps.size - 1) { index++; render() } else finishWizard()
    }

    /** Checks the required fields and marks the job ready to post. */
    private fun finishWizard() {
        // Without a product, the account becomes the destination when the
        // analysis allows posting without one.
        if (job.edit.optJSONObject("target") == null && job.edit.optJSONObject("account") != null
            && job.analysis?.optBoolean("allow_without_product", false) == true) {
            // The account is moved into target and removed, so it is not kept in both places.
            job.edit.put("target", job.edit.getJSONObject("account")).remove("account")
        }
        // Only the first gap is reported, checked in order: supplier, product, payment method,
        // lines.
        val missing = when {
            job.edit.optLong("supplierId") <= 0 -> Step.SUPPLIER
            // A product is missing only when there is no draft-level target and some line has no
            // product.
            job.edit.optJSONObject("target") == null &&
                DraftMath.effectiveLines(draft, job.edit).any { it.product == null } -> Step.PRODUCT
            job.edit.optLong("paymentMethodId") <= 0 -> Step.PAYMENT
            // With no effective lines, the user is sent back to the values step.
            DraftMath.effectiveLines(draft, job.edit).isEmpty() -> Step.VALUES
            else -> null
        }
        if (missing != null) {
            // Each of these steps is always in the list, so indexOf finds it.
            index = steps.indexOf(missing); render()
            Toast.makeText(this, R.string.wizard_missing, Toast.LENGTH_LONG).show()
            return
        }
        // The job updates an existing purchase exactly when a duplicate candidate was chosen.
        job.edit.put("update", job.shoppingId > 0)
        job.state = State.READY_TO_POST
        // Clears any earlier message on the job.
        job.message = ""
        jobs.save(job)
        // Saved first, so the pipeline sees the ready state when it runs.
        Pipeline.kick(this)
        Toast.makeText(this, R.string.wizard_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    /** Qué se elige por línea en los pasos de artículos. */
    enum class Kind { PRODUCT, ACCOUNT, TAX }
}
