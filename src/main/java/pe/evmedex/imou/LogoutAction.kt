/*
 * Suspending action that runs logout first and clears linked only if logout returns.
 */
package pe.evmedex.imou

internal class LogoutAction(private val vm: CasaModel) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.r.logout()
        vm.linked = false
    }
}
