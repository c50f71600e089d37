package co.dravavik.causacion

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * All persistent settings for the app: ERP endpoint, signed-in session
 * (the ERP token lives in the encrypted [Vault], never in plaintext prefs),
 * the chosen scope and payment method, and the remembered-choices map.
 */
class Store(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("causacion", Context.MODE_PRIVATE)

    private val vault = Vault(context)

    // ---- Server endpoints (defaults baked in) ----
    var erpUrl: String
        get() = prefs.getString(KEY_ERP_URL, DEFAULT_ERP_URL)!!
        set(v) = prefs.edit().putString(KEY_ERP_URL, v.trim()).apply()

    var updateUrl: String
        get() = prefs.getString(KEY_UPDATE_URL, DEFAULT_UPDATE_URL)!!
        set(v) = prefs.edit().putString(KEY_UPDATE_URL, v.trim()).apply()

    var email: String
        get() = prefs.getString(KEY_EMAIL, "")!!
        set(v) = prefs.edit().putString(KEY_EMAIL, v).apply()

    var person: String
        get() = prefs.getString(KEY_PERSON, "")!!
        set(v) = prefs.edit().putString(KEY_PERSON, v).apply()

    // Null removes the key.
    var noDocuments: String?
        get() = prefs.getString(KEY_NO_DOCUMENTS, null)
        set(v) {
            val editor = prefs.edit()
            if (v == null) editor.remove(KEY_NO_DOCUMENTS) else editor.putString(KEY_NO_DOCUMENTS, v)
            editor.apply()
        }

    // The ERP refused this session: the stale token stays in the vault.
    // Re-linking (link()) clears the flag.
    var sessionExpired: Boolean
        get() = prefs.getBoolean(KEY_SESSION_EXPIRED, false)
        set(value) = prefs.edit().putBoolean(KEY_SESSION_EXPIRED, value).apply()

    // The ERP token, encrypted in [Vault]; never a plain pref.
    val token: String?
        get() = vault.get(KEY_ERP_TOKEN)

    val linked: Boolean
        get() = token != null

    // The scope last used (user/company). Zero = not yet chosen.
    var userDbId: Long
        get() = prefs.getLong(KEY_USER_DB_ID, 0L)
        set(v) = prefs.edit().putLong(KEY_USER_DB_ID, v).apply()

    var companyId: Long
        get() = prefs.getLong(KEY_COMPANY_ID, 0L)
        set(v) = prefs.edit().putLong(KEY_COMPANY_ID, v).apply()

    var userId: Long
        get() = prefs.getLong(KEY_USER_ID, 0L)
        set(v) = prefs.edit().putLong(KEY_USER_ID, v).apply()

    var branchId: Long
        get() = prefs.getLong(KEY_BRANCH_ID, 0L)
        set(v) = prefs.edit().putLong(KEY_BRANCH_ID, v).apply()

    var paymentMethodId: Long
        get() = prefs.getLong(KEY_PM_ID, 0L)
        set(v) = prefs.edit().putLong(KEY_PM_ID, v).apply()

    var paymentMethodName: String
        get() = prefs.getString(KEY_PM_NAME, "")!!
        set(v) = prefs.edit().putString(KEY_PM_NAME, v).apply()

    var autoPost: Boolean
        get() = prefs.getBoolean(KEY_AUTO_POST, true)
        set(v) = prefs.edit().putBoolean(KEY_AUTO_POST, v).apply()

    var lockEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCK, true)
        set(v) = prefs.edit().putBoolean(KEY_LOCK, v).apply()

    // The company's name as the ERP labeled it at scope selection. "" = no scope chosen.
    var companyName: String
        get() = prefs.getString(KEY_COMPANY_NAME, "")!!
        set(v) = prefs.edit().putString(KEY_COMPANY_NAME, v).apply()

    // ---- The user's access choices, remembered from the last sign-in.
    // Unreadable or malformed data yields an empty list ----
    fun choices(): List<Scope> = try {
        val arr = JSONArray(prefs.getString(KEY_CHOICES, "[]")!!)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Scope(
                o.getLong(""),
                o.getLong("company"),
                o.optString("account"),
                o.optString("name"),
            )
        }
    } catch (_: Throwable) {
        emptyList()
    }

    // ---- Runtime: the Api client built from the saved settings ----
    fun api(): Api =
        Api(
            erpUrl = erpUrl,
            erpToken = token ?: "",
            userDbId = userDbId,
            companyId = companyId,
        )

    // Re-aims the scope-bound API calls at the chosen access and clears the
    // cached branch and payment choice.
    fun select(scope: Scope) {
        userDbId = scope.userDbId
        companyId = scope.companyId
        companyName = scope.label
        branchId = 0L
        paymentMethodId = 0L
        paymentMethodName = ""
    }

    // Adopting an ERP session swaps the ERP token, the choices and the
    // active scope at once.
    fun link(login: ErpLogin) {
        prefs.edit()
            .putString(
                KEY_CHOICES,
                JSONArray(
                    login.choices.map {
                        JSONObject()
                            .put("", it.userDbId)
                            .put("company", it.companyId)
                            .put("account", it.accountLabel)
                            .put("name", it.companyName)
                    },
                ).toString(),
            )
            .apply()
        vault.put(KEY_ERP_TOKEN, login.token)
        sessionExpired = false
        email = login.email
        person = login.person
        userDbId = login.userDbId
        // No company in the login: reset to 0 rather than keep a previous one.
        companyId = login.companyId ?: 0L
        // The label for the adopted scope, from the just-adopted choices.
        companyName = login.choices
            .firstOrNull { it.userDbId == login.userDbId && it.companyId == companyId }
            ?.label ?: ""
    }

    // ---- Memory: which target each supplier was last filed to ----

    fun memory(supplierId: Long): Target? = try {
        val map = JSONObject(prefs.getString(KEY_MEMORY, "{}")!!)
        Target.fromJson(map.optJSONObject(supplierId.toString()))
    } catch (_: Throwable) {
        null
    }

    fun remember(supplierId: Long, target: Target) {
        val map = JSONObject(prefs.getString(KEY_MEMORY, "{}")!!)
        map.put(supplierId.toString(), target.toJson())
        prefs.edit().putString(KEY_MEMORY, map.toString()).apply()
    }

    // ---- Biometric unlock ----

    // The e-mail the fingerprint was enrolled for.
    var fingerprintEmail: String?
        get() = prefs.getString(KEY_BIO_EMAIL, null)
        private set(value) = prefs.edit().putString(KEY_BIO_EMAIL, value).apply()

    // The encrypted blob stored at enrollment; null = not enrolled.
    val fingerprintBlob: String?
        get() = prefs.getString(KEY_BIO_BLOB, null)

    val fingerprintEnabled: Boolean
        get() = fingerprintBlob != null

    fun enableFingerprint(email: String, blob: String) {
        fingerprintEmail = email
        prefs.edit().putString(KEY_BIO_BLOB, blob).apply()
    }

    // One prefs statement: both keys are removed together.
    fun disableFingerprint() {
        prefs.edit().remove(KEY_BIO_EMAIL).remove(KEY_BIO_BLOB).apply()
        BioVault().delete()
    }

    // Everything leaves EXCEPT the server endpoints and the biometric
    // enrollment, which are restored after the wipe.
    fun logout() {
        val bioEmail = fingerprintEmail
        val bioBlob = fingerprintBlob
        val endpoint = erpUrl
        val update = updateUrl
        vault.remove(KEY_ERP_TOKEN)
        prefs.edit().clear().apply()
        erpUrl = endpoint
        updateUrl = update
        if (bioEmail != null && bioBlob != null) enableFingerprint(bioEmail, bioBlob)
    }

    companion object {
        const val DEFAULT_ERP_URL = "https://erp.example"

        const val DEFAULT_UPDATE_URL = "http://192.168.1.10:8766"

        private const val KEY_ERP_URL = ""
        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_EMAIL = "email"
        private const val KEY_PERSON = "person"
        private const val KEY_NO_DOCUMENTS = "no_documents"
        private const val KEY_USER_DB_ID = "user_db_id"
        private const val KEY_COMPANY_ID = "company_id"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_COMPANY_NAME = "company_name"
        private const val KEY_CHOICES = "choices"
        private const val KEY_BRANCH_ID = "branch_id"

        private const val KEY_AUTO_POST = "auto_post"
        private const val KEY_LOCK = "lock"
        private const val KEY_PM_ID = "payment_method_id"
        private const val KEY_PM_NAME = "payment_method_name"
        private const val KEY_ERP_TOKEN = "erp_token"
        private const val KEY_SESSION_EXPIRED = "session_expired"
        private const val KEY_MEMORY = "memory"

        // Biometric unlock: e-mail + encrypted blob.
        private const val KEY_BIO_EMAIL = "bio_email"
        private const val KEY_BIO_BLOB = "bio_blob"
    }
}
