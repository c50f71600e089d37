/*
 * A list option whose text adds sub on a second line when sub is non-empty.
 */
package co.dravavik.causacion

import org.json.JSONObject

data class Choice(val label: String, val sub: String, val data: JSONObject) {
    override fun toString(): String = if (sub.isEmpty()) label else "$label\n$sub"
}
