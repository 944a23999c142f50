/*
 * Renders one row of a lazy list of clips: it looks up the Clip at the given index and draws a
 * ClipCard for it with delete and export callbacks. The callbacks are kept in remembered slots, so
 * the same lambda instances survive recomposition until their inputs change. A dirty-bit check on
 * scope and index decides whether the row body runs or whether the earlier output is reused
 * through skipToGroupEnd. exportIdDelegate and deleteDelegate are shared MutableState holders that
 * are only passed on to the action functions.
 */
package pe.evmedex.imou

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CasaItemsContent16(
    private val items: List<Clip>,
    private val vm: CasaModel,
    private val exportIdDelegate: MutableState<String>,
    private val exporter: ManagedActivityResultLauncher<String, *>,
    private val deleteDelegate: MutableState<Clip?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
            sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
            var dirty = changed
            // Bits 1–2 of changed describe scope. When both are zero the caller gave no verdict,
            // so the composer is asked and the answer is recorded as 0b0100 (changed) or 0b0010
            // (same).
            if ((changed and 0b0110) == 0b0000) {
                dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
            }
            // This is the same rule for index in bits 4–5: 0b00100000 means changed and 0b00010000
            // means same.
            if ((changed and 0b00110000) == 0b0000) {
                dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
            }
            // executeOrSkip is false only when the masked bits equal 0b10010010. For example,
            // dirty 0b10010010 gives false, while 0b00010010 (bit 7 clear) gives true and the row
            // runs.
            val executeOrSkip =
                if ((dirty and 0b10010011) != 0b10010010) true else false
            execute@ if (composer.shouldExecute(executeOrSkip, dirty and 0b00000001)) {
                if (isTraceInProgress()) {
                    traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                }
                // index must lie within items, or this lookup throws.
                val item = items[index]
                composer.startReplaceGroup(2075894533)
                sourceInformation(composer, "CN(c)*461@32597L10,461@32608L94,461@32583L120:MainActivity.kt#8roc7n")
                // remember(item) for the delete callback
                sourceInformationMarkerStart(composer, -1734150640, "CC(remember):MainActivity.kt#9igjgp")
                // changed(item) both compares against and stores into the next slot, so it must
                // run before rememberedValue, in this order, on every pass.
                val deleteChanged = composer.changed(item)
                var deleteAction = composer.rememberedValue()
                // Composer.Empty means nothing is stored yet, as on first composition, so a lambda
                // is built then or whenever item differs.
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
                sourceInformationMarkerStart(composer, -1734150204, "CC(remember):MainActivity.kt#9igjgp")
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
                // ClipCard receives the same callback instances across recompositions until item,
                // exportIdDelegate or exporter change.
                ClipCard(
                    item,
                    vm,
                    onDelete,
                    onExport,
                    composer,
                    0,
                )
                // This closes the group opened by startReplaceGroup, and both calls are reached on
                // every executing path.
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // The body is not run, so the row's earlier nodes and slots stay as they were.
                composer.skipToGroupEnd()
            }
    }
}
