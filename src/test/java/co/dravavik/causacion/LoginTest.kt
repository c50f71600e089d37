/*
 * Checks the sign-in screen: password login, choosing a company, failure messages, choosing the
 * server, Google sign-in, fingerprint enrolment, and logout from the capture menu. Each flow types
 * into LoginActivity and waits for the login button to be enabled again, which marks an answer.
 * Because of settled, the test also outlives the worker threads the login leaves behind.
 * Afterwards the test reads the persisted session through Store and the requests or handovers the
 * ERP server recorded. touchSensor reaches into androidx.biometric's view model by reflection to
 * act as a successful fingerprint read.
 */
package co.dravavik.causacion

import android.Manifest
import android.content.Intent
import android.hardware.biometrics.BiometricManager as SystemBiometricManager
import android.hardware.biometrics.BiometricPrompt as SystemPrompt
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import standin.ErpStandIn

/**
 * The credentials below are the same defaults that signIn in AppTest uses.
 */
class LoginTest : AppTest() {
    private val mail = "auxiliar@dravavik.co"
    private val pass = "Auxiliar2024"

    /** A phone without a strong fingerprint sensor, unless a test gives it one. */
    @Before fun noSensor() = sensor(false)

    private fun sensor(on: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(SystemBiometricManager::class.java)).setCanAuthenticate(on)

    /** Runs [action], then waits for the worker threads it left behind (context load, resync) to end. */
    private fun <T> settled(action: () -> T): T {
        // Takes a snapshot of live threads before the action, so only threads it starts are
        // awaited afterwards.
        val before = Thread.getAllStackTraces().keys
        // Joins only new threads whose names start with "Thread-", which is the JVM default for
        // unnamed threads, for up to 15 s each. A join that times out returns without failing.
        return action().also { (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(15_000) } }
    }

    /**
     * Builds a fresh LoginActivity with no start intent unless one is given.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /** Types the credentials, presses "Ingresar" and waits for the answer. */
    private fun LoginActivity.type(email: String, password: String) = apply {
        findViewById<EditText>(R.id.email).setText(email)
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<View>(R.id.login).performClick()
        // Returns the same activity, so a call can chain straight into status() or opened().
        answered()
    }

    /**
     * The login button is disabled while a request runs, so its being enabled again marks the
     * answer.
     */
    private fun LoginActivity.answered() = waitFor("login answer") { findViewById<View>(R.id.login).isEnabled }
    private fun LoginActivity.status() = findViewById<TextView>(R.id.status).text.toString()
    /**
     * Yields null when nothing was started, and also consumes the started intent.
     */
    private fun LoginActivity.opened() = shadowOf(this).nextStartedActivity?.component?.className
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Presses a button (not a title) of the latest dialog. */
    private fun press(label: String) {
        // Only Button views match, so a dialog title that starts with the same words is skipped.
        // The first button whose text starts with the label is clicked.
        views(dialog().window!!.decorView).first { it is Button && it.text.toString().startsWith(label) }.performClick()
        idle()
    }

    /** The sensor accepts the finger: the system prompt's callback hands back the app's own cipher. */
    private fun touchSensor(act: LoginActivity) {
        idle()
        // Calls a private no-argument method by name. The !! fails if that method returns null.
        fun call(o: Any, name: String) = o.javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(o)!!
        val vm = ViewModelProvider(act)[BiometricViewModel::class.java]
        // Fails early if the prompt never opened, instead of succeeding on a prompt that is not
        // showing.
        assertEquals("reader shown", true, call(vm, "isPromptShowing"))
        val cipher = (call(vm, "getCryptoObject") as BiometricPrompt.CryptoObject).cipher!!
        // The system-level callback that androidx.biometric registered, reached through its
        // callback provider.
        val callback = call(call(vm, "getAuthenticationCallbackProvider"), "getBiometricCallback") as SystemPrompt.AuthenticationCallback
        // Returns the same cipher the app supplied, so the app's encrypt or decrypt step runs with
        // a key the user has authorised.
        callback.onAuthenticationSucceeded(SystemPrompt.AuthenticationResult(SystemPrompt.CryptoObject(cipher), 2))
        idle()
    }

