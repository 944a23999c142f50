/*
 * Suspending action that calls immediate with true on the CasaModel.
 */
package pe.evmedex.imou

internal class ImmediateAction(private val vm: CasaModel) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.r.immediate(true)
    }
}
