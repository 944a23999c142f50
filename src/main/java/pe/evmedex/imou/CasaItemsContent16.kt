/*
 * Renders one row of a lazy list of clips: it looks up the Clip at the given index and draws a
 * ClipCard for it with delete and export callbacks. The callbacks are kept in remembered slots, so
 * the same lambda instances survive recomposition until their inputs change. exportIdDelegate and
 * deleteDelegate are shared MutableState holders that are only passed on to the action functions.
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

class CasaItemsContent16(
    private val items: List<Clip>,
    private val vm: CasaModel,
    private val exportIdDelegate: MutableState<String>,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val deleteDelegate: MutableState<Clip?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        // remember(item) for the delete callback
        val onDelete = remember(item) { ClipDeleteAction(item, deleteDelegate) }
        // remember(exportId, item, exporter) for the export callback
        val onExport = remember(exportIdDelegate, item, exporter) {
            ClipExportAction(item, exporter, exportIdDelegate)
        }
        // ClipCard receives the same callback instances across recompositions until item,
        // exportIdDelegate or exporter change.
        ClipCard(vm, item, vm.cameras.collectAsStateWithLifecycle(), item.state == "downloading", LocalContext.current, onExport, onDelete)
    }
}
