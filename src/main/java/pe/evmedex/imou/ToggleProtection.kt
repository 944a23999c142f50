/*
 * Requests the opposite of the clip's current isProtected flag, keyed by clip id.
 */
package pe.evmedex.imou

// ── Acciones de usuario sobre un clip ────────────────────────────────────────

internal suspend fun toggleProtection(vm: CasaModel, clip: Clip) {
    vm.r.protect(clip.id, !clip.isProtected)
}
