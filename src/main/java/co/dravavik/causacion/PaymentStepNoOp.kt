/*
 * Callback for the payment step that does nothing when invoked.
 */
package co.dravavik.causacion

internal object PaymentStepNoOp : () -> Unit {
    override fun invoke() {
    }
}
