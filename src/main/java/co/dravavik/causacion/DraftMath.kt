package co.dravavik.causacion

import org.json.JSONArray
import org.json.JSONObject

/** Pure conciliation and payload construction. */
object DraftMath {

    /** How far a reading may be from the document total and still count as matching it. */
    const val TOLERANCE = 100.0
    const val DISCOUNT_NAME = "Descuento"

    fun linesFrom(draft: JSONObject): List<Line> {
        val arr = draft.optJSONArray("lines") ?: return emptyList()
        val out = mutableListOf<Line>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // Lines with no unit_value are dropped rather than priced at zero.
            if (obj.isNull("unit_value")) continue
            // A missing, zero or negative quantity becomes 1.
            val qty = obj.optDouble("quantity", 1.0).takeIf { it > 0 } ?: 1.0
            val unit = obj.getDouble("unit_value")
            val gross = qty * unit
            val total: Double? = if (obj.isNull("line_total")) null else obj.getDouble("line_total")
            val discount = when {
                // A stated line total more than half a unit below gross becomes a percentage
                // discount. For example, 2 × 50 gives a gross of 100, and a total of 80 gives 20%.
                // A total within 0.5 of gross counts as undiscounted.
                total != null && gross > 0 && total < gross - 0.5 -> (1 - total / gross) * 100
                // discount_rate is read only when line_total is null. A line_total at or near
                // gross wins, giving 0.
                total == null -> obj.optDouble("discount_rate", 0.0).let { if (it.isNaN()) 0.0 else it }
                else -> 0.0
            }
            out += Line(
                description = obj.optString("description", ""),
                quantity = qty,
                unitValue = unit,
                discountPct = discount.coerceIn(0.0, 99.99).round4(),
                ivaRate = obj.optDouble("iva_rate", 0.0).let { if (it.isNaN()) 0.0 else it },
            )
        }
        return out
    }

    fun sum(lines: List<Line>): Double = lines.sumOf { it.total }.round2()

    /**
     * When the line sum plus the IVA accounts for the total, scales the lines onto the total so the
     * IVA is folded into their unit values.
     */
    fun foldIva(lines: List<Line>, iva: Double, total: Double): List<Line> {
        val sum = sum(lines)
        if (lines.isEmpty() || iva <= 0 || sum <= 0) return lines
        // For example, a sum of 1000, IVA 190 and total 1190 gives a factor of 1.19, within the
        // 100 tolerance.
        if (kotlin.math.abs(sum + iva - total) > TOLERANCE) return lines
        val factor = total / sum
        return lines.map { it.copy(unitValue = (it.unitValue * factor).round2()) }
    }

    /** Lines scaled onto the document total, together with the global discount that is kept apart. */
    data class Adjusted(val lines: List<Line>, val discount: Double)

    fun adjust(
        lines: List<Line>,
        iva: Double,
        discount: Double,
        tip: Double,
        retentions: Double,
        total: Double,
    ): Adjusted {
        val sum = sum(lines)
        if (lines.isEmpty() || sum <= 0 || total <= 0) return Adjusted(lines, 0.0)

        // The first reading, with and then without the IVA, that lands on the total either directly
        // or once the withholdings are taken off it.
        val matched = listOf(sum + iva - discount + tip, sum - discount + tip).firstOrNull {
            // A reading matches either directly or once the withholdings are subtracted. Either
            // way the lines are scaled to the reading, not to the total.
            kotlin.math.abs(it - total) <= TOLERANCE ||
                kotlin.math.abs(it - retentions - total) <= TOLERANCE
        } ?: return Adjusted(lines, 0.0)

        /**
         * The discount is kept apart only when it is positive and below the line sum. Otherwise it
         * is dropped and the lines alone carry the matched reading.
         */
        val saved = if (discount > 0 && discount < sum) discount else 0.0
        val target = matched + saved
        /**
         * Within half a cent, the unit values are returned untouched rather than rescaled.
         */
        if (kotlin.math.abs(target - sum) < 0.005) return Adjusted(lines, saved)
        val factor = target / sum
        /**
         * Each unit value is rounded after scaling, so the new sum can drift from the target by up
         * to quantity × half a cent per line.
         */
        return Adjusted(lines.map { it.copy(unitValue = (it.unitValue * factor).round2()) }, saved)
    }

    /** Lines only, for callers that have no need for the discount. */
    fun foldAdjustments(
        lines: List<Line>,
        iva: Double,
        discount: Double,
        tip: Double,
        retentions: Double,
        total: Double,
    ): List<Line> = adjust(lines, iva, discount, tip, retentions, total).lines

    /** One line for the whole total, described as "Compra" when no description is given. */
    fun single(description: String, total: Double): List<Line> =
        listOf(Line(description.ifBlank { "Compra" }, 1.0, total.round2()))

    /** Lines from edit.lines: keeps the picked targets. */
    fun editedLines(edit: JSONObject): List<Line>? {
        // A missing lines array gives null, so callers fall back. An empty array gives an empty
        // list, and that list is used as is.
        val arr = edit.optJSONArray("lines") ?: return null
        val out = mutableListOf<Line>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out += Line(
                description = o.optString("description", ""),
                quantity = o.optDouble("quantity", 1.0).takeIf { it > 0 } ?: 1.0,
                unitValue = o.optDouble("unit_value", 0.0),
                discountPct = o.optDouble("discount_pct", 0.0).coerceIn(0.0, 99.99),
                product = Target.fromJson(o.optJSONObject("product")),
                account = Target.fromJson(o.optJSONObject("account")),
                taxes = TaxRef.list(o.optJSONArray("taxes")),
                ivaRate = o.optDouble("iva_rate", 0.0),
            )
        }
        return out
    }

    /**
     * Writes the same keys editedLines reads, so edited lines round-trip.
     */
    fun toJson(lines: List<Line>): JSONArray = JSONArray(lines.map { line ->
        JSONObject()
            .put("description", line.description)
            .put("quantity", line.quantity)
            .put("unit_value", line.unitValue)
            .put("discount_pct", line.discountPct)
            .put("iva_rate", line.ivaRate)
            .put("taxes", TaxRef.toJson(line.taxes))
            .apply {
                line.product?.let { put("product", it.toJson()) }
                line.account?.let { put("account", it.toJson()) }
            }
    })

    /** The edited lines, else a single line for the total, else the draft's adjusted lines. */
    fun effectiveLines(draft: JSONObject, edit: JSONObject): List<Line> =
        editedLines(edit) ?: if (edit.optBoolean("single")) {
            // The supplier label becomes the description, and the whole draft total becomes one
            // line.
            single(edit.optString("supplierLabel"), draft.optDouble("total", 0.0))
        } else {
            adjusted(draft, edit).lines
        }

    /** Retefuente plus reteica, the edit's values taking precedence over the draft's. */
    private fun withholdings(draft: JSONObject, edit: JSONObject): Double =
        (if (edit.has("retefuente")) edit.optDouble("retefuente") else draft.optDouble("retefuente", 0.0)) +
            (if (edit.has("reteica")) edit.optDouble("reteica") else draft.optDouble("reteica", 0.0))

    /** The edited global discount if there is one, otherwise the draft's. */
    private fun globalDiscount(draft: JSONObject, edit: JSONObject): Double =
        if (edit.has("discount")) edit.optDouble("discount") else draft.optDouble("discount", 0.0)

    /** Scales the lines onto the target plus the discount, clearing a discount the lines cannot carry. */
    private fun reconciled(lines: List<Line>, discount: Double, target: Double): Adjusted {
        val sum = sum(lines)
        if (lines.isEmpty() || sum <= 0) return Adjusted(lines, 0.0)
        val saved = if (discount > 0 && discount < sum) discount else 0.0
        val final = target + saved
        // A non-positive target would give a zero or negative factor, so the lines are left as
        // they are.
        if (kotlin.math.abs(final - sum) < 0.005 || final <= 0) return Adjusted(lines, saved)
        val factor = final / sum
        return Adjusted(lines.map { it.copy(unitValue = (it.unitValue * factor).round2()) }, saved)
    }

    /** The draft with the discount folded back into the lines. */
    private fun adjusted(draft: JSONObject, edit: JSONObject): Adjusted {
        val reconciliation = draft.optJSONObject("reconciliation")
        // A non-empty stored reconciliation decides the adjustment, unless the edit sets its own
        // discount.
        if (reconciliation != null && reconciliation.length() > 0 && !edit.has("discount")) {
            // An unmatched reconciliation leaves the raw lines and books no discount.
            if (!reconciliation.optBoolean("matched")) return Adjusted(linesFrom(draft), 0.0)
            // When the total already had the withholdings taken off, they are added back to reach
            // the line level.
            val target = draft.optDouble("total", 0.0) +
                if (reconciliation.optBoolean("retentions_in_total")) {
                    withholdings(draft, edit)
                } else {
                    0.0
                }
            return reconciled(
                linesFrom(draft),
                reconciliation.optDouble("discount", 0.0),
                target,
            )
        }

        val discount = globalDiscount(draft, edit)
        val result = adjust(
            linesFrom(draft),
            draft.optDouble("iva", 0.0),
            discount,
            draft.optDouble("tip", 0.0),
            withholdings(draft, edit),
            draft.optDouble("total", 0.0),
        )
        // An edited discount below the line sum is kept even when the lines did not reconcile.
        val sum = sum(result.lines)
        // adjust reports 0 when the lines did not match. An edited discount still survives here if
        // it is below the line sum.
        if (result.discount == 0.0 && edit.has("discount") && discount > 0 && discount < sum) {
            return result.copy(discount = discount)
        }
        return result
    }

    /**
     * The discount a payload can carry.
     *
     * An edited discount is taken as given; the draft's own only when the lines minus it land on the
     * total, directly or once the withholdings are taken off.
     */
    fun bookedDiscount(draft: JSONObject, edit: JSONObject): Double {
        val discount = globalDiscount(draft, edit)
        // A single-line purchase never books a discount.
        if (discount <= 0.0 || edit.optBoolean("single")) return 0.0
        // Without edited lines, the discount follows whatever the draft's adjustment kept.
        val lines = editedLines(edit) ?: return adjusted(draft, edit).discount
        val sum = sum(lines)
        // A discount equal to or above the lines would leave nothing to buy, so none is booked.
        if (discount >= sum) return 0.0
        if (edit.has("discount")) return discount
        val total = draft.optDouble("total", 0.0)
        val withheld = withholdings(draft, edit)
        val afterDiscount = sum - discount
        return if (kotlin.math.abs(afterDiscount - total) <= TOLERANCE ||
            kotlin.math.abs(afterDiscount - withheld - total) <= TOLERANCE
        ) discount else 0.0
    }

    /** The effective line sum less the booked discount. */
    fun net(draft: JSONObject, edit: JSONObject): Double =
        (sum(effectiveLines(draft, edit)) - bookedDiscount(draft, edit)).round2()

    /** The payload's detail rows, plus a negative discount row when a discount element is given. */
    fun details(
        lines: List<Line>,
        target: Target,
        accountCode: String? = null,
        discount: Double = 0.0,
        discountElementId: Long = 0L,
    ): JSONArray {
        val items = lines.map { line ->
            val t = line.product ?: target
            val account = line.account?.key ?: accountCode
            // A line carrying percentage taxes goes out with those taxes backed out of its unit value.
            val taxRate = line.taxes.filter { it.isPercentage }.sumOf { it.percentage }
            // Percentage taxes are backed out of the unit value. For example, 119 with a 19% tax
            // goes out as 100.00. totals applies the same rule, so the payable matches the rows.
            val unit =
                if (line.taxes.isNotEmpty() && taxRate > 0) {
                    (line.unitValue / (1 + taxRate / 100.0)).round2()
                } else {
                    line.unitValue
                }
            JSONObject()
                .put("description", line.description.take(240))
                .put("quantity", line.quantity)
                .put("unit_value", unit)
                .put("discount", line.discountPct)
                .put("taxes", JSONArray(line.taxes.map { it.id }))
                .put("retentions", JSONArray()).apply {
                    // Element rows need a numeric key, since toLong throws otherwise. Their chart
                    // account is optional and goes out as JSON null when blank. Any other kind
                    // sends its key as the chart account.
                    if (t.kind == "element") {
                        put("element", t.key.toLong())
                        put("chart_account", account?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    } else {
                        put("chart_account", t.key)
                    }
                }
        }
        val discountItems =
            if (discount > 0 && discountElementId > 0) {
                listOf(discountItem(discount, discountElementId, accountCode))
            } else {
                emptyList()
            }
        return JSONArray(items + discountItems)
    }

    /** The global discount as a negative detail row. */
    fun discountItem(discount: Double, elementId: Long, accountCode: String?): JSONObject =
        JSONObject()
            .put("description", DISCOUNT_NAME)
            .put("quantity", 1.0)
            .put("unit_value", -discount.round2())
            .put("discount", 0.0)
            .put("taxes", JSONArray())
            .put("retentions", JSONArray())
            .put("element", elementId)
            .put("chart_account", accountCode?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)

    /** The total less the withholdings. */
    fun payable(lines: List<Line>, retentions: List<RetentionRef>, discount: Double = 0.0): Double =
        totals(lines, discount, retentions).payable

    data class Totals(
        val gross: Double,
        val lineDiscount: Double,
        val subtotal: Double,
        val discount: Double,
        val tax: Double,
        val total: Double,
        val retentions: Double,
        val payable: Double,
    )

    /** Gross, discounts, subtotal, tax, total, withholdings and payable of the lines. */
    fun totals(lines: List<Line>, discount: Double, retentions: List<RetentionRef>): Totals {
        var gross = 0.0
        var lineDiscounts = 0.0
        var subtotal = 0.0
        var tax = 0.0
        for (line in lines) {
            val rate = line.taxes.filter { it.isPercentage }.sumOf { it.percentage }
            // Rounded to the cent as details sends it, so the payment matches the rows.
            val unit = if (line.taxes.isEmpty() || rate <= 0) line.unitValue else (line.unitValue / (1 + rate / 100.0)).round2()
            val units = line.quantity * unit
            val discounted = line.discountPct * units / 100.0
            gross += units
            lineDiscounts += discounted
            val lineTotal = units - discounted
            subtotal += lineTotal
            tax += lineTotal * rate / 100.0
        }
        /**
         * The global discount comes off after tax. Tax is figured on the line subtotal before the
         * global discount.
         */
        val total = (subtotal + tax - discount).round2()
        var withheld = 0.0
        /**
         * The withholding base excludes tax. For example, a subtotal of 1000, discount 100 and tax
         * 190 give a base of 900 and a total of 1090.
         */
        for (r in retentions) withheld += r.amount((subtotal - discount).round2())
        return Totals(
            gross = gross.round2(),
            lineDiscount = lineDiscounts.round2(),
            subtotal = subtotal.round2(),
            discount = discount.round2(),
            tax = tax.round2(),
            total = total,
            retentions = withheld.round2(),
            payable = (total - withheld).round2(),
        )
    }

    /** The complete purchase payload, with a single payment for the payable. */
    fun payload(
        store: Store,
        supplierId: Long,
        date: String,
        number: String,
        lines: List<Line>,
        target: Target,
        paymentMethodId: Long,
        observation: String,
        accountCode: String? = null,
        retentions: List<RetentionRef> = emptyList(),
        discount: Double = 0.0,
        discountElementId: Long = 0L,
    ): JSONObject {
        // Without an element there is no row to carry the discount.
        val booked = if (discountElementId > 0) discount else 0.0
        // The payment uses the same booked discount as the detail rows, so the single payment
        // equals the rows' total less the withholdings.
        val payable = payable(lines, retentions, booked)
        return JSONObject()
            .put("user_db_id", store.userDbId)
            .put("company", store.companyId)
            .put("branch", store.branchId)
            .put("user", supplierId)
            .put("date", date)
            .put("observation", observation)
            .put("reference", number)
            .put("retentions", JSONArray(retentions.map { it.id }))
            .put("details", details(lines, target, accountCode, booked, discountElementId))
            .put(
                "payments",
                JSONArray().put(
                    JSONObject()
                        .put("value", payable)
                        .put("date", date)
                        .put("reference", number)
                        .put("payment_method", paymentMethodId),
                ),
            )
    }
}
