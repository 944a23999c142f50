/*
 * Draws the ClipCard for the clip at a given index in a lazy list. The card gets the CasaModel and
 * delete and export callbacks, which are built around the shared state holders and the export
 * launcher.
 */
package pe.evmedex.imou

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ClipItemContent(
    private val items: List<Clip>,
    private val vm: CasaModel,
    private val exportIdDelegate: MutableState<String>,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val deleteDelegate: MutableState<Clip?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val clip = items[index]
        // Remembered per clip, so recomposition reuses the same callback until this row's clip
        // changes.
        val onDelete = remember(clip) { ClipDeleteAction(clip, deleteDelegate) }
        val onExport = remember(exportIdDelegate, clip, exporter) {
            ClipExportAction(clip, exporter, exportIdDelegate)
        }
        ClipCard(clip, vm, onDelete, onExport)
    }
}
