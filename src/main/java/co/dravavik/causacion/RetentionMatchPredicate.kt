/*
 * Matches any retention reference whose id equals the captured reference's id.
 */
package co.dravavik.causacion

internal class RetentionMatchPredicate(
    private val r: RetentionRef,
) : (RetentionRef) -> Boolean {
    override fun invoke(other: RetentionRef): Boolean {
        return other.id == r.id
    }
}
