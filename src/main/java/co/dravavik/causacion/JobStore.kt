package co.dravavik.causacion

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** Almacén de trabajos en filesDir/jobs: <id>.json por metadatos + <id>.bin con la
 *  foto cruda. */
class JobStore(context: Context) {
    private val appContext = context.applicationContext
    private val dir = File(appContext.filesDir, "jobs").apply { mkdirs() }

    private fun meta(id: String) = File(dir, "$id.json")
    fun photo(id: String) = File(dir, "$id.bin")

    @Synchronized
    fun create(photoBytes: ByteArray, mime: String): Job {
        val s = Store(appContext)
        val job = Job(UUID.randomUUID().toString(), State.QUEUED, System.currentTimeMillis(),
            mime = mime, userDbId = s.userDbId, companyId = s.companyId, companyName = s.companyName)
        // The photo is written before the metadata, so a job that is listed has its photo file.
        photo(job.id).writeBytes(photoBytes)
        // Copia a la Galería; si falla, el job queda sin savedUri.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(job.createdAt))
        // The Gallery name combines the timestamp with the first 6 characters of the id.
        job.savedUri = Gallery.save(appContext, photoBytes, mime, "comprobante_${stamp}_${job.id.take(6)}") ?: ""
        save(job)
        return job
    }

    @Synchronized
    fun save(job: Job) {
        val tmp = File(dir, "${job.id}.tmp")
        tmp.writeText(job.toJson().toString())
        // Writing to a temporary file and renaming keeps readers from seeing half-written JSON.
        // all() ignores .tmp files.
        tmp.renameTo(meta(job.id))
    }

    @Synchronized
    fun get(id: String): Job? =
        meta(id).takeIf { it.exists() }?.let { runCatching { Job.fromJson(JSONObject(it.readText())) }.getOrNull() }

    /** Todos los trabajos, más recientes primero. */
    @Synchronized
    fun all(): List<Job> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { Job.fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.createdAt }

    @Synchronized
    fun delete(id: String) {
        // Metadata goes first, so a half-deleted job no longer shows up in all().
        meta(id).delete()
        photo(id).delete()
    }

    /** Depura: quita trabajos terminados de más de 7 días que no tengan un adjunto pendiente. */
    @Synchronized
    fun prune() {
        // 7 × 24 × 3,600,000 = 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - 7L * 24 * 3600_000
        all().filter {
            // Jobs with an attachment still pending are kept at any age.
            it.state == State.DONE && !it.attachPending && it.createdAt < cutoff
        }.forEach { delete(it.id) }
    }
}
