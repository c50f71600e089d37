package co.dravavik.causacion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.Executors

/**
 * Pantalla de captura: el visor, el disparador, la galería y "Ver cola".
 *
 * Los ajustes y el servidor de actualizaciones están en el menú "⋮".
 */
class CaptureActivity : AppCompatActivity() {

    /**
     * One worker thread, so capture callbacks and file imports run one at a time, in order, off
     * the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    private var imageCapture: ImageCapture? = null
    private lateinit var store: Store
    private lateinit var queueButton: Button

    /// Uno por cada envío ya anunciado, para no repetirlo.
    private val announced = mutableSetOf<String>()
    /**
     * Stays false until the first announceFinished pass has recorded the jobs that were already
     * finished.
     */
    private var announcedReady = false

    /// Se llama cuando el motor avisa cambios.
    private val refresh: () -> Unit = {
        updateQueueCount()
        announceFinished()
        runOnUiThread { BuyDocuments.showIfNeeded(this) }
    }

    private val notifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* si no acepta, la app sigue funcionando */ }

    /**
     * Result launchers are registered as field initializers because AndroidX needs them registered
     * before the activity is started.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera()
        else Toast.makeText(this, R.string.camera_needed, Toast.LENGTH_LONG).show()
    }

    private val pick = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> importFiles(uris) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sin sesión vinculada, se va a iniciar sesión.
        store = Store(this)
        // Returns before setContentView, so queueButton stays uninitialised; onResume checks for
        // that.
        if (!store.linked) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_capture)
        queueButton = findViewById(R.id.queue)

        // Sin permiso no avisa, pero el envío sigue funcionando igual.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        findViewById<View>(R.id.shutter).setOnClickListener { shoot() }
        findViewById<Button>(R.id.gallery).setOnClickListener {
            pick.launch(arrayOf("image/*", "application/pdf"))
        }
        queueButton.setOnClickListener {
            startActivity(Intent(this, QueueActivity::class.java))
        }
        findViewById<TextView>(R.id.settings).setOnClickListener { anchor ->
            AppMenu.show(
                this, anchor,
                onSettings = { settings() },
                onUpdateServer = { askUpdateServer() }
            )
        }

        // Pide la huella antes de abrir la cámara.
        unlockThen {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) {
                startCamera()
            } else {
                permission.launch(Manifest.permission.CAMERA)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Si onCreate salió antes de armar la pantalla, no hay nada que actualizar.
        if (!::queueButton.isInitialized) return

        if (store.sessionExpired) {
            Toast.makeText(this, R.string.err_session, Toast.LENGTH_LONG).show()
            signOutToLogin()
            return
        }
        // Registered here and removed in onPause, so queue updates arrive only while this screen
        // is in the foreground.
        Pipeline.listen(refresh)
        updateQueueCount()
        announceFinished()
        BuyDocuments.showIfNeeded(this)
        Pipeline.kick(this)
    }

    override fun onPause() {
        super.onPause()
        Pipeline.unlisten(refresh)
    }

    /**
     * Pide la huella antes de seguir, si el bloqueo está activo y el equipo
     * puede autenticar.
     */
    private fun unlockThen(next: () -> Unit) {
        val biometric = BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS

        // Unlock.done is set even when nothing was asked. Turning the lock on later won't prompt
        // until signOutToLogin resets it.
        if (!store.lockEnabled || Unlock.done || !biometric) {
            // Sin identidad que pedir (no activó el modo, ya la pasó en esta
            // vida del proceso, o el celular no tiene huella) la app sigue.
            Unlock.done = true
            return next()
        }

        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    Unlock.done = true
                    next()
                }
                // Cancelar la huella cierra la pantalla.
                override fun onAuthenticationError(code: Int, text: CharSequence) { finish() }
            }
        )
        // BiometricPrompt requires a negative button when device credentials aren't among the
        // allowed authenticators.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.unlock_title))
                .setSubtitle(getString(R.string.unlock_subtitle))
                .setNegativeButtonText(getString(R.string.close))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build()
        )
    }

    // MARK: - Cámara

    /** Enciende la cámara y, si hay flash, el botón de linterna. */
    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // The listener runs only once the future has completed, so get() doesn't wait here.
            val provider = future.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(findViewById<PreviewView>(R.id.preview).surfaceProvider)
            }
            val imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            // Clears any earlier binding, so calling startCamera again doesn't stack a second set
            // of use cases on the provider.
            provider.unbindAll()

            val camera = provider.bindToLifecycle(
                this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture
            )
            // Set only after binding succeeds. Until then shoot() does nothing.
            this.imageCapture = imageCapture

            val flash = findViewById<TextView>(R.id.flash)
            if (camera.cameraInfo.hasFlashUnit()) {
                flash.visibility = View.VISIBLE
                flash.setOnClickListener {
                    // A null torch state counts as off, so the first tap turns the torch on.
                    val next = camera.cameraInfo.torchState.value != TorchState.ON
                    camera.cameraControl.enableTorch(next)
                    flash.setBackgroundResource(
                        if (next) R.drawable.bg_btn_primary else R.drawable.bg_pill_dark
                    )
                }
                // Sigue el estado real de la linterna.
                camera.cameraInfo.torchState.observe(this) { state ->
                    flash.alpha = if (state == TorchState.ON) 1.0f else 0.85f
                }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** Toma la foto, la comprime y la encola. */
    private fun shoot() {
        val imageCapture = imageCapture ?: return
        // The temp file lives in cacheDir and is deleted on both the success and the error path.
        val temp = File.createTempFile("shot", ".jpg", cacheDir)
        val output = ImageCapture.OutputFileOptions.Builder(temp).build()
        imageCapture.takePicture(
            output, io, object : ImageCapture.OnImageSavedCallback {
                // Runs on the io thread, so compression and the job write stay off the UI thread.
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    try {
                        enqueue(ImageUtil.compress(temp.readBytes()), "image/jpeg")
                    } catch (e: Exception) {
                        ErrorReporter.report(
                            this@CaptureActivity, "error", "capture",
                            "No se pudo procesar la foto: ${e.message}", e
                        )
                        runOnUiThread {
                            Toast.makeText(
                                this@CaptureActivity, getString(R.string.photo_failed, e.message ?: ""),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } finally {
                        temp.delete()
                    }
                }
                override fun onError(e: ImageCaptureException) {
                    temp.delete()
                    ErrorReporter.report(
                        this@CaptureActivity, "error", "camera",
                        "Falló la captura: ${e.message}", e
                    )
                    runOnUiThread {
                        Toast.makeText(
                            this@CaptureActivity, getString(R.string.photo_failed, e.message ?: ""),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        )
    }

    // MARK: - Galería y PDF

    /** Varios archivos a la vez, con el mismo criterio que la foto: se guarda y se envía. */
    private fun importFiles(uris: List<Uri>) {
        io.execute {
            for (uri in uris) {
                // Each file has its own try, so one failing file doesn't stop the rest of the
                // batch.
                try {
                    // An unknown type is treated as an image and compressed. Only an exact
                    // "application/pdf" is stored unchanged.
                    val mime = contentResolver.getType(uri) ?: "image/jpeg"
                    // If no stream can be opened, the file is skipped with no message.
                    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: continue
                    if (mime == "application/pdf") enqueue(bytes, mime)
                    else enqueue(ImageUtil.compress(bytes), "image/jpeg")
                } catch (e: Exception) {
                    ErrorReporter.report(
                        this, "error", "import",
                        "No se pudo importar el archivo: ${e.message}", e
                    )
                    runOnUiThread {
                        Toast.makeText(
                            this, getString(R.string.photo_failed, e.message ?: ""), Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Se guarda al instante y se avisa. El envío lo hace el motor.
     */
    private fun enqueue(bytes: ByteArray, mime: String) {
        // Always called from the io thread, so the disk write never blocks the UI.
        JobStore(this).create(bytes, mime)
        Pipeline.kick(this)
        runOnUiThread {
            Toast.makeText(this, R.string.queued_toast, Toast.LENGTH_SHORT).show()
            updateQueueCount()
        }
    }

    // MARK: - Aviso al volver

    /** Muestra un aviso por lo que terminó y aún no se había anunciado. */
    private fun announceFinished() {
        Thread {
            // DONE, REVIEW and ERROR all count as finished for the notice.
            val done = Pipeline.mine(this).filter {
                it.state == State.DONE || it.state == State.REVIEW || it.state == State.ERROR
            }
            // La primera vez solo aprende cuáles ya estaban: si no, avisaría de facturas viejas.
            // One pass at a time: onResume and the engine's refresh can start two at once.
            val unreadAll = synchronized(announced) { if (!announcedReady) {
                done.forEach { announced.add(it.id) }
                announcedReady = true
                emptyList()
            } else {
                // add() returns true only for an unseen id, so this keeps the new jobs and marks
                // them seen in the same step.
                done.filter { announced.add(it.id) }
            } }
            // Only the first new job gets a banner. The others were already marked above and won't
            // be shown later.
            val unread = unreadAll.firstOrNull() ?: return@Thread

            runOnUiThread {
                val banner = findViewById<TextView>(R.id.banner)
                // DONE shows the supplier and total. REVIEW and ERROR share the review text, with
                // the "reading" label used when the supplier is empty.
                banner.text = if (unread.state == State.DONE) {
                    getString(R.string.banner_booked, unread.supplierLabel, QueueActivity.money(unread.total))
                } else {
                    getString(R.string.banner_review,
                        unread.supplierLabel.ifEmpty { getString(R.string.reading) })
                }
                banner.visibility = View.VISIBLE
                // Tocarlo salta al resumen de ESE envío.
                banner.setOnClickListener {
                    banner.visibility = View.GONE
                    startActivity(
                        Intent(this, SummaryActivity::class.java).putExtra("job", unread.id)
                    )
                }
                // Hides the banner after 9 seconds if it wasn't tapped.
                banner.postDelayed({ banner.visibility = View.GONE }, 9000)
            }
        }.start()
    }

    // MARK: - Menú, actualización, ajustes y cola

    /** Actualiza el contador del botón de cola. */
    private fun updateQueueCount() {
        Thread {
            // Las que ya terminaron no cuentan.
            val pending = Pipeline.mine(this).count { it.state != State.DONE }
            runOnUiThread {
                queueButton.text = if (pending > 0) getString(R.string.queue_count, pending)
                else getString(R.string.queue)
            }
        }.start()
    }

    /** Cierra la sesión y vuelve al inicio de sesión. */
    private fun signOutToLogin() {
        store.logout()
        // Reset so the next login asks for the fingerprint again when the lock is on.
        Unlock.done = false
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /** Pide la dirección del servidor de actualizaciones. */
    internal fun askUpdateServer() {
        val input = EditText(this).apply {
            setText(store.updateUrl)
            setSelection(text.length)
        }
        BrandDialog.Builder(this)
            .setTitle(R.string.update_server)
            .setView(input)
            .setPositiveButton(R.string.accept) {
                // Only text beginning with "http" (which includes https) is saved; anything else
                // leaves the stored address unchanged.
                val url = input.text.toString().trim().takeIf { it.startsWith("http") } ?: return@setPositiveButton
                store.updateUrl = url
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }

    /**
     * Ajustes: envío automático, bloqueo y huella.
     */
    internal fun settings() {
        val labels = arrayOf(
            getString(R.string.setting_auto_post),
            getString(R.string.setting_lock),
            getString(R.string.setting_fingerprint)
        )
        // This order has to match labels and the next[0..2] indexes read in the accept handler.
        val initial = booleanArrayOf(store.autoPost, store.lockEnabled, store.fingerprintEnabled)
        val checks = labels.mapIndexed { index, label ->
            CheckBox(this).apply {
                text = label
                isChecked = initial[index]
                textSize = 16f
                setPadding(0, 16, 0, 16)
            }
        }
        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            checks.forEach { addView(it) }
        }
        BrandDialog.Builder(this)
            .setTitle(getString(R.string.settings_title) + " · ${store.person}")
            .setMessage("v${Updater.installedName(this)}")
            .setView(layout)
            .setPositiveButton(R.string.accept) {
                val next = checks.map { it.isChecked }
                store.autoPost = next[0]
                // A change here takes effect on the next unlockThen, and only while Unlock.done is
                // false.
                store.lockEnabled = next[1]
                when {
                    // Turning it off clears it right away. Turning it on doesn't set the flag
                    // here; it only shows the hint.
                    !next[2] && store.fingerprintEnabled -> store.disableFingerprint()
                    // Prenderlo solo muestra una indicación.
                    next[2] && !store.fingerprintEnabled ->
                        Toast.makeText(
                            this, R.string.setting_fingerprint_hint, Toast.LENGTH_LONG
                        ).show()
                }
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }
}
