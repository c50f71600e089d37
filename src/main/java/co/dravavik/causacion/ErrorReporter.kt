package co.dravavik.causacion

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Reportes de error: cada uno (y cada cierre inesperado) se guarda en filesDir/reports
 * hasta que el ERP lo recibe; lo que no se pudo enviar queda pendiente.
 */
object ErrorReporter {

    private fun dir(ctx: Context) = File(ctx.applicationContext.filesDir, "reports").apply { mkdirs() }

    /** Los cierres no atrapados se guardan antes de que el proceso muera. */
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { report(app, "crash", "uncaught", "${thread.name}: ${error.message}", error) }
            previous?.uncaughtException(thread, error)
        }
    }

    fun report(
        ctx: Context,
        level: String,
        tag: String,
        message: String,
        error: Throwable? = null,
        job: Job? = null,
    ) {
        AppLog.w(tag, "$level: $message")
        val entry = JSONObject()
            .put("level", level)
            .put("tag", tag)
            .put("message", message)
            .put("stack", error?.stackTraceToString() ?: "")
            .put("job", job?.id ?: "")
            .put("state", job?.state?.name ?: "")
            .put("version", Updater.installedName(ctx))
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("at", System.currentTimeMillis())
        File(dir(ctx), "${System.currentTimeMillis()}-${UUID.randomUUID()}.json").writeText(entry.toString())
    }

    fun pending(ctx: Context): Int = dir(ctx).listFiles()?.size ?: 0

    /** Envía los pendientes al ERP; cada uno se borra solo cuando el ERP lo recibió. */
    @Synchronized
    fun flush(ctx: Context) {
        val api = Store(ctx).api()
        for (file in dir(ctx).listFiles()?.sortedBy { it.name } ?: emptyList()) {
            runCatching {
                api.send("POST", "app/causacion/errors/", JSONObject(file.readText()))
                file.delete()
            }
        }
    }
}
