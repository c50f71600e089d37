/*
 * Builds a custom AlertDialog from a fixed layout. The Builder collects a title, a message, an
 * optional content view, list items and action buttons. build() inflates the layout, hides the
 * text views that are empty, and fills the button column with list items first, then filled-style
 * actions, with outline-style actions last. Every button dismisses the dialog before running its
 * callback. create() only wraps the dialog in a Handle, while show() creates and shows it in one
 * call.
 */
package co.dravavik.causacion

import android.app.Activity
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Diálogo propio de la app: título, mensaje, vista opcional, ítems de lista
 * y botones de acción a todo el ancho.
 *
 * Uso:
 *
 *     BrandDialog.Builder(activity)
 *         .setTitle(R.string.x)
 *         .setMessage("...")
 *         .setPositiveButton(R.string.ok) { ... }
 *         .setNegativeButton(R.string.cancel) {}
 *         .show()
 */
object BrandDialog {

    /**
     * Every setter returns the same Builder so calls can be chained, and resource ids are turned
     * into strings right away through activity.getString.
     */
    class Builder(private val activity: Activity) {
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var content: View? = null
        private var cancelable: Boolean = true
        /**
         * Actions are kept in the order they are added; build() reorders them only by whether
         * their style is the outline one.
         */
        private val actions = mutableListOf<Action>()
        /**
         * setItems replaces this list and does not add to it; each pair is a label and the
         * callback run after the dialog is dismissed.
         */
        private var items: List<Pair<String, () -> Unit>> = emptyList()

        fun setTitle(value: Int): Builder { title = activity.getString(value); return this }
        fun setTitle(value: CharSequence): Builder { title = value; return this }
        fun setMessage(value: Int): Builder { message = activity.getString(value); return this }
        fun setMessage(value: CharSequence): Builder { message = value; return this }
        fun setView(view: View): Builder { content = view; return this }
        fun setCancelable(value: Boolean): Builder { cancelable = value; return this }

        fun setItems(options: List<Pair<String, () -> Unit>>): Builder {
            items = options; return this
        }

        /**
         * danger swaps Brand_Button for Brand_Button_Danger; both styles sort ahead of outline
         * buttons.
         */
        fun setPositiveButton(text: Int, danger: Boolean = false, onClick: (() -> Unit)? = null): Builder {
            actions.add(Action(activity.getString(text),
                if (danger) R.style.Brand_Button_Danger else R.style.Brand_Button,
                onClick))
            return this
        }

        /**
         * The outline style is what build() uses to push negative buttons to the bottom; calling
         * this twice adds two buttons.
         */
        fun setNegativeButton(text: Int, onClick: (() -> Unit)? = null): Builder {
            actions.add(Action(activity.getString(text),
                R.style.Brand_Button_Outline, onClick))
            return this
        }

        /**
         * Each call builds a new dialog from the current state, so two calls give two separate
         * dialogs.
         */
        fun create(): Handle {
            return Handle(build())
        }

        fun show(): Handle {
            return create().show()
        }

        private fun build(): AlertDialog {
            val inflater = activity.layoutInflater
            val root = inflater.inflate(R.layout.dialog_brand, null)

            val txtTitle = root.findViewById<TextView>(R.id.bdTitle)
            // A null or empty title sets the view to GONE, so it leaves no blank space.
            if (!title.isNullOrEmpty()) txtTitle.text = title else txtTitle.visibility = View.GONE

            val txtMessage = root.findViewById<TextView>(R.id.bdMessage)
            if (!message.isNullOrEmpty()) txtMessage.text = message else txtMessage.visibility = View.GONE

            // The content view goes into the bdContent frame, which sits between the message and
            // the buttons.
            content?.let {
                val frame = root.findViewById<FrameLayout>(R.id.bdContent)
                frame.addView(it)
            }

            val builder = AlertDialog.Builder(activity)
                .setView(root)
                .setCancelable(cancelable)

            // The dialog is created before any buttons so their click listeners can capture it and
            // dismiss it.
            val dialog = builder.create()

            val buttons = root.findViewById<LinearLayout>(R.id.bdButtons)

            // Ítems de lista, antes que los botones de acción
            for ((label, run) in items) {
                val btn = inflater.inflate(R.layout.dialog_brand_item, buttons, false) as Button
                btn.text = label
                btn.setOnClickListener {
                    dialog.dismiss()
                    run()
                }
                buttons.addView(btn)
            }

            // Los botones con estilo outline van al final
            val sorted = actions.sortedBy { if (it.style == R.style.Brand_Button_Outline) 1 else 0 }
            // sortedBy is stable, so the order within each group holds: positive, negative,
            // danger-positive is laid out as positive, danger-positive, negative.
            for (action in sorted) {
                // Wrapping the activity in a ContextThemeWrapper applies the action's style
                // resource as the button's theme.
                val btn = Button(ContextThemeWrapper(activity, action.style), null, 0)
                btn.text = action.text
                btn.isAllCaps = false
                btn.setOnClickListener {
                    // With a null onClick the button only closes the dialog.
                    dialog.dismiss()
                    action.onClick?.invoke()
                }
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                // This spacing is 8 raw pixels between stacked buttons.
                lp.topMargin = 8
                buttons.addView(btn, lp)
            }

            // Forzar que el diálogo abra arriba del teclado cuando hay inputs.
            dialog.window?.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            return dialog
        }

        /**
         * A button to add: its label, its style resource and an optional click callback.
         */
        private class Action(val text: CharSequence, val style: Int, val onClick: (() -> Unit)?, val keepOpen: Boolean = false)
    }

    /**
     * Gives callers control over the dialog without exposing the AlertDialog itself.
     */
    class Handle(private val dialog: AlertDialog) {
        fun show(): Handle { dialog.show(); return this }
        fun dismiss() { dialog.dismiss() }
        val isShowing: Boolean get() = dialog.isShowing
    }
}
