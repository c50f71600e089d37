package co.dravavik.causacion

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Actualización de la app desde el servidor de actualizaciones ([Store.updateUrl]):
 * `version.json` dice la versión más nueva y el nombre de su APK, que se instala con el
 * PackageInstaller.
 */
object Updater {
    private const val ACTION_STATUS = "co.dravavik.causacion.INSTALL_STATUS"

    fun installedName(ctx: Context): String =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?"

    /** Blocking: call it off the main thread. */
    fun run(ctx: Context, url: String): UpdateOutcome = try {
        val base = url.trimEnd('/')
        val info = JSONObject(String(fetch("$base/version.json"), Charsets.UTF_8))
        val latest = info.getString("version_name")
        if (!newer(latest, installedName(ctx))) UpdateOutcome.UpToDate
        else if (!ctx.packageManager.canRequestPackageInstalls()) UpdateOutcome.NeedsPermission
        else {
            install(ctx, fetch(URL(URL("$base/"), info.optString("apk", "app.apk")).toString()))
            UpdateOutcome.Installing(latest)
        }
    } catch (e: Exception) {
        UpdateOutcome.Error(e.message ?: e.javaClass.simpleName)
    }

    /** Numeric parts compared in order: 1.10.0 is newer than 1.9.3. */
    private fun newer(latest: String, installed: String): Boolean {
        val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
        val b = installed.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun fetch(url: String): ByteArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
        }
        if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode} en $url")
        return conn.inputStream.use { it.readBytes() }
    }

    private fun install(ctx: Context, apk: ByteArray) {
        val app = ctx.applicationContext
        // Android asks the user to confirm: the status broadcast carries the screen to open.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // One status, one screen: a later install registers its own receiver.
                app.unregisterReceiver(this)
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null)
                    c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }, IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
        val installer = app.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("causacion.apk", 0, apk.size.toLong()).use { out ->
                out.write(apk)
                session.fsync(out)
            }
            val status = PendingIntent.getBroadcast(app, id, Intent(ACTION_STATUS).setPackage(app.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            session.commit(status.intentSender)
        }
    }

    /** Busca una versión nueva y avisa el resultado. */
    fun checkAndInstall(activity: Activity) = activity.run {
        val store = Store(this)
        Toast.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show()
        Thread {
            // Runs on a worker thread; the outcome is reported on the UI thread.
            val outcome = Updater.run(this, store.updateUrl)
            runOnUiThread {
                when (outcome) {
                    is UpdateOutcome.UpToDate ->
                        Toast.makeText(
                            this, getString(R.string.update_current, Updater.installedName(this)),
                            Toast.LENGTH_LONG
                        ).show()
                    is UpdateOutcome.Installing ->
                        Toast.makeText(
                            this, getString(R.string.update_installing, outcome.versionName),
                            Toast.LENGTH_LONG
                        ).show()
                    UpdateOutcome.NeedsPermission -> {
                        Toast.makeText(
                            this, R.string.update_permission, Toast.LENGTH_LONG
                        ).show()
                        // Opens this app's "install unknown apps" setting, chosen by the package:
                        // URI.
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }
                    is UpdateOutcome.Error -> {
                        ErrorReporter.report(
                            this, "warning", "update",
                            "Falló la actualización: ${outcome.message}"
                        )
                        Toast.makeText(
                            this, getString(R.string.update_error, outcome.message), Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }.start()
    }
}
