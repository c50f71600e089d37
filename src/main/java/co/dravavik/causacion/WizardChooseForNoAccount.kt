package co.dravavik.causacion

/** Resets the line's account to an empty "account" target. */
internal object WizardChooseForNoAccount : (Line) -> Line {
    /**
     * Only the account is replaced; every other field is copied unchanged.
     */
    override fun invoke(line: Line): Line = line.copy(
        account = Target("account", "", "")
    )
}
