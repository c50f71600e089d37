package co.dravavik.causacion

/** Adds the tax to line i unless a tax with the same id is already there. */
internal class WizardChooseForTaxListener(
    private val activity: WizardActivity,
    private val i: Int,
    private val kind: WizardActivity.Kind
) : (TaxRef) -> Unit {
    override fun invoke(tax: TaxRef) {
        // Duplicates are matched by id alone; a known id returns the line unchanged.
        activity.setLine(i, kind) { old ->
            if (old.taxes.any { it.id == tax.id }) old else old.copy(taxes = old.taxes + tax)
        }
    }
}