    @Test fun passwordLoginOpensCaptureWithEncryptedSessionAndContext() {
        val act = settled { open().type(mail, pass) }
        assertEquals(CaptureActivity::class.java.name, act.opened())
        val store = Store(app)
        // User id 2 comes from the loaded context.
        assertEquals(2L, store.userId) // context loaded (resync then clears the branch on purpose)
        val token = store.token!!
        // The stand-in knows this token as the user's session.
        assertEquals(2L, JSONObject(Api(erp.url, token, 0, 0).get("me/", version = "v2")).getJSONObject("user").getLong("id"))
        // Index 0 holds the "causacion" preferences and index 1 holds "vault"; the vault must hold
        // something.
        val prefs = listOf("causacion", "vault").map { app.getSharedPreferences(it, 0).all.values.joinToString() }
        assertTrue(prefs[1].isNotEmpty())
        val files = File(app.dataDir, "shared_prefs").listFiles().orEmpty().map { it.readText() }
        // Neither any preference value nor any raw preferences XML file may contain the token as
        // plain text.
        assertFalse((prefs + files).any { it.contains(token) })
    }

    @Test fun twoCompaniesForceAChoiceAndKeepIt() {
        val act = settled { open().type("contador@dravavik.co", "Causacion2024") }
        assertNull(act.opened())
        // The company dialog cannot be dismissed and has no cancel button, so the user must pick
        // one.
        assertFalse(shadowOf(dialog()).isCancelable)
        assertTrue(views(dialog().window!!.decorView).none { it is Button && it.text == text(R.string.cancel) })
        settled { press("Comercializadora Andina SAS") }
        assertEquals(CaptureActivity::class.java.name, act.opened())
        val store = Store(app)
        assertEquals(2L, store.companyId)
        // The user id switches to 7, the id the ERP gives for the chosen company.
        assertEquals(7L, store.userId) // the user of that company, as the ERP answered
    }

    @Test fun failedLoginsExplainWhy() {
        val act = open()
        // Five wrong passwords in a row each show bad_credentials.
        repeat(5) { assertEquals(text(R.string.bad_credentials), act.type(mail, "Mala").status()) }
        // The sixth attempt fails with too_many even though the password is correct.
        assertEquals(text(R.string.too_many), act.type(mail, pass).status())
        // Port 0 picks a free local port, and `use` closes the socket again, so connections to
        // that port are refused.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        Store(app).erpUrl = "http://127.0.0.1:$closed"
        // Only the prefix before the formatted detail is compared, because the message after it
        // depends on the error.
        assertTrue(act.type(mail, pass).status().startsWith(text(R.string.unreachable, "")))
        assertFalse(Store(app).linked)
        assertNull(act.opened())
    }

    @Test fun serverDialogAimsTheNextLogin() {
        val other = ErpStandIn.start()
        try {
            val act = open()
            // Opens the server dialog, types into its only EditText and accepts.
            fun setServer(value: String) {
                act.findViewById<View>(R.id.server).performClick()
                idle()
                views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(value)
                press(text(R.string.accept))
            }
            setServer("ftp://${other.url.substringAfter("//")}")
            // The ftp URL is rejected, and the stored server stays the original one.
            assertEquals(erp.url, Store(app).erpUrl)
            setServer(" ${other.url}// ")
            // Surrounding spaces and trailing slashes are removed before the URL is stored.
            assertEquals(other.url, Store(app).erpUrl)
            assertEquals(text(R.string.server_label, other.url), act.findViewById<TextView>(R.id.server).text.toString())
            settled { act.type(mail, pass) }
            assertEquals(CaptureActivity::class.java.name, act.opened())
            assertTrue(other.requests().any { it.path == "/api/v1/app/login/" })
            // The login request reached only the newly chosen server.
            assertTrue(erp.requests().none { it.path == "/api/v1/app/login/" })
        } finally {
            other.stop()
        }
    }

    private fun capture(): CaptureActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
            .apply { findViewById<View>(R.id.settings).performClick(); idle() }
    }

