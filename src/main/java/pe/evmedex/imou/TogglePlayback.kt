/*
 * Only the caller's active flag decides which call is made; the clip's own state is not read.
 */
package pe.evmedex.imou

// Pausa el clip si está activo; si no, lo reanuda.
internal suspend fun togglePlayback(vm: CasaModel, clip: Clip, active: Boolean) {
    if (active) vm.r.pause(clip.id) else vm.r.resume(clip.id)
}
