package co.dravavik.causacion

/**
 * companyId may be null even while choices lists reachable scopes.
 */
data class ErpLogin(
    val token: String,
    val person: String,
    val email: String,
    val userDbId: Long,
    val companyId: Long?,
    /** Every scope the token can reach — several branches, or several of the
     *  person's accounts. */
    val choices: List<Scope> = emptyList(),
)
