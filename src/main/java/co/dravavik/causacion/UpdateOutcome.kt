package co.dravavik.causacion

/** Resultado de buscar una versión nueva de la app. */
sealed class UpdateOutcome {
    object UpToDate : UpdateOutcome()
    data class Installing(val versionName: String) : UpdateOutcome()
    object NeedsPermission : UpdateOutcome()
    data class Error(val message: String) : UpdateOutcome()
}
