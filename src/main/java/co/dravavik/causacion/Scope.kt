package co.dravavik.causacion

/**
 * Una empresa a la que llega el inicio de sesión: la base de usuario, la empresa, la
 * etiqueta de la cuenta y el nombre de la empresa.
 */
data class Scope(
    val userDbId: Long,
    val companyId: Long,
    val accountLabel: String,
    val companyName: String,
) {
    /** What the company chooser lists; with several accounts, the account tells them apart. */
    val label: String
        get() = if (accountLabel.isBlank() || accountLabel == companyName) companyName
                else "$companyName · $accountLabel"
}
