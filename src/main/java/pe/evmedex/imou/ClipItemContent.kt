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
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

internal class ClipItemContent(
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
        val cameras = vm.cameras.collectAsStateWithLifecycle()
        ClipCard(vm, clip, cameras, clip.state == "downloading", LocalContext.current, onExport, onDelete)
    }
}

// Hands the clip to the screen's delete confirmation dialog.
internal class ClipDeleteAction(private val clip: Clip, private val deleteDelegate: MutableState<Clip?>) : () -> Unit {
    override fun invoke() {
        deleteDelegate.value = clip
    }
}

// Remembers which clip is exported and opens the document picker with its file name; the
// picker's result runs ExportClipAction.
internal class ClipExportAction(
    private val clip: Clip,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val exportIdDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        exportIdDelegate.value = clip.id
        exporter.launch(clip.fileName)
    }
}
