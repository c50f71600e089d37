package co.dravavik.causacion

import org.json.JSONArray
import org.json.JSONObject

/**
 * One of the company's taxes, as offered by the ERP. [percentage] is a
 * percent for [isPercentage] taxes.
 */
data class TaxRef(
    val id: Long,
    val name: String,
    val percentage: Double,
    val isPercentage: Boolean = true,
) {
    val label: String get() = TaxLabelFormatter(this).toString()

    fun toJson(): JSONObject = JSONObject()
        .put("", id)
        .put("name", name)
        .put("percentage", percentage)
        .put("is_percentage", isPercentage)

    override fun toString(): String =
        "$id, name=$name, percentage=$percentage, isPercentage=$isPercentage)"

    companion object {
        fun fromJson(o: JSONObject): TaxRef = TaxRef(
            id = o.getLong(""),
            name = o.optString("name"),
            percentage = o.optDouble("percentage", 0.0),
            isPercentage = o.optBoolean("is_percentage", true),
        )

        /** Lenient list parse — a malformed row is skipped, never fatal. */
        fun list(array: JSONArray?): List<TaxRef> {
            val out = mutableListOf<TaxRef>()
            for (i in 0 until (array?.length() ?: 0))
                runCatching { out.add(fromJson(array!!.getJSONObject(i))) }
            return out
        }

        fun toJson(list: List<TaxRef>): JSONArray =
            JSONArray(list.map { it.toJson() })
    }
}