    @Test fun logoutFromMenuDropsTheCredentialButNotTheServer() {
        signIn()
        val screen = capture()
        press(text(R.string.logout))
        val store = Store(app)
        // The first press only asks for confirmation.
        assertTrue(store.linked) // not before the confirmation
        press(text(R.string.logout))
        assertFalse(store.linked)
        // The ERP URL survives logout.
        assertEquals(erp.url, store.erpUrl)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(LoginActivity.EXTRA_SIGNED_OUT, false))
    }

    @Test fun erpPageOpensThroughAHandover() {
        val store = signIn()
        val screen = capture()
        press(text(R.string.settings_title))
        press(text(R.string.menu_erp))
        waitFor("ERP page") { shadowOf(screen).peekNextStartedActivity() != null }
        val next = shadowOf(screen).nextStartedActivity
        val handover = erp.handovers().single()
        // The handover sent to the ERP carries the session token and the current company id.
        assertEquals(store.token, handover.getString("token"))
        assertEquals(store.companyId, handover.getLong("company_id"))
        val url = next.getStringExtra(ErpWebActivity.EXTRA_URL)
        // The "next" value is the URL-encoded path "/erp/", and the ticket comes from the recorded
        // handover.
        assertEquals("${erp.url}/app/enter/?ticket=${handover.getString("ticket")}&next=%2Ferp%2F", url)
        val page = Robolectric.buildActivity(ErpWebActivity::class.java, next).setup().get()
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.erpWeb)).lastLoadedUrl)
    }

    @Test fun googleSignInUsesThePhonesAccount() {
        try {
            val act = open()
            // With no phone account the button reports that Google sign-in is unavailable.
            GoogleSignIn.account = null
            act.findViewById<View>(R.id.google).performClick()
            idle()
            assertTrue(act.status().startsWith(text(R.string.google_unavailable, "")))
            GoogleSignIn.account = "camilo.torres.dravavik@gmail.com"
            settled { act.findViewById<View>(R.id.google).performClick(); act.answered() }
            assertEquals(CaptureActivity::class.java.name, act.opened())
            val store = Store(app)
            // The session takes the ERP email that the account maps to, not the Google address.
            assertEquals("gerencia@dravavik.co", store.email)
            assertEquals(8L, store.userId)
        } finally {
            // Resets the static account, so later tests do not inherit it.
            GoogleSignIn.account = null
        }
    }

    /** A password login with a strong sensor, accepting the fingerprint offer. */
    private fun enrol(): Store {
        sensor(true)
        // Accepts the fingerprint offer and then completes the prompt, all inside settled, so
        // enrolment's threads have finished.
        val act = settled { open().type(mail, pass).also { press(text(R.string.fingerprint_enable)); touchSensor(it) } }
        assertEquals(CaptureActivity::class.java.name, act.opened())
        val store = Store(app)
        // Logs out while keeping the fingerprint data, so callers can test a fresh sign-in.
        store.logout()
        return store
    }

    @Test fun fingerprintKeepsThePasswordAndSignsInNextTime() {
        val store = enrol()
        assertEquals(mail, store.fingerprintEmail)
        val blob = Base64.decode(store.fingerprintBlob, Base64.NO_WRAP)
        // The first 12 bytes of the blob go to decryptCipher, and the rest, from offset 12,
        // decrypt to the password.
        assertEquals(pass, String(BioVault().decryptCipher(blob.copyOf(12)).doFinal(blob, 12, blob.size - 12)))
        // No button is pressed: opening the screen starts the fingerprint reader by itself.
        val act = settled { open().also { touchSensor(it); it.answered() } } // the reader opens by itself
        assertEquals(CaptureActivity::class.java.name, act.opened())
        assertEquals(mail, store.email)
        assertTrue(store.linked)
    }

    @Test fun passwordChangedInErpTurnsFingerprintOff() {
        val store = enrol()
        // The stored password no longer matches the ERP, so the fingerprint login must fail.
        erp.setPassword(mail, "Nueva2025")
        val act = open()
        touchSensor(act)
        act.answered()
        assertEquals(text(R.string.fingerprint_password_changed), act.status())
        assertFalse(store.fingerprintEnabled)
        // With fingerprint turned off, its button is hidden.
        assertEquals(View.GONE, act.findViewById<View>(R.id.fingerprint).visibility)
        assertFalse(store.linked)
    }
}
