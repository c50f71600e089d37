package co.dravavik.causacion

import android.app.Activity
import android.view.View
import android.widget.EditText

/**
 * Menú global: con cuenta vinculada ofrece Pedir documentos / Configuración / Cerrar sesión;
 * sin cuenta, Actualizar / Ingresar / Cambiar servidor / Salir. Toda la app lo invoca igual.
 */
object AppMenu {

    /** Menú raíz. El título lleva la cuenta y el subtítulo la empresa y la versión. */
    fun show(
        activity: Activity,
        anchor: View,
        onSettings: (() -> Unit)? = null,
        onServerChanged: (() -> Unit)? = null,
        onUpdateServer: (() -> Unit)? = null,
    ) {
        // The Store is created on every call, so the menu reflects the current link state.
        val store = Store(activity)
        val items = mutableListOf<Pair<String, () -> Unit>>()

        if (store.linked) {
            // Con cuenta: Pedir documentos, Configuración y Cerrar sesión.
            items += activity.getString(R.string.menu_buy_docs) to { BuyDocuments.openFromMenu(activity) }
            items += activity.getString(R.string.settings_title) to {
                showSettings(activity, onSettings, onServerChanged, onUpdateServer)
            }
            items += activity.getString(R.string.logout) to { confirmLogout(activity) }
        } else {
            items += activity.getString(R.string.menu_update, Updater.installedName(activity)) to {
                Updater.checkAndInstall(activity)
            }
            items += activity.getString(R.string.login) to {
                activity.startActivity(android.content.Intent(activity, LoginActivity::class.java))
            }
            items += activity.getString(R.string.server_dialog) to { askServer(activity, onServerChanged) }
            items += activity.getString(R.string.menu_exit) to { activity.finishAffinity() }
        }

        BrandDialog.Builder(activity)
            .setTitle(title(activity, store))
            .setMessage(subtitle(activity, store))
            .setItems(items)
            .setNegativeButton(R.string.cancel)
            .show()
    }

    /**
     * "Configuración": lo demás — ERP, empresa, ajustes, actualizar app/servidor, cambiar
     * servidor y Salir. La acción principal "Pedir documentos" queda como primer botón del
     * menú, no se duplica aquí.
     */
    private fun showSettings(
        activity: Activity,
        onSettings: (() -> Unit)?,
        onServerChanged: (() -> Unit)?,
        onUpdateServer: (() -> Unit)?,
    ) {
        val store = Store(activity)
        val items = mutableListOf<Pair<String, () -> Unit>>()

        items += activity.getString(R.string.menu_erp) to { ErpWebActivity.open(activity) }

        items += activity.getString(R.string.menu_company, store.companyName.ifBlank { "—" }) to {
            // With one company or none, changing company requires logging out and signing in
            // again.
            if (store.choices().size > 1) {
                chooseCompany(activity, force = false) { activity.recreate() }
            } else {
                // Una sola empresa: para elegir otra hay que cerrar sesión e ingresar de nuevo.
                BrandDialog.Builder(activity)
                    .setTitle(R.string.choose_company)
                    .setMessage(R.string.company_reload)
                    .setPositiveButton(R.string.login) { logout(activity) }
                    .setNegativeButton(R.string.cancel)
                    .show()
            }
        }

        // Preferences and server update appear only when the caller supplies their callbacks.
        onSettings?.let { items += activity.getString(R.string.menu_preferences) to it }

        items += activity.getString(R.string.menu_update, Updater.installedName(activity)) to {
            Updater.checkAndInstall(activity)
        }
        onUpdateServer?.let { items += activity.getString(R.string.menu_update_server) to it }
        items += activity.getString(R.string.server_dialog) to { askServer(activity, onServerChanged) }

        items += activity.getString(R.string.menu_exit) to { activity.finishAffinity() }

        BrandDialog.Builder(activity)
            .setTitle(R.string.settings_title)
            .setMessage(subtitle(activity, store))
            .setItems(items)
            .setNegativeButton(R.string.cancel)
            .show()
    }

    private fun title(activity: Activity, store: Store): String =
        if (store.linked) activity.getString(R.string.menu_account, store.person)
        else activity.getString(R.string.app_name)

    private fun subtitle(activity: Activity, store: Store): String {
        val version = "v" + Updater.installedName(activity)
        // The company prefix is added only when linked and non-blank, for example "Name · v"
        // followed by the installed name, otherwise just "v" plus the name.
        val company = if (store.linked && store.companyName.isNotBlank()) store.companyName + " · " else ""
        return company + version
    }

