package co.dravavik.causacion

import org.json.JSONObject

/** Un comprobante en el pipeline. Se persiste como JSON en el almacén. */
class Job(
    val id: String,
    var state: State,
    val createdAt: Long,
    var message: String = "",
    /** Resultado del análisis; incluye el borrador en "draft". */
    var analysis: JSONObject? = null,
    /** Ajustes del usuario sobre el borrador. */
    var edit: JSONObject = JSONObject(),
    var shoppingId: Long = 0,
    var attachPending: Boolean = false,
    /** MIME de la foto guardada en <id>.bin. */
    val mime: String = "image/jpeg",
    /** URI de la copia en la Galería; vacío si no se pudo. */
    var savedUri: String = "",
    var userDbId: Long = 0,
    var companyId: Long = 0,
    var companyName: String = "",
) {
    /**
     * Null when there is no analysis or it has no "draft" object.
     */
    val draft: JSONObject? get() = analysis?.optJSONObject("draft")
    val supplierLabel: String
        get() = edit.optString("supplierLabel").ifEmpty {
            // Falls back to "" when the draft or its supplier is missing.
            draft?.optJSONObject("supplier")?.optString("name") ?: ""
        }
    val number: String get() = edit.optString("number")
    val deletedInErp: Boolean get() = edit.optBoolean("deletedInErp")
    /** Neto a pagar según las líneas efectivas; si no hay ninguna, el total del borrador. */
    val total: Double
        get() {
            // No draft means a total of zero.
            val d = draft ?: return 0.0
            // With no effective lines, the draft's own total is used, or 0.0 if it has none.
            return if (DraftMath.effectiveLines(d, edit).isEmpty()) d.optDouble("total", 0.0)
            else DraftMath.net(d, edit)
        }

    /**
     * A missing analysis is written as explicit JSON null so the key is always present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("state", state.name)
        .put("createdAt", createdAt)
        .put("message", message)
        .put("analysis", analysis ?: JSONObject.NULL)
        .put("edit", edit)
        .put("shoppingId", shoppingId)
        .put("attachPending", attachPending)
        .put("mime", mime)
        .put("savedUri", savedUri)
        .put("userDbId", userDbId)
        .put("companyId", companyId)
        .put("companyName", companyName)

    companion object {
        // id, state and createdAt are required and throw if absent. An unknown state name also
        // throws. Every other field falls back to a default.
        fun fromJson(o: JSONObject): Job = Job(
            id = o.getString("id"),
            state = State.valueOf(o.getString("state")),
            createdAt = o.getLong("createdAt"),
            message = o.optString("message"),
            analysis = o.optJSONObject("analysis"),
            edit = o.optJSONObject("edit") ?: JSONObject(),
            shoppingId = o.optLong("shoppingId"),
            attachPending = o.optBoolean("attachPending"),
            mime = o.optString("mime", "image/jpeg"),
            savedUri = o.optString("savedUri"),
            userDbId = o.optLong("userDbId"),
            companyId = o.optLong("companyId"),
            companyName = o.optString("companyName"),
        )
    }
}
