/*
 * Suspending action that removes one clip, identified by its id.
 */
package pe.evmedex.imou

internal class RemoveClipAction(private val vm: CasaModel, private val clip: Clip) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.r.remove(clip.id)
    }
}