    /** Selector de empresa. Con una sola opción no muestra nada: la selecciona y sigue. */
    fun chooseCompany(activity: Activity, force: Boolean, onDone: () -> Unit) {
        val store = Store(activity)
        val choices = store.choices()
        // With zero choices nothing is selected but onDone still runs; with exactly one it is
        // selected silently, so force has no effect.
        if (choices.size <= 1) {
            choices.firstOrNull()?.let { store.select(it) }
            onDone()
            return
        }
        val builder = BrandDialog.Builder(activity)
            .setTitle(R.string.choose_company)
            .setCancelable(!force)

        // La empresa actual lleva una marca delante de su nombre.
        builder.setItems(choices.map { scope ->
            val current = scope.userDbId == store.userDbId && scope.companyId == store.companyId

            val mark = if (current) "✔ " else ""
            (mark + scope.label) to {
                // current was computed when the list was built, so the toast appears only when a
                // different company is picked.
                val changed = !current
                store.select(scope)
                // Recarga el contexto de la nueva empresa en un hilo aparte y reevalúa el
                // acceso (Pipeline.kick).
                Thread {
                        // The application context is captured because onDone may recreate the
                        // activity while this thread is still running.
                        val ctx = activity.applicationContext
                        // A failure to load the context is swallowed so that Pipeline.kick still
                        // runs.
                        runCatching { Pipeline.loadContext(store) }
                        Pipeline.kick(ctx)
                    }.start()
                if (changed) android.widget.Toast.makeText(
                    activity,
                    activity.getString(R.string.company_selected, scope.label),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                // onDone runs at once and does not wait for the background reload to finish.
                onDone()
            }
        })

        // A forced choice has no cancel button and is not cancelable, so the user must pick a
        // company.
        if (!force) builder.setNegativeButton(R.string.cancel)
        builder.show()
    }

    // Evita apilar varias ventanas cuando varias acciones paralelas detectan a la vez la expiración.
    private var sessionDialog: BrandDialog.Handle? = null

    /** Sesión vencida: avisa una sola vez y ofrece volver a ingresar (cierra la sesión). */
    fun sessionExpired(activity: Activity) {
        // Only one session dialog is shown at a time; once it is dismissed, isShowing() turns
        // false and the next expiry shows a new one.
        if (sessionDialog?.isShowing == true) return
        sessionDialog = BrandDialog.Builder(activity)
            .setTitle(R.string.session_expired_title)
            .setMessage(R.string.session_expired_message)
            .setCancelable(false)
            // Either answer lets go of the dialog, and with it the activity.
            .setPositiveButton(R.string.login) { sessionDialog = null; logout(activity) }
            .setNegativeButton(R.string.cancel) { sessionDialog = null }
            .show()
    }

    /** Confirma antes de cerrar sesión. */
    fun confirmLogout(activity: Activity) {
        BrandDialog.Builder(activity)
            .setTitle(R.string.logout)
            .setMessage(R.string.logout_confirm)
            .setPositiveButton(R.string.logout, true) { logout(activity) }
            .setNegativeButton(R.string.cancel)
            .show()
    }

    /** Borra la credencial y vuelve al login en una tarea nueva. */
    fun logout(activity: Activity) {
        val store = Store(activity)
        store.logout()
        Unlock.done = false
        // store.linked is read after logout, so the report records whether the credential is still
        // present.
        ErrorReporter.report(activity, "info", "logout", "Sesión cerrada; credencial presente=" + store.linked)
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return to signed-in
        // screens.
        val intent = android.content.Intent(activity, LoginActivity::class.java)
            .putExtra("signed_out", true)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
    }

    fun askServer(activity: Activity, onChanged: (() -> Unit)?) {
        val store = Store(activity)
        val input = EditText(activity).apply {
            setText(store.erpUrl)
            // Places the cursor at the end of the current URL.
            setSelection(text.length)
        }
        BrandDialog.Builder(activity)
            .setTitle(R.string.server_dialog)
            .setView(input)
            .setPositiveButton(R.string.accept) {
                val value = input.text.toString().trim()
                if (value.startsWith("http")) {
                    store.erpUrl = value.trimEnd('/')
                    onChanged?.invoke()
                }
            }
            .setNegativeButton(R.string.cancel)
            .show()
    }

}
