package co.dravavik.causacion

/**
 * Una acción de crear con su etiqueta y la función que la ejecuta
 * con el texto dado.
 */
data class CreateAction(val label: String, val run: (String) -> Unit)
