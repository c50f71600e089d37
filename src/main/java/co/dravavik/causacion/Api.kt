package co.dravavik.causacion

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente REST del ERP: `"$erpUrl/api/$version/$path"`, con el token y el alcance elegido
 * (user_db_id y empresa) en cada llamada. Un no 2xx lanza [ApiException]; un fallo de red
 * sigue siendo IOException.
 */
class Api(
    private val erpUrl: String,
    private val erpToken: String,
    private val userDbId: Long,
    private val companyId: Long,
) {
    /** Filas de un listado: la lista `results`, o el arreglo si el ERP responde uno. */
    fun rows(path: String, params: Map<String, String>, limit: Int): List<JSONObject> {
        val body = get(path, params + ("limit" to limit.toString())).trim()
        val array = if (body.startsWith("[")) JSONArray(body)
            else JSONObject(body).optJSONArray("results") ?: JSONArray()
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun get(path: String, params: Map<String, String> = emptyMap(), version: String = "v1"): String =
        call("GET", url(path, params, version), null, null)

    fun send(method: String, path: String, body: JSONObject): String =
        call(method, url(path, emptyMap(), "v1"), "application/json", body.toString().toByteArray())

    fun multipart(
        path: String,
        fields: Map<String, String>,
        fileField: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
    ): String {
        val boundary = "causacion${System.nanoTime()}"
        val out = ByteArrayOutputStream()
        fun text(value: String) = out.write(value.toByteArray())
        for ((name, value) in fields) {
            text("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        text("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"$fileName\"\r\n")
        text("Content-Type: $mime\r\n\r\n")
        out.write(bytes)
        text("\r\n--$boundary--\r\n")
        return call("POST", url(path, emptyMap(), "v1"), "multipart/form-data; boundary=$boundary", out.toByteArray())
    }

    private fun url(path: String, params: Map<String, String>, version: String): String {
        val query = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        return "$erpUrl/api/$version/$path" + if (query.isEmpty()) "" else "?$query"
    }

    private fun call(method: String, url: String, contentType: String?, body: ByteArray?): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // HttpURLConnection has no PATCH: it travels as POST with the override header.
            requestMethod = if (method == "PATCH") "POST" else method
            if (method == "PATCH") setRequestProperty("X-HTTP-Method-Override", "PATCH")
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Token $erpToken")
            if (userDbId > 0) setRequestProperty("X-User-Db-Id", userDbId.toString())
            if (companyId > 0) setRequestProperty("X-Company-Id", companyId.toString())
        }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // The ERP's own words when it sends them, else the bare status.
            val said = runCatching {
                JSONObject(raw).let { it.optString("detail").ifEmpty { it.optString("error") } }
            }.getOrDefault("")
            throw ApiException(code, said.ifEmpty { "HTTP $code" }, raw)
        }
        return raw
    }
}
