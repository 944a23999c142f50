/*
 * Renders one selectable row of a lazy list of clips. For the indexed item it builds a Column that
 * holds a Row, with a Checkbox and a line showing the clip's scheduled time and freed size,
 * followed by the clip's card as ClipItemContent draws it. The toggle callback lives in a
 * remembered slot keyed on the item, and selection state lives in selectedDelegate, which is shared
 * with the toggle action.
 */
package pe.evmedex.imou

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ExpiringClipItemContent(
    private val items: List<Clip>,
    vm: CasaModel,
    exportIdDelegate: MutableState<String>,
    exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val selectedDelegate: MutableState<Set<String>>,
    deleteDelegate: MutableState<Clip?>,
) {
    private val card = ClipItemContent(items, vm, exportIdDelegate, exporter, deleteDelegate)

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        // Column(Modifier) holding a Row (checkbox + text) and the clip card
        Column {
            // Row(Modifier) with the selection checkbox and the schedule text
            Row {
                // checked is true when item.id is in the selected set, and it is computed anew
                // each time the row body runs.
                val checked = selectedIds(selectedDelegate).contains(item.id)
                // remember(item) for the checkbox toggle callback. The Boolean from the Checkbox is
                // ignored, and the toggle works from item and selectedDelegate alone.
                val onCheckedChange = remember(item) { { _: Boolean -> toggleSelectedAction(item, selectedDelegate) } }
                Checkbox(checked, onCheckedChange)
                // The label is built from item.deleteAt through time and item.localBytes through
                // size, and it is rebuilt whenever the row runs.
                Text("Previsto: ${time(item.deleteAt)} · libera ${size(item.localBytes)}")
            }
            // The clip's card sits below the Row inside the Column.
            card(scope, index)
        }
    }
}

// Adds the clip to the selection, or removes it when it is already there.
private fun toggleSelectedAction(item: Clip, selectedDelegate: MutableState<Set<String>>) {
    val ids = selectedDelegate.value
    selectedDelegate.value = if (item.id in ids) ids - item.id else ids + item.id
}
