package co.dravavik.causacion

import android.util.Log

/** Bitácora de la app sobre android.util.Log, con una etiqueta común. */
object AppLog {
    fun i(tag: String, msg: String) { Log.i("Causacion/$tag", msg) }
    fun w(tag: String, msg: String) { Log.w("Causacion/$tag", msg) }
}
