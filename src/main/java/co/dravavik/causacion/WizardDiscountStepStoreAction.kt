package co.dravavik.causacion

/** Stores or clears the discount of the job. */
internal class WizardDiscountStepStoreAction(
    private val value: Double,
    private val bestDiscount: Double,
    private val activity: WizardActivity
) : () -> Unit {
    /**
     * The comparison is exact Double equality, so any difference, however small, is stored.
     */
    override fun invoke() {
            // Store the discount only when it differs from the best discount.
            if (value == bestDiscount) activity.job.edit.remove("discount")
            else activity.job.edit.put("discount", value)
    }
}
