package co.dravavik.causacion

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.NumberFormat
import java.util.Locale

/**
 * Lists this user's own receipts (see [Pipeline.mine]) with filters, bulk
 * actions and shortcuts into the ERP.
 */
class QueueActivity : AppCompatActivity() {

    private lateinit var adapter: ArrayAdapter<Job>
    /**
     * Kept as one instance so onPause hands Pipeline.unlisten the same object that onResume
     * registered; a new lambda at each call would not match.
     */
    private val refresh = { load() }
    private var all: List<Job> = emptyList()

    /** Which slice of the queue to show. */
    private enum class Filter { ALL, DONE, PENDING }
    private var filter = Filter.ALL

    /** Receipts ticked for a bulk action. */
    private val selected = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_queue)

        // Title, followed by the chosen company when there is one.
        findViewById<TextView>(R.id.headerTitle).text =
            getString(R.string.queue_title) + Store(this).companyName.let {
                if (it.isBlank()) "" else " · $it"
            }
        findViewById<View>(R.id.headerBack).setOnClickListener { finish() }
        findViewById<View>(R.id.headerMenu).setOnClickListener { AppMenu.show(this, it) }

        val store = Store(this)
        adapter = object : ArrayAdapter<Job>(this, R.layout.item_job, R.id.jobTitle) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.item_job, parent, false)
                val job = getItem(position)!!
                view.findViewById<TextView>(R.id.jobTitle).text =
                    job.supplierLabel.ifEmpty { getString(R.string.reading) } +
                        if (job.total > 0) "  ·  ${money(job.total)}" else ""
                // With more than one workspace, say which one each receipt belongs to.
                val multi = store.choices().size > 1
                val band = if (multi && job.companyName.isNotBlank()) "\n${job.companyName}" else ""
                view.findViewById<TextView>(R.id.jobStatus).text = statusText(job) + band
                // Three states, three colours.
                view.findViewById<TextView>(R.id.jobBadge).apply {
                    // A DONE job always gets the done badge and colour, even if it was deleted in
                    // the ERP. An ERROR job keeps the pending text but gets the error colour.
                    val done = job.state == State.DONE
                    text = getString(
                        when {
                            done -> R.string.badge_done
                            job.deletedInErp -> R.string.badge_deleted
                            else -> R.string.badge_pending
                        },
                    )
                    setBackgroundResource(
                        when {
                            done -> R.drawable.bg_badge_ok
                            job.state == State.ERROR || job.deletedInErp -> R.drawable.bg_badge_error
                            else -> R.drawable.bg_badge_pending
                        },
                    )
                }
                // Bulk tick. The row behind it still opens the receipt.
                view.findViewById<CheckBox>(R.id.jobSelect).apply {
                    // Clear the old listener before setting isChecked: a recycled row still holds
                    // the previous job's listener, and setting the box would add or remove that
                    // other job's id.
                    setOnCheckedChangeListener(null)
                    isChecked = selected.contains(job.id)
                    setOnCheckedChangeListener { _, on ->
                        if (on) selected.add(job.id) else selected.remove(job.id)
                        updateBulk()
                    }
                }
                // Set again on every bind, because a recycled row must open the job it shows now
                // and not the one it was first built for.
                listOf(view, view.findViewById<View>(R.id.jobTitle), view.findViewById(R.id.jobStatus)).forEach {
                    it.setOnClickListener { openSummary(job) }
                }
                view.findViewById<View>(R.id.jobView).setOnClickListener { view(job) }
                view.findViewById<View>(R.id.jobErp).apply {
                    // Greyed out until the ERP record exists.
                    alpha = if (job.state == State.DONE && job.shoppingId > 0) 1f else 0.45f
                    setOnClickListener { erp(job) }
                }
                view.findViewById<View>(R.id.jobEdit).apply {
                    setOnClickListener { edit(job) }
                }
                return view
            }
        }
        findViewById<ListView>(R.id.list).apply {
            adapter = this@QueueActivity.adapter
            setOnItemClickListener { _, _, position, _ ->
                openSummary(this@QueueActivity.adapter.getItem(position)!!)
            }
        }

        // Three views onto the same queue.
        findViewById<Button>(R.id.filterAll).setOnClickListener {
            filter = Filter.ALL; render()
        }
        findViewById<Button>(R.id.filterDone).setOnClickListener {
            filter = Filter.DONE; render()
        }
        findViewById<Button>(R.id.filterPending).setOnClickListener {
            filter = Filter.PENDING; render()
        }

        // Tick everything on screen, then tick again to clear.
        findViewById<CheckBox>(R.id.selectAll).setOnClickListener { v ->
            val on = (v as CheckBox).isChecked
            // Touches only the receipts in the current filter. Ticks on receipts hidden by it are
            // kept.
            visibleJobs().forEach { if (on) selected.add(it.id) else selected.remove(it.id) }
            // Redraw the rows so their own boxes show the new selection.
            adapter.notifyDataSetChanged()
            updateBulk()
        }

        findViewById<Button>(R.id.bulk).setOnClickListener { bulkMenu() }

        findViewById<View>(R.id.resync).setOnClickListener {
            // Checked before the worker starts, so an expired session never reaches resync.
            if (store.sessionExpired) { AppMenu.sessionExpired(this); return@setOnClickListener }
            Thread {
                val kept = Pipeline.resync(this)
                runOnUiThread {
                    Toast.makeText(
                        this,
                        if (kept > 0) getString(R.string.resync_done, kept) else getString(R.string.resync_nothing),
                        Toast.LENGTH_SHORT,
                    ).show()
                    load()
                }
            }.start()
        }
    }

    override fun onResume() {
        super.onResume()
        // Listen only while in the foreground. Updates missed while paused are caught by the
        // load() that follows.
        Pipeline.listen(refresh)
        load()
        // Kick the pipeline, then re-check booked receipts in the background.
        Pipeline.kick(this)
        Thread { Pipeline.verifyBooked(this) }.start()
    }

    override fun onPause() {
        super.onPause()
        Pipeline.unlisten(refresh)
    }

    private fun load() {
        Thread {
            val jobs = Pipeline.mine(this)
            runOnUiThread {
                val store = Store(this)
                // A session failure shows up either as the stored flag or as a job error whose
                // text equals the session message.
                if (store.sessionExpired ||
                    jobs.any { it.state == State.ERROR && it.message == getString(R.string.err_session) }
                ) AppMenu.sessionExpired(this)
                all = jobs
                // Drop selections whose receipts are no longer in the list.
                selected.retainAll(jobs.map { it.id }.toSet())
                render()
            }
        }.start()
    }

    private fun render() {
        val done = all.count { it.state == State.DONE }
        val errored = all.count { it.state == State.ERROR }

        // The counts live on the filter buttons.
        findViewById<Button>(R.id.filterAll).text = getString(R.string.filter_all, all.size)
        findViewById<Button>(R.id.filterDone).text = getString(R.string.filter_done, done)
        // Pending means anything not DONE, errors included, to match the PENDING filter. With 10
        // receipts, 6 done and 2 errored, the buttons read 10, 6 and 4, and the summary reads 10,
        // 4 and 2.
        findViewById<Button>(R.id.filterPending).text = getString(R.string.filter_pending, all.size - done)

        // Dim the two that are off, keep the one that is on.
        listOf(R.id.filterAll to Filter.ALL, R.id.filterDone to Filter.DONE, R.id.filterPending to Filter.PENDING)
            .forEach { (id, f) -> findViewById<Button>(id).alpha = if (filter == f) 1f else 0.55f }

        val subset = visibleJobs()

        adapter.clear()
        adapter.addAll(subset)

        findViewById<TextView>(R.id.summary).text =
            getString(R.string.queue_summary, all.size, all.size - done, errored)
        findViewById<View>(R.id.empty).visibility = if (subset.isEmpty()) View.VISIBLE else View.GONE

        updateBulk()
    }

    /** The on-screen slice for the current filter. */
    private fun visibleJobs(): List<Job> = when (filter) {
        Filter.ALL -> all
        Filter.DONE -> all.filter { it.state == State.DONE }
        Filter.PENDING -> all.filter { it.state != State.DONE }
    }

    /** Keep the master tick and the bulk button in step with the selection. */
    private fun updateBulk() {
        val visible = visibleJobs()
        // all() is true on an empty list, so without isNotEmpty() an empty filter would show the
        // master tick as set.
        findViewById<CheckBox>(R.id.selectAll).isChecked =
            visible.isNotEmpty() && visible.all { selected.contains(it.id) }
        findViewById<Button>(R.id.bulk).apply {
            // The count covers every ticked receipt, including those hidden by the current filter,
            // and the bulk action applies to all of them.
            text = if (selected.isEmpty()) getString(R.string.bulk_none)
                   else getString(R.string.bulk_count, selected.size)
            isEnabled = selected.isNotEmpty()
        }
    }

    /** Offer one action to apply to all selected receipts. */
    private fun bulkMenu() {
        // Copy first — the list below can re-render underneath a dialog.
        val ids = selected.toSet()
        if (ids.isEmpty()) return
        val store = Store(this)
        BrandDialog.Builder(this).setTitle(getString(R.string.bulk_title, ids.size))
            .setItems(listOf(
                getString(R.string.bulk_post) to {
                    runBulk { Pipeline.bulkPost(this, ids) }
                },
                getString(R.string.bulk_resync) to {
                    if (store.sessionExpired) AppMenu.sessionExpired(this)
                    else runBulk { Pipeline.BulkResult(Pipeline.resync(this, ids), 0) }
                },
                getString(R.string.bulk_verify) to {
                    runBulk { Pipeline.verify(this, ids) }
                },
                getString(R.string.bulk_discard) to { confirmDiscard(ids) },
            ))
            .setNegativeButton(R.string.cancel).show()
    }

    /** Run one bulk action on a worker and report how much actually happened. */
    private fun runBulk(work: () -> Pipeline.BulkResult) {
        Toast.makeText(this, R.string.bulk_working, Toast.LENGTH_SHORT).show()
        Thread {
            // Any failure becomes a result with nothing done and the exception text as the reason,
            // so the toast and the reload still run.
            val result = try { work() } catch (e: Exception) {
                ErrorReporter.report(this, "warning", "bulk", "Acción masiva fallida: ${e.message}", e)
                // A null message leaves the reason empty, and then no bracketed reason is added to
                // the toast.
                Pipeline.BulkResult(0, 0, e.message.orEmpty())
            }
            runOnUiThread {
                Toast.makeText(
                    this,
                    getString(R.string.bulk_result, result.done, result.skipped) +
                        if (result.reason.isNotEmpty()) " (${result.reason})" else "",
                    Toast.LENGTH_LONG,
                ).show()
                load()
            }
        }.start()
    }

    /** Discarding cannot be undone, so ask first. */
    private fun confirmDiscard(ids: Set<String>) {
        BrandDialog.Builder(this).setTitle(R.string.bulk_discard)
            .setMessage(getString(R.string.bulk_discard_confirm, ids.size))
            .setPositiveButton(R.string.discard, true) {
                Pipeline.discard(this, ids)
                // The discarded ids would otherwise stay ticked until the next load prunes them.
                selected.clear()
                load()
            }
            .setNegativeButton(R.string.cancel).show()
    }

    /** Open the job's accounting record in the ERP. */
    private fun openErp(job: Job) {
        ErpWebActivity.open(this, "/admin/base_model_s/accountingrecords/${job.shoppingId}/change/")
    }

    /** Only valid once there is a reference number to open. */
    internal fun erp(job: Job) {
        if (job.state == State.DONE && job.shoppingId > 0) openErp(job)
        else Toast.makeText(this, R.string.erp_not_booked, Toast.LENGTH_SHORT).show()
    }

    private fun openReview(job: Job) {
        startActivity(Intent(this, ReviewActivity::class.java).putExtra("job", job.id))
    }

    /**
     * The image itself, viewed in another app. Booked receipts go to the ERP
     * instead.
     */
    private fun view(job: Job) {
        // Uses the same booked test as erp(). Only those receipts have a record to open.
        if (job.state == State.DONE && job.shoppingId > 0) { openErp(job); return }

        val intent = Gallery.viewIntent(job.savedUri, job.mime)
        // No viewer, or it fails to start: fall back to the review screen.
        if (intent == null) {
            openReview(job)
            return
        }
        try {
            startActivity(intent)
        } catch (_: Throwable) {
            openReview(job)
        }
    }

    /** Re-open the receipt in the wizard. */
    internal fun edit(job: Job) {
        startActivity(
            Intent(this, WizardActivity::class.java).putExtra("job", job.id),
        )
    }

    /** Everything we know about one receipt, without leaving the app. */
    internal fun openSummary(job: Job) {
        startActivity(Intent(this, SummaryActivity::class.java).putExtra("job", job.id))
    }

    internal fun statusText(job: Job): String = when (job.state) {
        State.QUEUED -> getString(R.string.state_queued)
        State.ANALYZING -> getString(R.string.state_analyzing)
        // A receipt under review that was deleted in the ERP says so here, matching its badge.
        State.REVIEW -> getString(if (job.deletedInErp) R.string.state_deleted else R.string.state_review)
        State.READY_TO_POST, State.POSTING -> getString(R.string.state_ready)
        State.DONE -> getString(R.string.state_done) + (if (job.message.isNotBlank()) " · ${job.message}" else "")
        State.ERROR -> getString(R.string.state_error) + ": ${job.message}"
    }

    companion object {
        /** What a queue row shows as a figure — whole pesos, Colombian format. */
        fun money(value: Double): String {
            // Fractions are rounded to whole pesos, half-even by NumberFormat's default, so 2500.5
            // shows as 2.500 and 2501.5 as 2.502, with the currency sign.
            val format = NumberFormat.getCurrencyInstance(Locale("es", "CO"))
            format.maximumFractionDigits = 0
            return format.format(value)
        }
    }
}
