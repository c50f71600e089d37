/*
 * Orders JSON rows so that those whose tax_type id is "01" sort before all others.
 */
package co.dravavik.causacion

import org.json.JSONObject

class TaxTypeDescendingComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val bKey = b.optJSONObject("tax_type")?.optString("id") == "01"
        val aKey = a.optJSONObject("tax_type")?.optString("id") == "01"
        // Rows without tax_type count as non-matching; comparing b before a puts matching rows
        // first.
        return compareValues(bKey, aKey)
    }
}
