package co.dravavik.causacion

internal object TaxLabelFormatter : (TaxRef) -> CharSequence {
    override fun invoke(it: TaxRef): CharSequence {
        // Only percentage taxes show the rate: the name, a space, the percentage and "%".
        return if (it.isPercentage) "${it.name} ${it.percentage}%" else it.name
    }
}
