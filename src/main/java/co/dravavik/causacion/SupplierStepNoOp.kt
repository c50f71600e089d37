/*
 * Callback for the supplier step that does nothing when invoked.
 */
package co.dravavik.causacion

internal object SupplierStepNoOp : () -> Unit {
    override fun invoke() {
    }
}
