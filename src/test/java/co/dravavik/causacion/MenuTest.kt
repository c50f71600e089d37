/*
 * Walks through every entry of the capture screen's ⋮ menu: logout, switching company, preferences
 * and the unlock gate, buying documents, and checking for updates. Helpers open the menu and press
 * dialog buttons by label prefix. rows() and text() read what the latest dialog shows. Activities
 * and update servers are collected in open and servers, and closeAll releases them after each
 * test. The update test replaces Robolectric's installer session with KeptSession, whose static
 * fields record the written bytes and the status receiver. The test sends install statuses through
 * that receiver itself.
 */
package co.dravavik.causacion

import android.Manifest
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast
import standin.UpdateStandIn

/** Issue 8: the ⋮ menu of the capture screen and what each of its items does. */
class MenuTest : AppTest() {
    /**
     * Controllers and update servers are kept here so closeAll can destroy and stop them after
     * each test.
     */
    private val open = mutableListOf<ActivityController<*>>()
    private val servers = mutableListOf<UpdateStandIn>()

    @After fun closeAll() {
        open.reversed().forEach { it.pause().stop().destroy() }
        servers.forEach { it.stop() }
    }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun capture(): CaptureActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(CaptureActivity::class.java).also { open += it }.setup().get().also { idle() }
    }

    /**
     * Only visible buttons are listed, in view-tree order. This order is the order of the rows in
     * the dialog.
     */
    private fun rows() = views(dialog().window!!.decorView).filterIsInstance<Button>().filter { it.isShown }.map { it.text.toString() }
    private fun text(id: Int) = dialog().findViewById<TextView>(id).text.toString()
    /**
     * Null until a toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** Taps the dialog's button or row that starts with [label]. */
    private fun press(label: String) {
        // Matching by prefix lets labels such as menu_company carry a formatted suffix.
        views(dialog().window!!.decorView).first { it is Button && it.text.startsWith(label) }.performClick()
        idle()
    }

    /** Opens the ⋮ menu and then each row in turn. */
    private fun menu(screen: CaptureActivity, vararg path: String) {
        screen.findViewById<View>(R.id.settings).performClick()
        idle()
        // Each label is pressed in turn, so a path reaches nested menus.
        path.forEach { press(it) }
    }

    /**
     * The flash control is visible only once the camera started, so it serves as the signal for
     * that.
     */
    private fun cameraStarted(screen: CaptureActivity) = screen.findViewById<View>(R.id.flash).visibility == View.VISIBLE
    /**
     * The androidx.biometric fragment is present under this tag only while the unlock prompt is
     * shown.
     */
    private fun prompt(screen: CaptureActivity) = screen.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment")

    @Test fun linkedMenuListsItsEntriesAndLogoutAsksFirst() {
        val store = signIn()
        val screen = capture()
        menu(screen)
        // The title names the linked user's account.
        assertEquals("Cuenta: Andrés Ruiz", text(R.id.bdTitle))
        assertTrue(store.companyName.startsWith("Dravavik Demo SAS"))
        // The message joins the company name and the app version with " · ".
        assertEquals("${store.companyName} · v1.0.0", text(R.id.bdMessage))
        // A linked session shows exactly these four rows, in this order.
        assertEquals(listOf(s(R.string.menu_buy_docs), s(R.string.settings_title), s(R.string.logout), s(R.string.cancel)), rows())

        press(s(R.string.logout))
        assertEquals(s(R.string.logout_confirm), text(R.id.bdMessage))
        // Until the second press, the user is still linked.
        assertTrue(store.linked)
        press(s(R.string.logout))
        assertFalse(store.linked)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("signed_out", false))
    }

    @Test fun switchingCompanyRescopesLaterErpCalls() {
        val store = signIn("contador@dravavik.co", "Causacion2024")
        assertEquals(1L, store.companyId)
        val screen = capture()
        menu(screen, s(R.string.settings_title), s(R.string.menu_company, ""))
        assertEquals(s(R.string.choose_company), text(R.id.bdTitle))
        // The ✔ marks the company in use, which is listed first.
        assertTrue(rows()[0].startsWith("✔ Dravavik Demo SAS"))
        // Counts the requests before the switch, so only later ones are checked.
        val before = erp.requests().size
        press("Comercializadora Andina SAS")
        assertEquals(2L, store.companyId)
        assertTrue(store.companyName.startsWith("Comercializadora Andina SAS"))
        assertEquals(s(R.string.company_selected, store.companyName), toast())
        // The new company's context is loaded through the ERP, scoped to it.
        waitFor("context of company 2") { store.branchId == 2L }
        val later = erp.requests().drop(before)
        assertTrue(later.isNotEmpty())
        // Every request made after the switch carries company id 2.
        assertTrue(later.all { it.companyId == 2L })
    }

    @Test fun preferencesAreSavedAndDecideTheUnlockGate() {
        val store = signIn()
        // Enables fingerprint with a placeholder blob, so its checkbox starts checked.
        store.enableFingerprint(store.email, "blob")
        // A phone with a fingerprint sensor.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // Returns the checkbox states as shown, then applies next to them in order. zip stops at
        // the shorter list, so extra checkboxes keep their state.
        fun preferences(screen: CaptureActivity, vararg next: Boolean): List<Boolean> {
            menu(screen, s(R.string.settings_title), s(R.string.menu_preferences))
            val checks = views(dialog().window!!.decorView).filterIsInstance<CheckBox>()
            val shown = checks.map { it.isChecked }
            checks.zip(next.toList()).forEach { (box, on) -> box.isChecked = on }
            press(s(R.string.accept))
            return shown
        }
        val first = capture()
        assertTrue(cameraStarted(first))
        // auto-post off, lock on, fingerprint off
        assertEquals(listOf(true, true, true), preferences(first, false, true, false))
        assertFalse(store.autoPost)
        assertTrue(store.lockEnabled)
        assertFalse(store.fingerprintEnabled)

        // Lock on and a sensor: a new process asks before the camera.
        Unlock.done = false
        val locked = capture()
        assertNotNull(prompt(locked))
        assertFalse(cameraStarted(locked))
        // The prompt is showing, but nothing has authenticated, so the gate stays closed.
        assertFalse(Unlock.done)
        // Read back by the app, then lock off.
        assertEquals(listOf(false, true, false), preferences(locked, false, false, false))
        assertFalse(store.lockEnabled)

        val free = capture()
        assertNull(prompt(free))
        assertTrue(cameraStarted(free))
        // With the lock off, the gate opens without a prompt.
        assertTrue(Unlock.done)
    }

    @Test fun buyingDocumentsOpensTheCheckoutOfThePack() {
        signIn()
        val screen = capture()
        menu(screen, s(R.string.menu_buy_docs))
        // The packs load in the background, so the test waits until the dialog shows their title.
        waitFor("packs") { dialog().isShowing && text(R.id.bdTitle) == s(R.string.menu_buy_docs) }
        assertEquals(s(R.string.buy_docs_balance, 25), text(R.id.bdMessage))
        // Each row shows the pack size, its price and the price per document; the filter drops the
        // other rows.
        assertEquals(listOf("Paquete 50 · $45.000 ($900 por documento)", "Paquete 200 · $150.000 ($750 por documento)",
            "Paquete 1000 · $600.000 ($600 por documento)"), rows().filter { it.startsWith("Paquete") })

        press("Paquete 200")
        waitFor("checkout page") { shadowOf(screen).peekNextStartedActivity() != null }
        val web = shadowOf(screen).nextStartedActivity
        assertEquals(ErpWebActivity::class.java.name, web.component?.className)
        val handover = erp.handovers().single()
        // The handover carries the checkout path as "next".
        assertEquals("/dravavik_gateway/checkout/", handover.getString("next"))
        assertTrue(web.getStringExtra(ErpWebActivity.EXTRA_URL)!!.startsWith("${erp.url}/app/enter/?ticket=${handover.getString("ticket")}"))
    }

    /**
     * Replaces PackageInstaller.Session with KeptSession for this test only.
     */
    @Test @Config(shadows = [KeptSession::class])
    fun updateCheckInstallsOnlyANewerVersionWithPermission() {
        // These are static fields, so they are cleared before use.
        KeptSession.written.reset()
        KeptSession.committed = false
        signIn()
        val screen = capture()
        // The 8192 bytes follow the pattern (i·31 + 7) truncated to a byte, for example 7 for i =
        // 0 and 38 for i = 1. A copy that loses or reorders bytes then shows up.
        val apk = ByteArray(8192) { (it * 31 + 7).toByte() }
        fun check(version: String): UpdateStandIn {
            val server = UpdateStandIn.start(version, apk).also { servers += it }
            // Stores the server's URL through the menu dialog, then runs the update check whose
            // label shows the current version 1.0.0.
            menu(screen, s(R.string.settings_title), s(R.string.menu_update_server))
            views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(server.url)
            press(s(R.string.accept))
            assertEquals(server.url, Store(app).updateUrl)
            menu(screen, s(R.string.settings_title), s(R.string.menu_update, "1.0.0"))
            return server
        }

        val same = check("1.0.0")
        waitFor("up to date") { toast() == s(R.string.update_current, "1.0.0") }
        // The same version is not downloaded.
        assertEquals(0, same.downloads)

        // Without permission to install packages, nothing is downloaded. Instead the settings
        // screen for this package opens.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val refused = check("1.0.1")
        waitFor("permission asked") { toast() == s(R.string.update_permission) }
        val setting = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals(Uri.parse("package:co.dravavik.causacion"), setting.data)
        assertEquals(0, refused.downloads)
        // Nothing was committed to the installer.
        assertFalse(KeptSession.committed)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val newer = check("1.10.0")
        // 1.10.0 counts as newer, so it is downloaded once and committed.
        waitFor("installing") { toast() == s(R.string.update_installing, "1.10.0") }
        assertEquals(1, newer.downloads)
        assertTrue(KeptSession.committed)
        // The installer session received exactly the served APK bytes.
        assertArrayEquals(apk, KeptSession.written.toByteArray())

        // The user declines the first confirmation and checks again: each status opens one screen.
        val confirm = "android.content.pm.action.CONFIRM_INSTALL"
        fun confirmations(): Int {
            // Sends a pending-user-action status through the receiver the commit left behind,
            // carrying the confirmation intent as EXTRA_INTENT.
            KeptSession.status!!.sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_INTENT, Intent(confirm))
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION), null, null)
            idle()
            // Drains every started activity until null and counts those with the confirm action.
            return generateSequence { shadowOf(app).nextStartedActivity }.count { it.action == confirm }
        }
        assertEquals(1, confirmations())
        // Clears the receiver, so waitFor can tell when the second commit has set a new one.
        KeptSession.status = null
        check("1.10.0")
        waitFor("second install") { KeptSession.status != null }
        // After the second check, one status again opens exactly one confirmation. The first
        // receiver adds no second screen.
        assertEquals(1, confirmations())
    }

    /** Robolectric's installer session, keeping what is written to it and the status receiver it was committed with; the test sends the statuses. */
    @Implements(PackageInstaller.Session::class)
    class KeptSession : ShadowPackageInstaller.ShadowSession() {
        /**
         * Every write, whatever its name or offset, goes into the one shared buffer.
         */
        @Implementation override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

        @Implementation override fun commit(statusReceiver: IntentSender) {
            // Records the commit and keeps the receiver, so the test can send statuses itself.
            committed = true
            status = statusReceiver
        }

        companion object {
            /**
             * Shared by all sessions and kept across tests, which is why the update test resets
             * these fields first.
             */
            val written = ByteArrayOutputStream()
            var committed = false
            var status: IntentSender? = null
        }
    }
}
