package co.dravavik.causacion

import android.app.Activity
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Editor de líneas: descripción, cantidad, valor unitario y descuento % por ítem,
 * con un botón para añadir una línea. Cada fila conserva el producto, la cuenta,
 * los impuestos y el IVA de la línea original.
 */
class LinesEditor(private val activity: Activity, lines: List<Line>, private val onChange: () -> Unit) {
    private class Row(val base: Line, val description: EditText, val quantity: EditText,
                      val unitValue: EditText, val discount: EditText)

    private val rows = mutableListOf<Row>()
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val watcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = onChange()
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(list)
        addView(Button(ContextThemeWrapper(activity, R.style.Brand_Button_Outline), null, 0).apply {
            setText(R.string.line_add)
            isAllCaps = false
            setOnClickListener { add(Line("", 1.0, 0.0), blank = true); onChange() }
        })
    }

    init { lines.forEach { add(it, blank = false) } }

    fun current(): List<Line> = rows.map {
        it.base.copy(
            description = it.description.text.toString().trim(),
            quantity = number(it.quantity) ?: 1.0,
            unitValue = number(it.unitValue) ?: 0.0,
            discountPct = number(it.discount) ?: 0.0,
        )
    }

    fun total(): Double = current().sumOf { it.total }

    private fun number(field: EditText) = field.text.toString().trim().toDoubleOrNull()

    /** Whole numbers show without decimals: 2.0 as "2". A blank row leaves value and discount empty. */
    private fun add(line: Line, blank: Boolean) {
        fun text(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
        fun field(hint: Int, value: String, decimal: Boolean) = EditText(activity).apply {
            setHint(hint)
            setText(value)
            inputType = if (decimal) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // Added after setText, so filling the row does not count as an edit.
            addTextChangedListener(watcher)
        }
        val row = Row(line,
            field(R.string.line_description, line.description, false),
            field(R.string.line_quantity, text(line.quantity), true),
            field(R.string.line_unit_value, if (blank) "" else text(line.unitValue), true),
            field(R.string.line_discount_pct, if (blank) "" else text(line.discountPct), true))
        rows.add(row)
        list.addView(TextView(activity).apply {
            text = activity.getString(R.string.line_item, rows.size)
            textSize = 15f
            setTextColor(activity.getColor(R.color.text_dark))
            setPadding(0, 16, 0, 0)
        })
        list.addView(row.description)
        list.addView(LinearLayout(activity).apply {
            listOf(row.quantity, row.unitValue, row.discount).forEach {
                addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        })
    }
}
