/*
 * Renders one row of a lazy list of clips: the ClipCard of the Clip at the given index, with its
 * delete and export callbacks, as ClipItemContent draws it. exportIdDelegate and deleteDelegate are
 * shared MutableState holders that are only passed on to the action functions.
 */
package pe.evmedex.imou

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CasaItemsContent16(
    items: List<Clip>,
    vm: CasaModel,
    exportIdDelegate: MutableState<String>,
    exporter: ManagedActivityResultLauncher<String, Uri?>,
    deleteDelegate: MutableState<Clip?>,
) {
    private val row = ClipItemContent(items, vm, exportIdDelegate, exporter, deleteDelegate)

    // index must lie within items, or the lookup throws.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = row(scope, index)
}
