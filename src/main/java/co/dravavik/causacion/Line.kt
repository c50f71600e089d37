/*
 * Holds one invoice line as an immutable value, with its optional product, account and tax
 * references, and computes its discounted total.
 */
package co.dravavik.causacion

data class Line(
    val description: String,
    val quantity: Double,
    val unitValue: Double,
    val discountPct: Double = 0.0,
    val product: Target? = null,
    val account: Target? = null,
    val taxes: List<TaxRef> = emptyList(),
    /** Porcentaje de IVA del ítem. */
    val ivaRate: Double = 0.0,
) {
    /**
     * Discount is a percentage, so quantity 2, unitValue 50 and discountPct 10 give 2 × 50 × 0.9 =
     * 90.0 before round2.
     */
    val total: Double get() = round2(quantity * unitValue * (1 - discountPct / 100))
}
