package co.dravavik.causacion

import org.json.JSONObject

/**
 * Where a document is filed: [kind] is [ELEMENT] or [ACCOUNT], [key] the
 * target's key and [label] its display text.
 */
data class Target(val kind: String, val key: String, val label: String) {

    fun toJson(): JSONObject =
        JSONObject().put("kind", kind).put("key", key).put("label", label)

    companion object {
        const val ELEMENT = "element"
        const val ACCOUNT = "account"

        fun fromJson(o: JSONObject?): Target? =
            if (o == null || !o.has("key")) null
            else Target(o.optString("kind", ACCOUNT), o.getString("key"), o.optString("label"))
    }
}
