/*
 * Renders one selectable row of a lazy list of clips. For the indexed item it builds a Column that
 * holds a Row, with a Checkbox and a line showing the clip's scheduled time and freed size,
 * followed by a ClipCard with delete and export callbacks. Nodes are emitted straight through the
 * composer: each is opened, configured through an Updater, filled with children and closed with
 * endNode. Every sourceInformationMarkerStart is matched by an end in reverse order. Callbacks
 * live in remembered slots keyed on the item, and selection state lives in selectedDelegate, which
 * is shared with the toggle action.
 */
package pe.evmedex.imou

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode

class CasaItemsContent20(
    private val items: List<Clip>,
    private val vm: CasaModel,
    private val exportIdDelegate: MutableState<String>,
    private val exporter: ManagedActivityResultLauncher<String, *>,
    private val selectedDelegate: MutableState<MutableSet<Long>>,
    private val deleteDelegate: MutableState<Clip?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
            sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
            // dirty starts as the caller's bits and gains a verdict for scope (bits 1–2) and index
            // (bits 4–5) only where the caller left those bits at zero.
            var dirty = changed
            if ((changed and 0b0110) == 0b0000) {
                // 0b0100 records scope as changed and 0b0010 as unchanged.
                dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
            }
            if ((changed and 0b00110000) == 0b0000) {
                dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
            }
            // Only the pattern 0b10010010 under the mask makes executeOrSkip false. For example,
            // unchanged scope and index with bit 7 set and bit 0 clear give exactly that, leaving
            // shouldExecute free to skip.
            val executeOrSkip =
                if ((dirty and 0b10010011) != 0b10010010) true else false
            execute@ if (composer.shouldExecute(executeOrSkip, dirty and 0b00000001)) {
                if (isTraceInProgress()) {
                    traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                }
                // index must lie within items, or this lookup throws.
                val item = items[index]
                composer.startReplaceGroup(-709045513)
                sourceInformation(composer, "CN(c)*477@34892L295:MainActivity.kt#8roc7n")
                // Column(Modifier) holding a Row (checkbox + text) and the clip card
                sourceInformationMarkerStart(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
                val columnModifier: Modifier = Modifier
                // Children stack from the top and align to the start edge inside a plain Modifier.
                val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh")
                // The composite key hash of this position is later pushed to the node, but only
                // when it differs from the stored one.
                val columnHash = composer.compositeKeyHashCode.hashCode()
                val columnLocals = composer.currentCompositionLocalMap
                val columnMaterialized = composer.materializeModifier(columnModifier)
                val columnFactory = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
                // Emitting a UI node needs an Applier, so anything else ends in invalidApplier.
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                composer.startReusableNode()
                // On insertion a new ComposeUiNode is built from the factory. On recomposition the
                // existing node is reused in place.
                if (composer.inserting) {
                    composer.createNode(columnFactory)
                } else {
                    composer.useNode()
                }
                // Updater.set writes a value to the node only on insertion or when it differs from
                // the value stored in its slot.
                val columnUpdater = Updater<ComposeUiNode>(composer)
                columnUpdater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
                columnUpdater.set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
                val columnSetHash = ComposeUiNode.SetCompositeKeyHash
                // The hash is remembered in a slot. For example, a stored 17 against a new 42
                // triggers apply with SetCompositeKeyHash, while 42 against 42 does nothing.
                if (composer.inserting || composer.rememberedValue() != columnHash) {
                    composer.updateRememberedValue(columnHash)
                    composer.apply(columnHash, columnSetHash)
                }
                columnUpdater.set(columnMaterialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
                val columnScope: ColumnScope = ColumnScopeInstance
                sourceInformationMarkerStart(composer, 1191208533, "C477@34899L166,477@35080L10,477@35091L94,477@35066L120:MainActivity.kt#8roc7n")
                // Row(Modifier) with the selection checkbox and the schedule text
                sourceInformationMarkerStart(composer, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
                val rowModifier: Modifier = Modifier
                // The Row places the checkbox and then the text from the start edge, aligned to
                // the top.
                val rowPolicy = rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
                sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh")
                val rowHash = composer.compositeKeyHashCode.hashCode()
                val rowLocals = composer.currentCompositionLocalMap
                val rowMaterialized = composer.materializeModifier(rowModifier)
                val rowFactory = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(rowFactory)
                } else {
                    composer.useNode()
                }
                val rowUpdater = Updater<ComposeUiNode>(composer)
                rowUpdater.set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
                rowUpdater.set(rowLocals, ComposeUiNode.SetResolvedCompositionLocals)
                val rowSetHash = ComposeUiNode.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != rowHash) {
                    composer.updateRememberedValue(rowHash)
                    composer.apply(rowHash, rowSetHash)
                }
                rowUpdater.set(rowMaterialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
                val rowScope: RowScope = RowScopeInstance
                sourceInformationMarkerStart(composer, -333605769, "C477@34945L49,477@34903L92,477@34996L68:MainActivity.kt#8roc7n")
                // checked is true when item.id is in the set that selected returns for
                // selectedDelegate, and it is computed anew each time the row body runs.
                val checked = selected(selectedDelegate).contains(item.id)
                // remember(item) for the checkbox toggle callback
                sourceInformationMarkerStart(composer, 543429084, "CC(remember):MainActivity.kt#9igjgp")
                // changed(item) reads and writes the next slot, so it must precede
                // rememberedValue, in this fixed order, on every pass.
                val toggleChanged = composer.changed(item)
                var toggleAction = composer.rememberedValue()
                if (toggleChanged || toggleAction === Composer.Empty) {
                    // The Boolean from the Checkbox is ignored, and the toggle works from item and
                    // selectedDelegate alone.
                    toggleAction = { _: Boolean ->
                        toggleSelectedAction(item, selectedDelegate)
                    }
                    composer.updateRememberedValue(toggleAction)
                }
                @Suppress("UNCHECKED_CAST")
                val onCheckedChange = toggleAction as (Boolean) -> Unit
                sourceInformationMarkerEnd(composer)
                // The Checkbox shows checked and calls the remembered toggle lambda, whose
                // instance changes only when item does.
                Checkbox(checked, onCheckedChange, null, false, null, null, composer, 0, 60)
                // The label is built from item.deleteAt through time and item.localBytes through
                // size, and it is rebuilt whenever the row runs.
                Text("Previsto: ${time(item.deleteAt)} · libera ${size(item.localBytes)}", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
                // These two ends close the Row content markers, so endNode can then close the Row
                // node itself.
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                // These three ends close the ReusableComposeNode, Layout and Row markers, the
                // reverse of the order they were opened in.
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // remember(item) for the delete callback
                sourceInformationMarkerStart(composer, 454073593, "CC(remember):MainActivity.kt#9igjgp")
                // The delete lambda is rebuilt only when item differs from the stored one or the
                // slot is still empty.
                val deleteChanged = composer.changed(item)
                var deleteAction = composer.rememberedValue()
                if (deleteChanged || deleteAction === Composer.Empty) {
                    deleteAction = {
                        deleteClipAction(item, deleteDelegate)
                    }
                    composer.updateRememberedValue(deleteAction)
                }
                @Suppress("UNCHECKED_CAST")
                val onDelete = deleteAction as () -> Unit
                sourceInformationMarkerEnd(composer)
                // remember(exportId, item, exporter) for the export callback
                sourceInformationMarkerStart(composer, 454074029, "CC(remember):MainActivity.kt#9igjgp")
                // Boolean `or` does not short-circuit, so all three checks run and record their
                // slots every time. exporter is compared by instance.
                val exportChanged = composer.changed(exportIdDelegate) or composer.changed(item) or
                    composer.changedInstance(exporter)
                var exportAction = composer.rememberedValue()
                if (exportChanged || exportAction === Composer.Empty) {
                    exportAction = {
                        exportClipAction(
                            item,
                            exporter,
                            exportIdDelegate,
                        )
                    }
                    composer.updateRememberedValue(exportAction)
                }
                @Suppress("UNCHECKED_CAST")
                val onExport = exportAction as () -> Unit
                sourceInformationMarkerEnd(composer)
                // ClipCard sits below the Row inside the Column and gets the item, the model and
                // both remembered callbacks.
                ClipCard(
                    item,
                    vm,
                    onDelete,
                    onExport,
                    composer,
                    0,
                )
                // The content markers close first and then the Column node, mirroring the Row. A
                // missing or extra end would misalign the group structure.
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // This pairs with startReplaceGroup on every executing path.
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // The body is not run, so the row's earlier nodes, checkbox state display and
                // slots stay as they were.
                composer.skipToGroupEnd()
            }
    }
}
