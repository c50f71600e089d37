package co.dravavik.causacion

internal object SupplierStepNoOp : Function0<Unit> {
    /**
     * A do-nothing action; invoking it has no effect.
     */
    override fun invoke() {
    }
}
