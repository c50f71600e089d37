package co.dravavik.causacion

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

class CausacionApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Handlers de errores no atrapados antes que nada mas.
        ErrorReporter.install(this)
        // Barrer el residuo de trabajos viejos al arrancar, fuera del hilo
        // principal.
        Thread { JobStore(this).prune() }.start()
        // Despertar el pipeline cuando vuelve la red.
        val main = Handler(Looper.getMainLooper())
        // Registration failure is only logged so app start continues; the periodic sweep still
        // runs.
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Pipeline.kick(this@CausacionApp)
                }
            })
        } catch (e: Exception) {
            AppLog.w("app", "No se pudo vigilar la red: ${e.message}")
        }
        // Barrido periodico por si el callback de red se perdio:
        // a los 15s del arranque y luego cada 60s.
        main.postDelayed(object : Runnable {
            override fun run() {
                Pipeline.kick(this@CausacionApp)
                // Reschedules itself, so kicks happen at 15 s, 75 s, 135 s and so on while the
                // process lives.
                main.postDelayed(this, 60000L)
            }
        }, 15000L)
    }
}
