// Stand-in for the ERP server the app is a client of: NOT the real ERP. An HTTP server on
// 127.0.0.1 (free port) with in-memory records seeded from erp-seed.json, answering the calls the
// app makes: login, web link, REST listings / creates / updates, receipt analysis, attachments,
// document balance and error reports. The ERP's receipt reader (an AI) cannot be had: it answers
// with the drafts its operator queues; supplier matches, duplicates and the document balance are
// computed here from the records.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class ErpStandIn private constructor(seed: JSONObject) {
    /** A call as received (PATCH already resolved from its override header); companyId 0 = no scope. */
    data class Req(val method: String, val path: String, val query: Map<String, String>, val companyId: Long, val body: JSONObject?)
    /** An uploaded file: a receipt sent to analyze, or a purchase's attachment (with its comment). */
    class Upload(val name: String, val mime: String, val bytes: ByteArray, val comment: String = "")

    private class Fail(val code: Int, val json: JSONObject) : Exception(json.toString())
    private class Part(val fileName: String?, val mime: String, val bytes: ByteArray)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    private val companies = seed.getJSONArray("companies").objects().associateBy { it.getLong("id") }
    private val logins = seed.getJSONArray("logins").objects()
    private val packs = seed.getJSONArray("packs").objects()
    private val buyPath = seed.getString("buy_path")
    private val records = HashMap<String, MutableList<JSONObject>>()
    private val nextId = HashMap<String, Long>()
    private val tokens = HashMap<String, JSONObject>()       // token -> login
    private val failures = HashMap<String, Int>()            // e-mail -> failed logins in a row
    private val drafts = ArrayDeque<JSONObject>()
    private val attached = HashMap<Long, MutableList<Upload>>()
    private val errorReports = mutableListOf<JSONObject>()
    private val uploaded = mutableListOf<Upload>()
    private val requestLog = mutableListOf<Req>()
    private val handoverLog = mutableListOf<JSONObject>()

    init {
        val seeded = seed.getJSONObject("records")
        for (coll in seeded.keys()) {
            records[coll] = seeded.getJSONArray(coll).objects().toMutableList()
            nextId[coll] = (records.getValue(coll).maxOfOrNull { it.getLong("id") } ?: 0L) + 1
        }
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    // --- Operator ------------------------------------------------------------------------------

    /** The next receipt analysis answers with this draft (first queued, first served). */
    @Synchronized fun queueDraft(draft: JSONObject) { drafts.addLast(JSONObject(draft.toString())) }
    @Synchronized fun setDocuments(companyId: Long, n: Int) { companies.getValue(companyId).put("documents", n) }
    /** A password changed in the ERP. */
    @Synchronized fun setPassword(email: String, newPassword: String) {
        logins.first { it.getString("email").equals(email, true) }.put("password", newPassword)
    }
    /** Copies of a collection's records, e.g. "base_model_s/user" (third parties and users). */
    @Synchronized fun rows(collection: String): List<JSONObject> = records.getValue(collection).map { JSONObject(it.toString()) }
    fun shoppings(): List<JSONObject> = rows(SHOPPING)
    @Synchronized fun deleteShopping(id: Long) { records.getValue(SHOPPING).removeAll { it.getLong("id") == id } }
    /** Adds a purchase as if booked in the ERP itself (company from company_id or company, else 1). */
    @Synchronized fun addShopping(json: JSONObject): JSONObject {
        val rec = JSONObject(json.toString()).put("id", nextId.getValue(SHOPPING))
            .put("company_id", json.optLong("company_id", json.optLong("company", 1)))
        nextId[SHOPPING] = rec.getLong("id") + 1
        touch(SHOPPING, rec)
        records.getValue(SHOPPING) += rec
        return JSONObject(rec.toString())
    }
    @Synchronized fun attachments(shoppingId: Long): List<Upload> = attached[shoppingId].orEmpty().toList()
    @Synchronized fun errors(): List<JSONObject> = errorReports.toList()
    @Synchronized fun uploads(): List<Upload> = uploaded.toList()
    @Synchronized fun requests(): List<Req> = requestLog.toList()
    /** Every web-link handover: the request's fields plus the ticket given. */
    @Synchronized fun handovers(): List<JSONObject> = handoverLog.toList()

    // --- HTTP ----------------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val (code, type, text) = try {
            synchronized(this) { route(ex) }
        } catch (f: Fail) {
            Triple(f.code, JSON, f.json.toString())
        } catch (e: Exception) {
            Triple(500, JSON, JSONObject().put("detail", e.toString()).toString())
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Triple<Int, String, String> {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        if (path == "/app/enter/") return enter(query["ticket"])
        val rest = Regex("^/api/v[12]/(.*?)/?$").find(path)?.groupValues?.get(1) ?: fail(404, "No encontrado.")
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val parts = if (type.startsWith("multipart/")) multipart(raw, type.substringAfter("boundary=")) else emptyMap()
        val body = when {
            type.startsWith("multipart/") ->
                JSONObject(parts.filterValues { it.fileName == null }.mapValues { String(it.value.bytes) })
            raw.isNotEmpty() -> JSONObject(String(raw))
            else -> null
        }
        if (rest == "app/login" || rest == "app/web-link") {
            requestLog += Req(method, path, query, body?.optLong("company_id") ?: 0, body)
            return if (rest == "app/login") login(body ?: fail(400, "Sin datos.")) else webLink(body ?: fail(400, "Sin datos."))
        }
        val login = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Token ").trim()]
        val company = login?.let { scope(it, ex.requestHeaders.getFirst("X-User-Db-Id"), ex.requestHeaders.getFirst("X-Company-Id")) }
        requestLog += Req(method, path, query, company?.getLong("id") ?: 0, body)
        if (login == null) fail(401, "Credenciales de autenticación no válidas.")
        if (company == null) fail(403, "Sin acceso a esa empresa.")
        return when (rest) {
            "me" -> ok(me(login, company))
            "app/causacion/analyze" -> ok(analyze(company, parts["file"] ?: fail(400, "Falta el archivo.")))
            "app/causacion/attach" -> ok(attach(company, body!!, parts["file"] ?: fail(400, "Falta el archivo.")))
            "app/causacion/documents" -> ok(documents(company))
            "app/causacion/errors" -> { errorReports += body ?: fail(400, "Sin datos."); ok(JSONObject().put("ok", true), 201) }
            else -> ok(crud(method, rest, query, company, body))
        }
    }

    private fun ok(json: JSONObject, code: Int = 200) = Triple(code, JSON, json.toString())
    private fun fail(code: Int, message: String, key: String = "detail"): Nothing = throw Fail(code, JSONObject().put(key, message))

    /** The company the call works on: the headers' scope, or the login's default; null if out of reach. */
    private fun scope(login: JSONObject, userDbId: String?, companyId: String?): JSONObject? {
        val reach = login.getJSONArray("accounts").objects().flatMap { a ->
            a.getJSONArray("companies").longs().map { a.getLong("user_db_id") to it }
        }
        val id = companyId?.toLongOrNull() ?: reach.first().second
        val db = userDbId?.toLongOrNull() ?: companies[id]?.getLong("user_db_id")
        return if ((db to id) in reach) companies[id] else null
    }

    private fun login(body: JSONObject): Triple<Int, String, String> {
        val login = if (body.has("id_token")) {
            // Unsigned JWT of the Google sign-in stand-in: header.payload.signature, payload has email.
            val email = runCatching {
                JSONObject(String(Base64.getUrlDecoder().decode(body.getString("id_token").split(".")[1]))).getString("email")
            }.getOrNull()
            logins.firstOrNull { email != null && it.optString("google").equals(email, true) }
                ?: fail(401, "La cuenta de Google no está vinculada.")
        } else {
            val email = body.optString("email").trim().lowercase()
            if ((failures[email] ?: 0) >= 5) fail(429, "Demasiados intentos fallidos. Intenta más tarde.")
            val found = logins.firstOrNull { it.getString("email") == email && it.getString("password") == body.optString("password") }
            if (found == null) {
                failures[email] = (failures[email] ?: 0) + 1
                fail(401, "Correo o contraseña incorrectos.")
            }
            failures.remove(email)
            found
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = login
        val accounts = login.getJSONArray("accounts").objects().map { a ->
            val reached = a.getJSONArray("companies").longs().map { companies.getValue(it) }
            JSONObject().put("user_db_id", a.getLong("user_db_id")).put("company_id", reached.first().getLong("id"))
                .put("label", a.getString("label"))
                .put("companies", JSONArray(reached.map { JSONObject().put("id", it.getLong("id")).put("name", it.getString("name")) }))
        }
        return ok(JSONObject().put("token", token).put("person", login.getString("person"))
            .put("email", login.getString("email")).put("default_user_db_id", accounts.first().getLong("user_db_id"))
            .put("accounts", JSONArray(accounts)))
    }

    private fun webLink(body: JSONObject): Triple<Int, String, String> {
        if (body.optString("token") !in tokens) fail(401, "La sesión no es válida.", "error")
        val ticket = UUID.randomUUID().toString().replace("-", "")
        val next = body.optString("next").ifEmpty { body.optString("path", "/erp/") }
        handoverLog += JSONObject(body.toString()).put("ticket", ticket)
        return ok(JSONObject().put("url", "$url/app/enter/?ticket=$ticket&next=" + URLEncoder.encode(next, "UTF-8")))
    }

    /** The page a handover lands on: the ERP would open [next] already logged in. */
    private fun enter(ticket: String?): Triple<Int, String, String> {
        val handover = handoverLog.firstOrNull { it.getString("ticket") == ticket }
        val next = handover?.let { it.optString("next").ifEmpty { it.optString("path", "/erp/") } }
        val text = next?.replace("&", "&amp;")?.replace("<", "&lt;") ?: "Enlace no válido"
        return Triple(if (handover == null) 403 else 200, "text/html; charset=utf-8",
            "<!doctype html><html><head><meta charset=\"utf-8\"><title>ERP</title></head>" +
                "<body><h1>ERP</h1><p>$text</p></body></html>")
    }

    private fun me(login: JSONObject, company: JSONObject): JSONObject {
        val user = visible(USER, company).firstOrNull { it.optString("email").equals(login.getString("email"), true) }
            ?: fail(403, "El usuario no pertenece a la empresa.")
        return JSONObject().put("user_db_id", company.getLong("user_db_id"))
            .put("company", JSONObject().put("id", company.getLong("id")).put("name", company.getString("name")))
            .put("user", JSONObject().put("id", user.getLong("id")).put("full_name", user.optString("full_name")))
    }

    // --- Records -------------------------------------------------------------------------------

    /** A record without company_id (taxes, retentions) is common to every company. */
    private fun visible(coll: String, company: JSONObject) =
        records.getValue(coll).filter { !it.has("company_id") || it.getLong("company_id") == company.getLong("id") }

    private fun crud(method: String, rest: String, q: Map<String, String>, company: JSONObject, body: JSONObject?): JSONObject {
        val id = rest.substringAfterLast('/').toLongOrNull()
        // A third party created as a "company" is listed among the users.
        val coll = (if (id != null) rest.substringBeforeLast('/') else rest).replace("base_model_s/company", USER)
        if (coll !in records) fail(404, "No encontrado.")
        val all = records.getValue(coll)
        val mine = visible(coll, company)
        val found = id?.let { i -> mine.firstOrNull { it.getLong("id") == i } ?: fail(404, "No encontrado.") }
        return when {
            method == "GET" && found == null -> {
                val hits = mine.filter { r -> q.all { (k, v) -> matches(r, k, v) } }
                JSONObject().put("count", hits.size)
                    .put("results", JSONArray(hits.take(q["limit"]?.toIntOrNull() ?: hits.size).map { project(it, q["_fields"]) }))
            }
            method == "GET" -> project(found!!, q["_fields"])
            method == "POST" && id == null -> {
                val rec = JSONObject((body ?: fail(400, "Sin datos.")).toString())
                    .put("id", nextId.getValue(coll)).put("company_id", company.getLong("id"))
                save(coll, rec, mine, company)
                nextId[coll] = rec.getLong("id") + 1
                all += rec
                rec
            }
            method == "PATCH" && found != null -> {
                val rec = JSONObject(found.toString())
                body?.keys()?.forEach { rec.put(it, body.get(it)) }
                all[all.indexOf(found)] = save(coll, rec.put("id", id!!), mine, company)
                rec
            }
            method == "PUT" && found != null -> {
                val rec = JSONObject((body ?: fail(400, "Sin datos.")).toString()).put("id", id!!).put("company_id", company.getLong("id"))
                all[all.indexOf(found)] = save(coll, rec, mine, company)
                rec
            }
            else -> fail(405, "Método no permitido.")
        }
    }

    /** Derived fields, then the checks the ERP makes before keeping a record. */
    private fun save(coll: String, rec: JSONObject, mine: List<JSONObject>, company: JSONObject): JSONObject {
        touch(coll, rec)
        REQUIRED[coll]?.firstOrNull { rec.optString(it).isBlank() }?.let { fail(400, "Falta el campo $it.") }
        UNIQUE[coll]?.let { f ->
            if (rec.optString(f).isNotBlank() && mine.any { it.getLong("id") != rec.getLong("id") && it.optString(f) == rec.optString(f) })
                fail(400, "Ya existe un registro con ese $f.")
        }
        if (coll == SHOPPING && visible(USER, company).none { it.getLong("id") == rec.optLong("user") })
            fail(400, "El tercero ${rec.opt("user")} no existe.")
        return rec
    }

    private fun touch(coll: String, rec: JSONObject) {
        when (coll) {
            USER -> if (rec.has("first_name")) rec.put("full_name", rec.getString("first_name"))
            "base_model_s/chartaccount" -> if (!rec.has("active")) rec.put("active", true)
            SHOPPING -> rec.put("label", "FC-${rec.getLong("id")}")
        }
    }

    private fun matches(r: JSONObject, key: String, value: String): Boolean {
        val have = r.opt(key.substringBefore("__"))?.toString()
        return when {
            key in setOf("limit", "offset", "_fields") -> true
            key == "q" -> listOf("name", "full_name", "identification", "account").any { r.optString(it).contains(value, true) }
            have == null -> false
            key.endsWith("__iexact") -> have.equals(value, true)
            key.endsWith("__icontains") -> have.contains(value, true)
            key.endsWith("__in") -> have in value.split(",").map { it.trim() }
            else -> have.equals(value, true)   // active=True matches true
        }
    }

    private fun project(r: JSONObject, fields: String?): JSONObject =
        if (fields.isNullOrBlank()) JSONObject(r.toString())
        else JSONObject().also { o -> fields.split(",").map { it.trim() }.filter { r.has(it) }.forEach { o.put(it, r.get(it)) } }

    // --- Causación -----------------------------------------------------------------------------

    private fun documents(company: JSONObject): JSONObject = JSONObject()
        .put("unlimited", company.optBoolean("unlimited")).put("documents_available", company.optInt("documents"))
        .put("packs", JSONArray(packs.map { p ->
            JSONObject().put("name", p.getString("name")).put("documents", p.getLong("documents"))
                .put("price", p.getLong("price")).put("price_per_document", p.getLong("price") / p.getLong("documents"))
        }))
        .put("buy_path", buyPath)

    private fun analyze(company: JSONObject, file: Part): JSONObject {
        uploaded += Upload(file.fileName.orEmpty(), file.mime, file.bytes)
        if (!company.optBoolean("unlimited")) {
            val left = company.optInt("documents")
            if (left <= 0) throw Fail(402, documents(company).put("no_documents", true))
            company.put("documents", left - 1)
        }
        val draft = drafts.removeFirstOrNull()
            ?: JSONObject().put("is_document", false).put("warnings", JSONArray().put("not_a_document"))
        val users = visible(USER, company)
        val nit = draft.optJSONObject("supplier")?.optString("nit").orEmpty().filter { it.isDigit() }
        val matches = if (nit.isEmpty()) emptyList() else users.filter { it.optString("identification") == nit }
        val dups = if (draft.optBoolean("is_document")) duplicates(draft, matches.firstOrNull()?.getLong("id"), company, users) else emptyList()
        draft.put("duplicates", JSONArray(dups))
        return JSONObject().put("draft", draft)
            .put("supplier_matches", JSONArray(matches.map { JSONObject().put("id", it.getLong("id")).put("full_name", it.optString("full_name")) }))
            .put("duplicate", dups.firstOrNull() ?: JSONObject.NULL)
            .put("allow_without_product", company.optBoolean("allow_without_product"))
    }

    /** The company's purchases that look like the draft, best first; low similarity left out. */
    private fun duplicates(draft: JSONObject, supplierId: Long?, company: JSONObject, users: List<JSONObject>): List<JSONObject> {
        val number = draft.optString("invoice_number").trim()
        val date = runCatching { LocalDate.parse(draft.optString("date")) }.getOrNull()
        val total = draft.optDouble("total", 0.0).takeIf { !it.isNaN() } ?: 0.0
        val lines = draft.optJSONArray("lines")?.objects().orEmpty().map { it.optString("description").trim().lowercase() }.filter { it.isNotEmpty() }
        return visible(SHOPPING, company).mapNotNull { s ->
            val paid = s.optJSONArray("payments")?.objects().orEmpty().sumOf { it.optDouble("value", 0.0) }
            val days = runCatching { abs(ChronoUnit.DAYS.between(LocalDate.parse(s.optString("date")), date)) }.getOrNull()
            val booked = s.optJSONArray("details")?.objects().orEmpty().map { it.optString("description").trim().lowercase() }
            val shared = lines.count { it in booked }
            val reasons = listOfNotNull(
                "same_number".takeIf { number.isNotEmpty() && s.optString("reference").trim().equals(number, true) },
                "same_third".takeIf { supplierId != null && s.optLong("user") == supplierId },
                when { days == 0L -> "same_day"; days != null && days <= 3 -> "near_day"; else -> null },
                when { total <= 0 -> null; abs(paid - total) <= 1 -> "same_total"; abs(paid - total) <= total * 0.05 -> "near_total"; else -> null },
                when { shared == 0 -> null; shared == lines.size -> "same_products"; shared * 2 >= lines.size -> "most_products"; else -> "some_products" },
            )
            val similarity = minOf(100, reasons.sumOf { WEIGHT.getValue(it) })
            val level = when { similarity >= 70 -> "high"; similarity >= 40 -> "medium"; else -> return@mapNotNull null }
            JSONObject().put("id", s.getLong("id")).put("level", level).put("similarity", similarity).put("reasons", JSONArray(reasons))
                .put("supplier", users.firstOrNull { it.getLong("id") == s.optLong("user") }?.optString("full_name").orEmpty())
                .put("date", s.optString("date")).put("total", paid)
        }.sortedByDescending { it.getInt("similarity") }
    }

    private fun attach(company: JSONObject, fields: JSONObject, file: Part): JSONObject {
        val id = fields.optString("shopping_id").toLongOrNull()
        if (visible(SHOPPING, company).none { it.getLong("id") == id }) fail(404, "La compra no existe.")
        attached.getOrPut(id!!) { mutableListOf() } += Upload(file.fileName.orEmpty(), file.mime, file.bytes, fields.optString("comment"))
        return JSONObject().put("ok", true)
    }

    /** multipart/form-data parts by field name (bytes kept 1:1 through ISO-8859-1). */
    private fun multipart(raw: ByteArray, boundary: String): Map<String, Part> =
        String(raw, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { chunk ->
            val head = chunk.substringBefore("\r\n\r\n")
            val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Regex("[; ]name=\"([^\"]*)\"").find(head)!!.groupValues[1] to Part(
                Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
                Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: "text/plain",
                data.toByteArray(Charsets.ISO_8859_1),
            )
        }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val USER = "base_model_s/user"
        private const val SHOPPING = "billing_s/shopping"
        private val REQUIRED = mapOf(USER to listOf("full_name"), "base_model_s/element" to listOf("name"),
            "base_model_s/chartaccount" to listOf("account", "name"), SHOPPING to listOf("user", "date", "details", "payments"))
        private val UNIQUE = mapOf(USER to "identification", "base_model_s/chartaccount" to "account")
        private val WEIGHT = mapOf("same_number" to 40, "same_third" to 25, "same_day" to 20, "near_day" to 10,
            "same_total" to 25, "near_total" to 10, "same_products" to 20, "most_products" to 12, "some_products" to 6)

        /** Starts a stand-in seeded from the class path resource erp-seed.json. */
        fun start(): ErpStandIn = ErpStandIn(JSONObject(
            ErpStandIn::class.java.classLoader.getResourceAsStream("erp-seed.json")!!.bufferedReader().use { it.readText() }))
    }
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
private fun JSONArray.longs(): List<Long> = (0 until length()).map { getLong(it) }
