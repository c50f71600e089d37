/*
 * Labels a tax by its name, appending the percentage and a % sign only for percentage taxes.
 */
package co.dravavik.causacion

internal object TaxLabelFormatter : (TaxRef) -> CharSequence {
    override fun invoke(tax: TaxRef): CharSequence {
        return if (tax.isPercentage) "${tax.name} ${tax.percentage}%" else tax.name
    }
}
