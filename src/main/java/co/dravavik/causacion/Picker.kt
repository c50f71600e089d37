package co.dravavik.causacion

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Buscador genérico: campo de búsqueda, resultados de `search` y acciones de crear. */
object Picker {
    fun show(
        activity: Activity,
        title: String,
        initial: String,
        search: (String) -> List<Choice>,
        createActions: List<CreateAction> = emptyList(),
        onPick: (Choice) -> Unit
    ) {
        val field = EditText(activity).apply {
            setHint(R.string.picker_search)
            setText(initial)
            setSelection(text.length)
            maxLines = 1
        }
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(ScrollView(activity).apply { addView(list) })
        }
        val handle = BrandDialog.Builder(activity)
            .setTitle(title)
            .setView(box)
            .setNegativeButton(R.string.cancel)
            .show()

        // Each row dismisses the dialog before running its action.
        fun row(text: String, onClick: () -> Unit) {
            list.addView(Button(ContextThemeWrapper(activity, R.style.Brand_Button_Outline), null, 0).apply {
                this.text = text
                isAllCaps = false
                setOnClickListener { handle.dismiss(); onClick() }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = 8 })
        }

        // Only the answer to the latest search is drawn; older ones arrive stale and are dropped.
        var latest = 0
        fun load() {
            val query = field.text.toString().trim()
            val asked = ++latest
            list.removeAllViews()
            list.addView(TextView(activity).apply { setText(R.string.loading) })
            Thread {
                val found = runCatching { search(query) }
                found.exceptionOrNull()?.let {
                    ErrorReporter.report(activity, "warning", "picker", "Falló la búsqueda: ${it.message}", it)
                }
                activity.runOnUiThread {
                    if (asked != latest) return@runOnUiThread
                    list.removeAllViews()
                    found.onSuccess { choices -> choices.forEach { c -> row(c.toString()) { onPick(c) } } }
                    found.onFailure { e ->
                        list.addView(TextView(activity).apply { text = e.message ?: e.javaClass.simpleName })
                    }
                    createActions.forEach { a -> row(a.label) { a.run(field.text.toString().trim()) } }
                }
            }.start()
        }

        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = load()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        load()
    }
}
