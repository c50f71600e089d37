package co.dravavik.causacion

import org.json.JSONArray
import org.json.JSONObject

/**
 * Una retención de la empresa, como la dan las filas de `/retention/`: [percentage] sobre
 * la base, nada por debajo de [minimumBase].
 */
data class RetentionRef(
    val id: Long,
    val name: String,
    val percentage: Double,
    val minimumBase: Double = 0.0,
) {
    fun amount(base: Double): Double = if (base < minimumBase) 0.0 else round2(base * percentage / 100)

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("percentage", percentage)
        .put("minimum_base", minimumBase)

    companion object {
        fun fromJson(row: JSONObject): RetentionRef = RetentionRef(
            id = row.getLong("id"),
            name = row.optString("name"),
            percentage = row.optDouble("percentage", 0.0),
            minimumBase = row.optDouble("minimum_base", 0.0),
        )

        /** Lenient list parse, like TaxRef: a malformed row is skipped. */
        fun list(array: JSONArray?): List<RetentionRef> {
            val out = mutableListOf<RetentionRef>()
            for (i in 0 until (array?.length() ?: 0))
                runCatching { out.add(fromJson(array!!.getJSONObject(i))) }
            return out
        }

        fun toJson(list: List<RetentionRef>): JSONArray = JSONArray(list.map { it.toJson() })
    }
}
