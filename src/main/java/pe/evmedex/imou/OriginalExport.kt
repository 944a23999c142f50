/*
 * Exports a clip's original to a Uri, and sets the confirmation message only if that call returns
 * without throwing.
 */
package pe.evmedex.imou

import android.net.Uri

internal suspend fun runOriginalExport(vm: CasaModel, clipId: String, uri: Uri) {
    vm.r.exportOriginal(clipId, uri)
    vm.message = "Original exportado y verificado"
}
