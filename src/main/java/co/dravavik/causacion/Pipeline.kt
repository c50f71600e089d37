package co.dravavik.causacion

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Procesa en segundo plano los trabajos del buzón: el estado de cada trabajo
 * decide qué paso sigue.
 */
object Pipeline {
    /**
     * At most two jobs run at once.
     */
    private val pool = Executors.newFixedThreadPool(2)
    private val running = ConcurrentHashMap.newKeySet<String>()
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var appContext: Context? = null

    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }
    /**
     * Listeners always run on the main thread.
     */
    private fun changed() { main.post { listeners.forEach { it() } } }

    /** Pone en marcha todo el trabajo pendiente. */
    fun kick(context: Context) {
        val ctx = context.applicationContext
        // fail, adoptExisting and createSupplier use this context.
        appContext = ctx
        val store = Store(ctx)
        // Without a linked account nothing runs, not even the pending error flush.
        if (!store.linked) return
        val jobs = JobStore(ctx)
        // Si se quedó algún error sin enviar, intentarlo en segundo plano
        if (ErrorReporter.pending(ctx) > 0) pool.execute { ErrorReporter.flush(ctx) }
        for (job in jobs.all()) {
            // El buzón es de la empresa conectada: lo de otra se espera sin tocarlo
            if (otherCompany(store, job)) continue
            val action: ((Job) -> Unit)? = when {
                // A job left in ANALYZING by a restart is analysed again from the start.
                job.state == State.QUEUED || job.state == State.ANALYZING -> { j -> analyze(ctx, j) }
                // Reinicio de la app a medio enviar: se reanuda la creación
                job.state == State.READY_TO_POST || job.state == State.POSTING -> { j -> post(ctx, j) }
                // A finished job only needs its photo sent.
                job.state == State.DONE && job.attachPending -> { j -> attach(ctx, j) }
                else -> null
            }
            action ?: continue
            // Nunca dos invocaciones del mismo trabajo corriendo en paralelo
            if (!running.add(job.id)) continue
            pool.execute {
                try { action(job) } catch (e: Exception) {
                    ErrorReporter.report(ctx, "error", "pipeline",
                        "Fallo inesperado: ${e.message}", e, job)
                } finally {
                    running.remove(job.id)
                    changed()
                }
            }
        }
    }

    // Cada trabajo se atiende contra su propia empresa; sin trabajo, contra
    // la empresa conectada.
    private fun api(store: Store, job: Job? = null): Api {
        val token = store.token ?: throw ApiException(401, "no token")
        // A job with companyId 0 is handled against the connected company.
        return if (job != null && job.companyId > 0)
            Api(store.erpUrl, token, job.userDbId, job.companyId)
        else Api(store.erpUrl, token, store.userDbId, store.companyId)
    }

    /**
     * Jobs with companyId 0 never count as another company's.
     */
    private fun otherCompany(store: Store, job: Job): Boolean =
        job.companyId > 0 &&
            (job.companyId != store.companyId || job.userDbId != store.userDbId)

    /** Lo que corresponde a la empresa conectada: lo de otra queda en espera. */
    fun mine(context: Context): List<Job> {
        val ctx = context.applicationContext
        val store = Store(ctx)
        return JobStore(ctx).all().filterNot { otherCompany(store, it) }
    }

    /** Análisis: la IA lee el comprobante y se precarga la edición. */
    private fun analyze(ctx: Context, job: Job) {
        val store = Store(ctx)
        val jobs = JobStore(ctx)
        // ANALYZING is saved before the network call, so a restart sends the job back through
        // analyze.
        job.state = State.ANALYZING; jobs.save(job); changed()

        val resp: JSONObject = try {
            val payload = api(store, job).multipart(
                "app/causacion/analyze/", emptyMap(), "file",
                "comprobante.${if (job.mime == "application/pdf") "pdf" else "jpg"}",
                job.mime, jobs.photo(job.id).readBytes()
            )
            JSONObject(payload)
        } catch (e: IOException) {
            // Sin conexión: no es un error de fondo, se reintentará solo
            job.state = State.QUEUED; jobs.save(job); return
        } catch (e: ApiException) {
            if (e.status == 402) {
                // runCatching turns a missing or non-JSON body into false.
                val noDocsFlag = runCatching { JSONObject(e.body).optBoolean("no_documents") }
                    .getOrDefault(false)
                // Running out of documents stores the raw body and sets ERROR without calling
                // fail, so nothing is reported.
                if (noDocsFlag) {
                    store.noDocuments = e.body
                    job.state = State.ERROR
                    job.message = ctx.getString(R.string.err_no_documents)
                    jobs.save(job); return
                }
            }
            val msg = if (e.status == 401) ctx.getString(R.string.err_session) else e.message ?: ""
            fail(jobs, job, msg, e.status); return
        } catch (e: JSONException) {
            // A body that is not JSON is no reading: the job fails instead of being analysed again.
            fail(jobs, job, "Sin lectura"); return
        }
        job.analysis = resp

        // An answer without a draft fails the job the same way.
        val draft = resp.optJSONObject("draft") ?: return fail(jobs, job, "Sin lectura")
        if (!draft.optBoolean("is_document")) {
            fail(jobs, job, ctx.getString(R.string.err_not_document)); return
        }

        // Pre-carga: el proveedor reconocido y la partida recordada para él
        val matches = resp.optJSONArray("supplier_matches")
        val edit = JSONObject()
        edit.put("number", draft.optString("invoice_number"))
        // Si la IA no trae fecha, se usa la de hoy
        edit.put("date", draft.optString("date").takeIf { it != "null" && it.isNotEmpty() }
            ?: LocalDate.now().toString())

        if (matches != null && matches.length() > 0) {
            val top = matches.getJSONObject(0)
            edit.put("supplierId", top.getLong("id"))
            edit.put("supplierLabel", top.optString("full_name").trim())
            // La memoria guarda la partida que se usó antes con ese proveedor
            store.memory(top.getLong("id"))?.let { edit.put("target", it.toJson()) }
        }
        if (!edit.has("target")) {
            // Sin memoria: se usa la partida que sugiere la IA
            draft.optJSONObject("suggested_target")?.let {
                edit.put("target", it).put("targetByAi", true)
            }
        }
        // Si la partida es un elemento, se toma la cuenta sugerida por la IA
        if (Target.fromJson(edit.optJSONObject("target"))?.kind == "element") {
            draft.optJSONObject("suggested_account")?.let { edit.put("account", it) }
        }
        job.edit = edit

        // Completar proveedor y forma de pago por defecto
        try {
            // createSupplier can also put the supplier's remembered target into edit, and that
            // replaces an AI target set above.
            if (!edit.has("supplierId")) createSupplier(store, job, draft)
            // The payment method is cached in Store, so the lookup happens only while no method is
            // stored. Every job reuses it afterwards.
            if (store.paymentMethodId <= 0) defaultPaymentMethod(store, job)
        } catch (_: IOException) {
            // Sin conexión: se deja sin completar
        } catch (e: ApiException) {
            ErrorReporter.report(ctx, "warning", "auto",
                "No se pudo completar proveedor/forma de pago: ${e.message}", null, job)
        }
        // This also runs when the lookup failed, so a method stored earlier is still applied.
        if (store.paymentMethodId > 0) {
            edit.put("paymentMethodId", store.paymentMethodId)
                .put("paymentMethodName", store.paymentMethodName)
        }

        // Se envía solo si no hay advertencias que bloqueen y todo está resuelto
        val blocking = setOf("not_a_document", "no_lines", "total_missing",
            "lines_do_not_match_total", "supplier_nit_missing", "possible_duplicate")
        val warnings = draft.optJSONArray("warnings")
        val blockedWarnings = (0 until (warnings?.length() ?: 0))
            .any { warnings!!.getString(it) in blocking }
        // resp.isNull is true both when "duplicate" is absent and when it is JSON null.
        val autoReady = store.autoPost &&
            !blockedWarnings &&
            edit.has("supplierId") && edit.has("target") && edit.has("paymentMethodId") &&
            resp.isNull("duplicate") && DraftMath.linesFrom(draft).isNotEmpty()

        job.state = if (autoReady) State.READY_TO_POST else State.REVIEW
        job.message = ""; jobs.save(job); changed()
        // post runs inline on this thread, still under the running guard.
        if (autoReady) post(ctx, job) else Notifier.needsReview(ctx, job)
    }

    /** Proveedor sin coincidencia: se busca por NIT y, si no existe, se crea. */
    private fun createSupplier(store: Store, job: Job, draft: JSONObject) {
        val supplier = draft.optJSONObject("supplier") ?: return
        // Only digits are kept: "900.123.456-7" becomes "9001234567".
        val nit = supplier.optString("nit").filter { it.isDigit() }
        // Si la IA reconoce otro nombre entre los candidatos, prevalece ese
        val candidate = draft.optJSONArray("supplier_candidates")
            ?.optJSONObject(0)?.optString("name")
        // A blank first candidate name falls back to the supplier name the AI read.
        val name = (candidate ?: "").ifBlank { supplier.optString("name") }.trim()
        // Without both a NIT and a name, no supplier is set, so the job ends in REVIEW.
        if (nit.isEmpty() || name.isEmpty()) return
        val api = api(store, job)
        // Reutilizar el proveedor si ya existe; crearlo si no.
        val existing = api.rows(
            "base_model_s/user/",
            mapOf("identification" to nit, "_fields" to "id,full_name"), 1
        ).firstOrNull()
        val supplierId: Long
        val supplierLabel: String
        if (existing != null) {
            supplierId = existing.getLong("id")
            supplierLabel = existing.optString("full_name").trim()
        } else {
            val created = JSONObject(api.send(
                "POST", "base_model_s/company/",
                JSONObject()
                    .put("first_name", name)
                    .put("identification", nit)
                    .put("type_document", Creator.TYPE_NIT)
            ))
            supplierId = created.getLong("id")
            supplierLabel = created.optString("full_name").ifBlank { name }.trim()
            job.edit.put("supplierCreated", true)
        }
        job.edit.put("supplierId", supplierId).put("supplierLabel", supplierLabel)
        // Un proveedor reconocido trae consigo su partida recordada
        Store(appContext!!).memory(supplierId)?.let { job.edit.put("target", it.toJson()) }
    }

    /** Forma de pago por defecto: efectivo si existe; si no, la primera activa. */
    private fun defaultPaymentMethod(store: Store, job: Job) {
        val methods = api(store, job).rows("base_model_s/paymentmethod/",
            mapOf("active" to "True", "_fields" to "id,name"), 50)
        // The name match ignores case and looks only at the first 50 active methods.
        val pick = methods.firstOrNull { it.optString("name").contains("efectivo", true) }
            ?: methods.firstOrNull() ?: return
        store.paymentMethodId = pick.getLong("id")
        store.paymentMethodName = pick.optString("name")
    }

    /** Creación de la compra a partir de lo consignado. Es la acción riesgosa:
     * si se cae la conexión con la respuesta en el aire, se verifica contra el
     * ERP antes de volver a crear, para no causar dos veces lo mismo. */
    private fun post(ctx: Context, job: Job) {
        val store = Store(ctx)
        val jobs = JobStore(ctx)
        val draft = job.draft ?: return fail(jobs, job, "Sin lectura")
        val edit = job.edit
        // Without a target, the first line that carries a product is used.
        val target = Target.fromJson(edit.optJSONObject("target"))
            ?: DraftMath.effectiveLines(draft, edit).firstNotNullOfOrNull { it.product }
            ?: return fail(jobs, job, ctx.getString(R.string.err_no_target))
        val supplierId = edit.optLong("supplierId")
        val paymentId = edit.optLong("paymentMethodId")
        if (supplierId <= 0 || paymentId <= 0) return fail(jobs, job, ctx.getString(R.string.err_incomplete))

        // A repost clears the mark left by markDeleted.
        edit.put("deletedInErp", false)
        val lines = DraftMath.effectiveLines(draft, edit)
        if (lines.isEmpty()) return fail(jobs, job, ctx.getString(R.string.err_no_lines))

        // POSTING is saved before the request, so after a restart kick resumes through post.
        job.state = State.POSTING; jobs.save(job); changed()
        try {
            // branchId 0 means the session context is not loaded. resync resets it to force a
            // reload here.
            if (store.branchId == 0L) loadContext(store)
            // Si una pasada anterior cayó con la respuesta en el aire, primero
            // se busca la compra en el ERP: crearla otra vez la duplicaría.
            if (edit.optBoolean("unconfirmed") && adoptExisting(store, job, supplierId)) {
                changed(); attach(ctx, job); return
            }
            val number = edit.optString("number")
            // A value in edit overrides the draft's. toLong truncates, so 1234.9 appears as 1234.
            val retefuente = if (edit.has("retefuente")) edit.optDouble("retefuente")
                else draft.optDouble("retefuente", 0.0)
            val reteica = if (edit.has("reteica")) edit.optDouble("reteica")
                else draft.optDouble("reteica", 0.0)
            // Las retenciones entran al comentario de la compra.
            val comment = "Causación · $number" +
                (if (retefuente > 0) " · Retefuente ${retefuente.toLong()}" else "") +
                (if (reteica > 0) " · ReteICA ${reteica.toLong()}" else "")
            val discount = DraftMath.bookedDiscount(draft, edit)
            val payload = DraftMath.payload(
                store, supplierId, edit.optString("date"), number, lines, target,
                paymentId, comment, edit.optJSONObject("account")?.optString("key"),
                RetentionRef.list(edit.optJSONArray("retentions")),
                discount,
                if (discount > 0) discountElementId(store, job) else 0
            )
            // An update does not set attachPending. It attaches only if a photo was already
            // pending.
            if (edit.optBoolean("update") && job.shoppingId > 0) {
                // Compra ya creada: se actualiza en el ERP.
                val answer = JSONObject(api(store, job).send(
                    "PUT", "billing_s/shopping/${job.shoppingId}/", payload))
                edit.put("update", false)
                job.state = State.DONE
                job.message = answer.optString("label")
                jobs.save(job)
                store.remember(supplierId, target)
                changed(); if (job.attachPending) attach(ctx, job); return
            }
            val created = JSONObject(api(store, job).send("POST", "billing_s/shopping/", payload))
            job.shoppingId = created.optLong("id")
            // attachPending is saved together with DONE, so a failed or interrupted attach is
            // retried by kick.
            job.state = State.DONE; job.attachPending = true
            job.message = created.optString("label")
            jobs.save(job)
            store.remember(supplierId, target)
            AppLog.i("pipeline", "Compra ${job.shoppingId} creada")
            Notifier.booked(ctx, job)
            changed()
            attach(ctx, job)
        } catch (e: SocketTimeoutException) {
            // La compra pudo crearse y la respuesta se perdió en el aire
            if (e.message.orEmpty().contains("connect", ignoreCase = true)) {
                job.state = State.READY_TO_POST  // nunca llegó a salir
                jobs.save(job)
            } else {
                job.edit.put("unconfirmed", true)
                fail(jobs, job, ctx.getString(R.string.err_unconfirmed))
            }
        } catch (e: IOException) {
            // Other I/O errors leave READY_TO_POST, and the next kick posts again without a
            // lookup.
            job.state = State.READY_TO_POST; jobs.save(job)
        } catch (e: ApiException) {
            val msg = if (e.status == 401) ctx.getString(R.string.err_session) else e.message ?: ""
            fail(jobs, job, msg, e.status)
        }
    }

    /** Elemento "Descuento": se busca y, si no existe, se crea. */
    private fun discountElementId(store: Store, job: Job): Long {
        val api = api(store, job)
        val found = api.rows("base_model_s/element/",
            mapOf("name__iexact" to "Descuento", "_fields" to "id,name"), 1).firstOrNull()
        // The name match ignores case, so "descuento" is reused too.
        if (found != null) return found.getLong("id")
        val created = JSONObject(api.send(
            "POST", "base_model_s/element/", JSONObject().put("name", "Descuento")))
        return created.getLong("id")
    }

    /** Busca en el ERP una compra ya creada con la misma referencia (número del
     * comprobante), tercero y fecha: si la hay, se adopta y queda pendiente la
     * foto, sin duplicar. */
    private fun adoptExisting(store: Store, job: Job, supplierId: Long): Boolean {
        val number = job.edit.optString("number")
        // A blank number cannot be matched, so post goes on to create the purchase.
        if (number.isBlank()) return false
        val found = api(store, job).rows(
            "billing_s/shopping/",
            mapOf("reference" to number, "user" to supplierId.toString(),
                "date" to job.edit.optString("date"), "_fields" to "id,label"), 2
        ).firstOrNull() ?: run { job.edit.put("unconfirmed", false); return false }
        job.shoppingId = found.optLong("id")
        job.state = State.DONE
        job.attachPending = true
        job.message = found.optString("label")
        job.edit.put("unconfirmed", false)
        JobStore(appContext!!).save(job)
        return true
    }

    /** Adjunta el comprobante a la compra. Sin conexión queda pendiente y se reintenta. */
    private fun attach(ctx: Context, job: Job) {
        val store = Store(ctx)
        val jobs = JobStore(ctx)
        try {
            api(store, job).multipart(
                "app/causacion/attach/",
                mapOf("shopping_id" to job.shoppingId.toString(),
                    "comment" to "Causación · ${job.number}"),
                "file",
                "comprobante-${job.shoppingId}.${if (job.mime == "application/pdf") "pdf" else "jpg"}",
                job.mime, jobs.photo(job.id).readBytes()
            )
            // A rejected attach also clears attachPending, so it is not retried on every kick. The
            // message keeps the purchase id.
            job.attachPending = false
            jobs.save(job)
        } catch (_: IOException) {
            // Se quedará pendiente y el siguiente recorrido lo reintentará
        } catch (e: ApiException) {
            ErrorReporter.report(ctx, "warning", "attach",
                "No se pudo adjuntar la foto de la compra ${job.shoppingId}: ${e.message}", null, job)
            job.attachPending = false
            job.message = ctx.getString(R.string.err_attach, job.shoppingId)
            jobs.save(job)
        }
    }

    private fun fail(jobs: JobStore, job: Job, message: String, status: Int = 0) {
        job.state = State.ERROR
        job.message = message
        jobs.save(job)
        appContext?.let {
            // Un 401 es la sesión vencida, no un error que reportar.
            if (status == 401) {
                Store(it).sessionExpired = true
            } else {
                ErrorReporter.report(it, "error", "pipeline", message, null, job)
            }
        }
    }

    /**
     * verify puts checked jobs in done and failures in skipped.
     */
    data class BulkResult(val done: Int, val skipped: Int, val reason: String = "")

    /** Reintenta lo que quedó con error (o en revisión de un análisis sin
     * partida sugerida) contra la lógica actual. Lo que quedó listo vuelve a
     * enviarse solo; el resto se revisa en pantalla. Con [only], únicamente se
     * toca lo seleccionado. Devuelve cuántos trabajos quedan en marcha. */
    fun resync(context: Context, only: Set<String>? = null): Int {
        val ctx = context.applicationContext
        val jobs = JobStore(ctx)
        val store = Store(ctx)
        var count = 0
        for (job in jobs.all()) {
            if (only != null && job.id !in only || otherCompany(store, job)) continue
            val before = job.state
            // En revisión con un análisis que no trae partida sugerida
            val stale = job.state == State.REVIEW &&
                job.analysis?.optJSONObject("draft")?.has("suggested_target") == false
            if (job.state == State.ERROR || stale) {
                val ready = job.analysis != null && job.edit.optJSONObject("target") != null &&
                    job.edit.optLong("supplierId") > 0 && job.edit.optLong("paymentMethodId") > 0
                job.state = when {
                    job.analysis == null -> State.QUEUED
                    // A job, whether in ERROR or stale REVIEW, whose analysis lacks
                    // suggested_target is analysed again from scratch.
                    job.analysis?.optJSONObject("draft")?.has("suggested_target") == false -> State.QUEUED
                    ready -> State.READY_TO_POST
                    else -> State.REVIEW
                }
                job.message = ""
                jobs.save(job)
            }
            // The count covers jobs that changed state or are still in flight, including photos
            // pending on finished jobs.
            if (job.state != before ||
                job.state in listOf(State.QUEUED, State.READY_TO_POST, State.ANALYZING, State.POSTING) ||
                (job.state == State.DONE && job.attachPending)
            ) count++
        }
        /**
         * This forces post to reload user, company and branch before creating anything.
         */
        Store(ctx).branchId = 0L
        kick(ctx)
        return count
    }

    /** Deja listos para enviar los seleccionados que estén completos; de los
     * que no, se cuenta y se da el primer motivo. */
    fun bulkPost(context: Context, ids: Set<String>): BulkResult {
        val ctx = context.applicationContext
        val jobs = JobStore(ctx)
        val selected = jobs.all().filter { it.id in ids }
        var queued = 0; var skipped = 0; var reason = ""
        for (job in selected) {
            if (job.state != State.REVIEW && job.state != State.ERROR) {
                // DONE jobs are ignored quietly. Jobs in any other state count as skipped.
                if (job.state != State.DONE) skipped++
                continue
            }
            val draft = job.draft
            // Checks run in this order, and only the first missing field of the first failing job
            // becomes the reason.
            val missing = when {
                draft == null -> "sin lectura"
                job.edit.optLong("supplierId") <= 0 -> "falta el proveedor"
                job.edit.optJSONObject("target") == null -> "falta el producto o la cuenta"
                job.edit.optLong("paymentMethodId") <= 0 -> "falta la forma de pago"
                DraftMath.effectiveLines(draft, job.edit).isEmpty() -> "sin líneas"
                else -> null
            }
            if (missing != null) {
                skipped++
                if (reason.isEmpty()) reason = missing
                continue
            }
            job.state = State.READY_TO_POST
            job.message = ""
            jobs.save(job)
            queued++
        }
        kick(ctx)
        return BulkResult(queued, skipped, reason)
    }

    /** Verifica contra el ERP las causaciones seleccionadas. Si una pendiente
     * ya estaba cargada, se enlaza por referencia y proveedor; si una enviada
     * ya no existe, se marca y queda lista para enviarla otra vez. */
    fun verify(context: Context, ids: Set<String>): BulkResult {
        val ctx = context.applicationContext
        // adoptExisting saves through appContext, so it is set here even when kick has not run.
        appContext = ctx
        val store = Store(ctx)
        val jobs = JobStore(ctx)
        val selected = jobs.all().filter { it.id in ids }
        var checked = 0; var failed = 0; var reason = ""
        for (job in selected) {
            // Cada causación contra su propia empresa: si es de otra no se
            // toca, así no se marca eliminada por error.
            if (otherCompany(store, job)) {
                failed++
                if (reason.isEmpty()) reason = "es de otra empresa: cámbiala en el menú"
                continue
            }
            try {
                if (job.state == State.DONE && job.shoppingId > 0) {
                    // Enviada: ¿sigue viva en el ERP?
                    val found = api(store, job).rows("billing_s/shopping/",
                        mapOf("id" to job.shoppingId.toString(), "_fields" to "id"), 1)
                    if (found.isEmpty()) markDeleted(jobs, job)
                } else if (job.state != State.DONE && job.edit.optLong("supplierId") > 0) {
                    // Pendiente que quizá ya se cargó y quedó en el ERP
                    adoptExisting(store, job, job.edit.optLong("supplierId"))
                }
                checked++
            } catch (e: Exception) {
                failed++
                if (reason.isEmpty()) reason = e.message ?: ""
            }
        }
        changed()
        return BulkResult(checked, failed, reason)
    }

    private fun markDeleted(jobs: JobStore, job: Job) {
        job.state = State.REVIEW
        job.shoppingId = 0
        job.attachPending = false
        job.edit.put("deletedInErp", true)
        job.message = "Eliminado en el ERP"
        jobs.save(job)
    }

    private var lastVerification = 0L

    /** Comprueba que las compras enviadas de la empresa conectada sigan en el
     * ERP; las que ya no estén se marcan como eliminadas. Salvo con [force],
     * no se repite antes de un minuto desde la última vez. */
    fun verifyBooked(context: Context, force: Boolean = false) {
        val ctx = context.applicationContext
        val now = System.currentTimeMillis()
        // Within a minute of the last check nothing is queried, unless force is set.
        if (!force && now - lastVerification < 60_000) return
        lastVerification = now
        val store = Store(ctx)
        if (!store.linked) return
        val jobs = JobStore(ctx)
        val booked = jobs.all().filter {
            it.state == State.DONE && it.shoppingId > 0 && !otherCompany(store, it)
        }
        if (booked.isEmpty()) return
        var changed = false
        // Por empresa, en bloque: una sola consulta por negocio.
        for (group in booked.groupBy { it.userDbId to it.companyId }.values) {
            val ids = group.map { it.shoppingId }.distinct()
            val alive = try {
                val rows = api(store, group.first()).rows("billing_s/shopping/",
                    mapOf("id__in" to ids.joinToString(","), "_fields" to "id"), ids.size.coerceAtLeast(1))
                rows.map { it.getLong("id") }.toSet()
            } catch (_: Exception) { continue }   // sin red: se consulta la próxima
            for (job in group) if (job.shoppingId !in alive) {
                markDeleted(jobs, job)
                changed = true
            }
        }
        if (changed) main.post { listeners.forEach { it() } }
    }

    /** Descarta los trabajos seleccionados. Devuelve cuántos eran. */
    fun discard(context: Context, ids: Set<String>): Int {
        val ctx = context.applicationContext
        val jobs = JobStore(ctx)
        val selected = jobs.all().filter { it.id in ids }
        // Jobs are deleted whatever their state, including ones running now.
        for (j in selected) jobs.delete(j.id)
        return selected.size
    }

    /** Resuelve usuario, empresa y sucursal de la sesión. */
    fun loadContext(store: Store) {
        val api = api(store)
        val me = JSONObject(api.get("me/", version = "v2"))
        store.userDbId = me.getLong("user_db_id")
        store.companyId = me.getJSONObject("company").getLong("id")
        store.userId = me.getJSONObject("user").getLong("id")
        // Sucursal: la del usuario en la empresa; si no la tiene, la de menor id
        val user = JSONObject(api.get(
            "base_model_s/user/${store.userId}/", mapOf("_fields" to "id,branch")))
        var branch = user.optJSONObject("branch")?.optLong("id", 0L) ?: 0L
        if (branch == 0L) {
            val branches = api.rows("base_model_s/branch/", mapOf("_fields" to "id,name"), 50)
            // The smallest id among the first 50 branches is used. With none, it stays 0.
            branch = branches.map { it.getLong("id") }.minOrNull() ?: 0L
        }
        store.branchId = branch
    }
}
