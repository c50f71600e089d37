/*
 * Login screen that signs a user into the ERP with an email and password, a Google ID token, or a
 * password kept encrypted under a key that needs a strong biometric. All three paths end in
 * signIn, which calls ErpClient on a background thread and handles the result on the UI thread. On
 * success it links the login in Store, starts context loading and resync, and asks for a company
 * when there is more than one. It then either offers fingerprint enrollment or opens
 * CaptureActivity. The fingerprint state lives in Store as a flag, an email and a Base64 blob:
 * enroll writes it and fingerprintLogin reads it back.
 */
package co.dravavik.causacion

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import javax.crypto.Cipher

class LoginActivity : AppCompatActivity() {

    private lateinit var store: Store
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var status: TextView
    private lateinit var server: TextView
    private lateinit var loginButton: Button
    private lateinit var fingerprintButton: Button
    /**
     * Starts as true when the activity is launched with EXTRA_SIGNED_OUT, so onResume skips the
     * automatic prompt. It is set to true after the first automatic launch, so the prompt opens at
     * most once per activity instance.
     */
    private var prompted = false

    /**
     * Recomputed on each read, so a sensor that was turned off or has lost its enrollments is
     * noticed at the next check. Only strong biometrics count, matching the authenticators that
     * both prompts request.
     */
    private val canUseFingerprint: Boolean
        get() = BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        store = Store(this)
        prompted = intent.getBooleanExtra(EXTRA_SIGNED_OUT, false)

        status = findViewById(R.id.status)
        server = findViewById(R.id.server)
        email = findViewById<EditText>(R.id.email).apply {
            // Fills in the fingerprint-enrolled email if there is one, otherwise the last stored
            // email.
            setText(store.fingerprintEmail ?: store.email)
        }
        password = findViewById(R.id.password)
        loginButton = findViewById(R.id.login)
        fingerprintButton = findViewById(R.id.fingerprint)
        showServer()
        server.setOnClickListener { askServer() }
        findViewById<View>(R.id.loginMenu).setOnClickListener {
            AppMenu.show(this, it, onServerChanged = { showServer() })
        }

        loginButton.setOnClickListener {
            val mail = email.text.toString().trim()
            val pass = password.text.toString()
            // Empty fields do nothing and show no message. Only this path passes offerFingerprint
            // as true, because only here is a typed password available to store.
            if (mail.isNotEmpty() && pass.isNotEmpty()) signIn(mail, pass, offerFingerprint = true)
        }

