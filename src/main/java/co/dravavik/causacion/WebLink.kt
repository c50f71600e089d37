package co.dravavik.causacion

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object WebLink {

    /**
     * Pide al servidor una URL autologueada al panel nativo `/erp/`.
     *
     * Si [adminPath] se pasa, el usuario aterriza directamente en esa
     * página tras el login.
     *
     * @param adminPath path admin de la app destino a donde caer tras el
     *                  login (ej. "/erp/tesoreria/abonos/ver/?id=42"). Si
     *                  es null, cae en `/erp/`.
     * @param token token de sesión que se envía al servidor.
     * @param baseUrl URL base de la API (sin barra final).
     * @param userDbId id de la base de usuario; solo se envía si es mayor que 0.
     * @param companyId id de la empresa; solo se envía si es mayor que 0.
     */
    fun erpPage(
        baseUrl: String,
        token: String,
        adminPath: String?,
        userDbId: Long = 0L,
        companyId: Long = 0L,
    ): Result<String> = try {
        val conn = (URL("$baseUrl/api/v1/app/web-link/").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { out ->
            val payload = JSONObject()
                .put("token", token)
                .put("path", "/erp/")
            if (adminPath != null) payload.put("next", adminPath)
            // Zero or negative ids are left out of the payload.
            if (userDbId > 0) payload.put("user_db_id", userDbId)
            if (companyId > 0) payload.put("company_id", companyId)
            // Kotlin's toByteArray() encodes as UTF-8.
            out.write(payload.toString().toByteArray())
        }
        val code = conn.responseCode
        // errorStream can be null. An empty body then makes the JSON parse below fail, so the
        // message falls back to "HTTP code".
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Only 200 counts as success. Any other code, even another 2xx, goes through error(),
        // which throws.
        when (code) {
            200 -> Result.success(JSONObject(body).getString("url"))
            else -> error(runCatching { JSONObject(body).getString("error") }.getOrElse { "HTTP $code" })
        }
    } catch (e: Exception) {
        // Every exception, including a bad URL, I/O errors or a missing "url" key, becomes a
        // failure, so the function never throws.
        Result.failure(e)
    }
}
