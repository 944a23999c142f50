/*
 * Holds the top-level pieces of the main Compose screen. There are thin getters and setters over
 * state holders, result callbacks for two export pickers, a notification-toggle message, a top bar
 * that requests a sync, a five-tab bottom bar, and the scrolling body. Callers create the state
 * holders and pass them down. The bottom bar writes the selected tab string, and the body reads it
 * through casaLazyColumn. The export callbacks dispatch a CasaModel action only when the picker
 * returned a uri and a usable name or id.
 */
package pe.evmedex.imou

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each accessor just reads value or intValue; when called during composition, the read subscribes
 * that composable to later changes of the holder.
 */
private fun selectedTab(state: MutableState<String>): String = state.value
private fun setSelectedTab(state: MutableState<String>, key: String) { state.value = key }
private fun draftTitle(state: MutableState<String>): String = state.value
private fun statusText(state: MutableState<String>): String = state.value
private fun bannerVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setBannerVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
private fun pendingName(state: MutableState<String>): String = state.value
private fun searchText(state: MutableState<String>): String = state.value
private fun folderName(state: MutableState<String>): String = state.value
/**
 * Starts at 0, so any index held here points at the first entry until something writes it.
 */
internal fun createCounter(): MutableIntState = mutableIntStateOf(0)
private fun tabIndex(state: MutableIntState): Int = state.intValue
internal fun listIndex(state: MutableIntState): Int = state.intValue
private fun currentClip(state: MutableState<Clip>): Clip = state.value
internal fun exportName(state: MutableState<String>): String = state.value
/**
 * Starts false; the same factory serves banner, dialog and notification flags.
 */
internal fun createBooleanState(): MutableState<Boolean> = mutableStateOf(false)
private fun dialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
internal fun selectedIds(state: MutableState<Set<String>>): Set<String> = state.value
private fun notifyEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setNotifyEnabled(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
/**
 * Only updates model.message to match the new setting; the notifyEnabled state itself is not
 * written here.
 */
internal fun onNotifyChanged(model: CasaModel, enabled: Boolean) {
            model.message = if (enabled) "Notificaciones habilitadas" else "Los preavisos seguirán visibles en Almacenamiento"
        }
/**
 * Both checks must pass. A cancelled picker gives a null uri, and a blank name such as "  " fails
 * isNotBlank, so in either case no export action runs.
 */
internal fun onExportResult(model: CasaModel, state: MutableState<String>, activity: MainActivity, uri: Uri?) {
        if (uri != null && state.value.isNotBlank()) { model.action(
            ExportClipAction(model, activity, uri, state)
        ) }
     }
/**
 * The id is copied to a local before being cleared, so the action still gets it. Because the
 * clearing happens before the checks, a cancelled picker also resets exportOriginalId to "".
 */
internal fun onOriginalExportResult(model: CasaModel, uri: Uri?) {
        val id = model.exportOriginalId
        model.exportOriginalId = ""
        if (uri != null && id.isNotBlank()) model.action { runOriginalExport(model, id, uri) }
     }
/**
 * This helper and closeOriginalDialog behave identically; each closes only the flag it is handed.
 */
internal fun closeExportDialog(state: MutableState<Boolean>) { setDialogOpen(state, false) }
internal fun closeOriginalDialog(state: MutableState<Boolean>) { setDialogOpen(state, false) }
@OptIn(ExperimentalMaterial3Api::class)
@Composable

internal fun topBar(model: CasaModel) { TopAppBar({ Text("Casa") }, actions = {
            val onAction: () -> Unit = remember(model) {
                {
                    // The status message is set right after model.action returns and does not
                    // depend on any sync outcome.
                    model.action(
                        ImmediateAction(model),
                    ); model.message = "Sincronización solicitada"
                }
            }
            CompactIconAction("↻", "Sincronizar", onAction)
         }) }
@Composable

internal fun navigationBar(state: MutableState<String>) { NavigationBar { listOf("Inicio", "En vivo", "Vídeos", "Guardados", "Ajustes").forEach { key ->
            val selected: Boolean = selectedTab(state) == key
            // Keyed on state and key, so each tab keeps one callback across recompositions until
            // either changes.
            val onSelected: () -> Unit = remember(state, key) {
                { setSelectedTab(
                    state,
                    key,
                ) }
            }
            // The keys must match the strings in the list above; the else branch serves "Ajustes"
            // and any unknown key.
            val icon = when (key) {
                "Inicio" -> "⌂"; "En vivo" -> "◉"; "Vídeos" -> "▶"; "Guardados" -> "★"
                else -> "⚙"
            }
            // Labels are capped at one line in labelSmall so five items fit across the bar.
            NavigationBarItem(selected, onSelected, { Text(icon) }, label = { Text(key, maxLines = 1, style = MaterialTheme.typography.labelSmall) })
         } } }
// Scaffold body: the scrolling list with the content of the current tab.
@Composable

internal fun casaContent(model: CasaModel, tab: MutableState<String>, activity: MainActivity, player: Playback?, cameras: State<List<Camera>>, clips: State<List<Clip>>, options: State<Options>, lensFilter: MutableState<String>, date: MutableState<String>, personOnly: MutableState<Boolean>, from: MutableState<String>, to: MutableState<String>, period: MutableState<String>, searchVersion: MutableIntState, visible: MutableIntState, selected: MutableState<Set<String>>, shown: MutableState<Clip?>, fullscreen: MutableState<Boolean>, exportName: MutableState<String>, savePublicVideo: ManagedActivityResultLauncher<String, Uri?>, storagePermission: ManagedActivityResultLauncher<String, Boolean>, showPermission: MutableState<Boolean>, padding: PaddingValues) { LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
               // The arguments are positional and ordered differently from this function's
               // parameters, so edits must follow casaLazyColumn's parameter order. The list scope
               // is the receiver.
               casaLazyColumn(model, player, tab, activity, fullscreen, cameras, lensFilter, clips, exportName, savePublicVideo, shown, searchVersion, date, period, from, to, personOnly, visible, options, selected, showPermission, storagePermission)
            } }