        fingerprintButton.setOnClickListener { fingerprintLogin() }
        findViewById<View>(R.id.google).setOnClickListener { googleLogin() }
    }

    override fun onResume() {
        super.onResume()
        // Solo se muestra cuando hay algo guardado Y el sensor sigue siendo
        // usable: apagar el SO entre medio debe ocultar el boton.
        val offered = store.fingerprintEnabled && canUseFingerprint
        fingerprintButton.visibility = if (offered) View.VISIBLE else View.GONE
        if (offered && !prompted) {
            // Auto-lanzar el lector una sola vez; tras cerrar sesion
            // (EXTRA_SIGNED_OUT) no se lanza.
            prompted = true
            fingerprintLogin()
        }
    }

    private fun fingerprintLogin() {
        // A missing blob or a missing email ends the attempt silently. The blob is a 12-byte IV
        // followed by the ciphertext, as enroll writes it.
        val blob = store.fingerprintBlob?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return
        val enrolledEmail = store.fingerprintEmail ?: return
        val cipher = try {
            // decryptCipher receives the first 12 bytes, which is the IV that enroll put in front
            // of the ciphertext.
            BioVault().decryptCipher(blob.copyOfRange(0, 12))
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Once the key is permanently invalidated, the stored blob can never be decrypted, so
            // the fingerprint data is cleared and the button is hidden.
            store.disableFingerprint()
            fingerprintButton.visibility = View.GONE
            fail(getString(R.string.fingerprint_invalidated))
            return
        } catch (e: Exception) {
            // Clave no recuperable: mismo tratamiento que la invalidacion.
            store.disableFingerprint()
            fingerprintButton.visibility = View.GONE
            fail(getString(R.string.fingerprint_invalidated))
            return
        }
        BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Only success is handled. A missing cipher or a failing doFinal returns without
                // any message, which leaves the password field and the button for another try.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val authed = result.cryptoObject?.cipher ?: return
                    val pass = try {
                        // Decrypts from offset 12 to the end. For example, a 40-byte blob passes
                        // bytes 12 through 39, which is 28 bytes.
                        String(authed.doFinal(blob, 12, blob.size - 12), Charsets.UTF_8)
                    } catch (e: Exception) {
                        return
                    }
                    // Inicia sesion con la password recuperada del vault.
                    signIn(enrolledEmail, pass, offerFingerprint = false, fromFingerprint = true)
                }
            },
        ).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.fingerprint_prompt_title))
                .setSubtitle(getString(R.string.fingerprint_prompt_sub))
                .setNegativeButtonText(getString(R.string.cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build(),
            BiometricPrompt.CryptoObject(cipher),
        )
    }

    private fun googleLogin() {
        // The Google path passes an empty mail and an empty password. signIn ignores them when the
        // token is not null, and no fingerprint is offered because there is no password to store.
        GoogleSignIn.requestToken(this) { r ->
            when (r) {
                is GoogleSignIn.Result.Token ->
                    signIn("", "", offerFingerprint = false, googleToken = r.idToken)
                GoogleSignIn.Result.Cancelled -> Unit // cerro la seleccion: nada paso
                is GoogleSignIn.Result.Failure ->
                    fail(getString(R.string.google_unavailable, r.message))
            }
        }
    }

    private fun signIn(
        mail: String,
        pass: String,
        offerFingerprint: Boolean,
        fromFingerprint: Boolean = false,
        googleToken: String? = null,
    ) {
        // Disabled until the result arrives, so a second tap cannot start a parallel password
        // login. The fingerprint and Google buttons stay enabled.
        loginButton.isEnabled = false
        status.setTextColor(getColor(R.color.gray_dark))
        status.setText(R.string.connecting)
        Thread {
            val result = if (googleToken != null) {
                // The network call runs on a plain thread. Build.MODEL is sent as the device name,
                // with "Android" as the fallback.
                ErpClient.loginGoogle(store.erpUrl, googleToken, Build.MODEL ?: "Android")
            } else {
                ErpClient.login(store.erpUrl, mail, pass, Build.MODEL ?: "Android")
            }
            // Every view and Store update after the call runs on the UI thread.
            runOnUiThread {
                loginButton.isEnabled = true
                when (result) {
                    is LoginResult.Ok -> {
                        store.link(result.login)
                        Unlock.done = true
                        // A local function, so the company chooser's callback and the direct path
                        // share the same continuation.
                        fun proceed() {
                            // Contexto y resync en segundo plano; un fallo al
                            // cargar el contexto no impide el resync.
                            Thread {
                                // runCatching swallows a failure while loading the context, so
                                // resync still runs. Failures in resync are not caught here.
                                runCatching { Pipeline.loadContext(store) }
                                Pipeline.resync(applicationContext)
                            }.start()
                            // Enrollment is offered only after a password login, when strong
                            // biometrics are usable and the email differs from the one already
                            // enrolled. For example, if a@x is enrolled, logging in again as a@x
                            // goes straight to capture, while logging in as b@x gets the offer.
                            if (offerFingerprint && canUseFingerprint &&
                                store.fingerprintEmail != mail
                            ) offerEnrollment(mail, pass)
                            else openCapture()
                        }
                        // Usuario con varias companies activas: elegir antes de
                        // capturar. Con una sola entra directo, sin pasos extra.
                        if (store.choices().size > 1) {
                            // Capture opens only once the chooser calls proceed.
                            AppMenu.chooseCompany(this, force = true) { proceed() }
                        } else proceed()
                    }
                    LoginResult.BadCredentials -> {
                        if (fromFingerprint) {
                            // Password cambiada en el ERP: el vault ya no
                            // sirve. Se apaga y se pide la clave.
                            store.disableFingerprint()
                            fingerprintButton.visibility = View.GONE
                            fail(getString(R.string.fingerprint_password_changed))
                        } else {
                            fail(getString(R.string.bad_credentials))
                        }
                    }
                    // A lockout and a network failure show a message and leave the fingerprint
                    // data untouched.
                    LoginResult.TooManyAttempts ->
                        fail(getString(R.string.too_many))
                    is LoginResult.Failure ->
                        fail(getString(R.string.unreachable, result.message))
                }
            }
        }.start()
    }

    /** Ofrece activar el lector solo despues de un login exitoso con password. */
    private fun offerEnrollment(mail: String, pass: String) {
        // Not cancelable, so the dialog always ends in either enroll or openCapture.
        BrandDialog.Builder(this)
            .setTitle(R.string.fingerprint_offer_title)
            .setMessage(R.string.fingerprint_offer_message)
            .setCancelable(false)
            .setPositiveButton(R.string.fingerprint_enable) { enroll(mail, pass) }
            .setNegativeButton(R.string.fingerprint_later) { openCapture() }
            .show()
    }

    private fun enroll(mail: String, pass: String) {
        val cipher = try {
            // If no encryption cipher can be built, enrollment is skipped and the user goes on,
            // because the session already exists.
            BioVault().encryptCipher()
        } catch (e: Exception) {
            openCapture()
            return
        }
        BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The prompt was given a CryptoObject, so its authenticated cipher is expected
                    // back.
                    val authed = result.cryptoObject!!.cipher!!
                    val ciphertext = authed.doFinal(pass.toByteArray(Charsets.UTF_8))
                    // The IV comes from the encrypting cipher and is placed in front of the
                    // ciphertext. fingerprintLogin relies on this layout when it slices at byte
                    // 12.
                    val blob = authed.iv + ciphertext // IV de 12 bytes + datos
                    // Only the encrypted form of the password is stored, encoded with NO_WRAP, the
                    // same flag fingerprintLogin uses to decode it.
                    store.enableFingerprint(mail, Base64.encodeToString(blob, Base64.NO_WRAP))
                    openCapture()
                }

                override fun onAuthenticationError(code: Int, errString: CharSequence) {
                    // Cancelar el enrolamiento no bloquea: ya hay sesion.
                    openCapture()
                }
            },
        ).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.fingerprint_enable))
                .setSubtitle(getString(R.string.fingerprint_enroll_sub))
                .setNegativeButtonText(getString(R.string.fingerprint_later))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build(),
            BiometricPrompt.CryptoObject(cipher),
        )
    }

    private fun openCapture() {
        // With CLEAR_TOP, an existing CaptureActivity in the task is brought forward and any
        // activities above it are removed. finish then drops the login screen so Back does not
        // return to it.
        startActivity(Intent(this, CaptureActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /**
     * Only changes the status text and its color. Buttons keep their current state.
     */
    private fun fail(message: String) {
        status.setTextColor(getColor(R.color.danger_red))
        status.text = message
    }

    /** Muestra el servidor ERP configurado en el store. */
    private fun showServer() {
        server.text = getString(R.string.server_label, store.erpUrl)
    }

    /**
     * Dialog pre-login para cambiar servidor sin sesion.
     */
    private fun askServer() {
        val field = EditText(this).apply {
            setText(store.erpUrl)
            // Places the cursor after the current URL so the user can edit its end.
            setSelection(text.length)
        }
        BrandDialog.Builder(this)
            .setTitle(R.string.server_dialog)
            .setView(field)
            .setPositiveButton(R.string.accept) {
                val url = field.text.toString().trim()
                // Only values that start with "http" are accepted, which includes https; anything
                // else is discarded without a message. Trailing slashes are removed, so a URL
                // typed with one or more slashes at the end is stored without them.
                if (url.startsWith("http")) {
                    store.erpUrl = url.trimEnd('/')
                    showServer()
                }
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }

    companion object {
        /**
         * Read in onCreate; callers set it to true when they open this screen after signing out.
         */
        const val EXTRA_SIGNED_OUT = "signed_out"
    }
}
