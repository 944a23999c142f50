/*
 * Removes, one at a time, each current clip with a positive deleteAt that isn't protected.
 */
package pe.evmedex.imou

internal class RemoveDeletedClipsAction(private val vm: CasaModel) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.clips.value.filter { it.deleteAt > 0L && !it.isProtected }.forEach { clip -> vm.r.remove(clip.id) }
    }
}
