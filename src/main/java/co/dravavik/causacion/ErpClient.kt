/*
 * Both login variants build a JSON body with a device label and hand it to one private request
 * routine, which POSTs to the login endpoint and turns the HTTP status into a LoginResult. On a
 * 200 reply it reads the token, person, email and default user database id, then walks the
 * accounts array to collect every reachable Scope and find the default company. Any exception on
 * the way, including a network error or malformed or incomplete JSON, becomes a Failure carrying
 * its message.
 */
package co.dravavik.causacion

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Logs in against an ERP site: POST /api/v1/app/login/ → scoped token + every
 *  identity it owns. */
object ErpClient {

    fun login(baseUrl: String, email: String, password: String, deviceName: String): LoginResult {
        // The device name is prefixed with "Causación · ", so a device called Pixel is sent as
        // "Causación · Pixel".
        val body = JSONObject().put("email", email).put("password", password)
            .put("device_name", "Causación · $deviceName")
        return request(baseUrl, body)
    }

    /** `idToken` is a Google ID token, verified by the ERP. */
    fun loginGoogle(baseUrl: String, idToken: String, deviceName: String): LoginResult {
        val body = JSONObject().put("id_token", idToken)
            .put("device_name", "Causación · $deviceName")
        return request(baseUrl, body)
    }

    private fun request(baseUrl: String, body: JSONObject): LoginResult {
        // The whole exchange sits in one try, so a connection error and a missing JSON key both
        // end up as Failure.
        return try {
            val conn = (URL("$baseUrl/api/v1/app/login/").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // errorStream can be null when the server sends no body, which is why the read is
            // null-safe and falls back to an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            // Only exactly 200 is parsed; another 2xx code such as 201 falls through to
            // Failure("HTTP 201").
            when (code) {
                401 -> LoginResult.BadCredentials
                429 -> LoginResult.TooManyAttempts
                200 -> {
                    val json = JSONObject(raw)
                    val defaultDbId = json.getLong("default_user_db_id")
                    val accounts = json.getJSONArray("accounts")
                    val choices = mutableListOf<Scope>()
                    var defaultCompany: Long? = null
                    for (i in 0 until accounts.length()) {
                        val acc = accounts.getJSONObject(i)
                        val dbId = acc.getLong("user_db_id")
                        // If several accounts share the default id, the last one with a company
                        // wins; if none has a non-null company_id, companyId stays null.
                        if (dbId == defaultDbId && !acc.isNull("company_id")) {
                            defaultCompany = acc.getLong("company_id")
                        }
                        val companies = acc.optJSONArray("companies")
                        // An account with a non-empty companies list gives one Scope per company,
                        // using the company name; otherwise a bare company_id gives one Scope
                        // whose label doubles as its name. An account with neither gives no Scope,
                        // so one account with two companies plus one with only company_id 7 yields
                        // three choices.
                        if (companies != null && companies.length() > 0) {
                            for (c in 0 until companies.length()) {
                                val co = companies.getJSONObject(c)
                                choices += Scope(dbId, co.getLong("id"),
                                    acc.optString("label"), co.optString("name"))
                            }
                        } else if (!acc.isNull("company_id")) {
                            choices += Scope(dbId, acc.getLong("company_id"),
                                acc.optString("label"), acc.optString("label"))
                        }
                    }
                    LoginResult.Ok(
                        ErpLogin(
                            token = json.getString("token"),
                            person = json.getString("person"),
                            email = json.getString("email"),
                            userDbId = defaultDbId,
                            companyId = defaultCompany,
                            choices = choices,
                        )
                    )
                }
                else -> LoginResult.Failure("HTTP $code")
            }
        } catch (e: Exception) {
            // Exceptions without a message are reported by their simple class name, for example
            // JSONException.
            LoginResult.Failure(e.message ?: e.javaClass.simpleName)
        }
    }
}
