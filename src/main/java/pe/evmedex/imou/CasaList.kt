/*
 * Builds the scrollable content of the main screen from shared Compose state, so any change to
 * those states rebuilds the item list. A fixed header, conditional banners, a connect card and an
 * optional playback card come first, then a branch picked by the exact text of `selectedTab`. The
 * branches read camera and clip lists, filters and the visible count, and write back only through
 * taps: a camera tap sets `lensFilter` and `selectedTab`, and clip cards set `pendingDelete`. One
 * closing item is appended after every branch.
 */
package pe.evmedex.imou

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colours of the muted notes at the end of some tabs.
val Muted = Color(0xFF5F6B7A)
val Surface = Color(0xFFF3F6FA)
val Line = Color(0xFFD8E0EA)

@Composable
private fun SectionTitle(text: String) { Text(text, style = MaterialTheme.typography.titleLarge) }

@Composable
private fun EmptyState(text: String) { Text(text) }

// Postpones the cleanup, or frees the expiring copies now after a confirmation.
@Composable
private fun SpaceActions(model: CasaModel) {
    var confirm by remember { mutableStateOf(false) }
    Row {
        TextButton({ model.action { model.r.postpone() } }, content = CasaLabels.postponeCleanupLabel)
        TextButton({ confirm = true }, content = CasaLabels.freeCandidatesLabel)
    }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton({ model.action(RemoveDeletedClipsAction(model)); confirm = false }, content = CasaLabels.confirmCleanupLabel) },
        dismissButton = { TextButton({ confirm = false }, content = CasaLabels.cancelLabel) },
        title = CasaLabels.freeSpaceNowTitle,
        text = CasaLabels.freeSpaceNowText,
    )
}

// Fills the lazy list of the Casa screen with the items for the selected tab.
internal fun LazyListScope.casaLazyColumn(
    model: CasaModel,
    playback: Playback?,
    selectedTab: MutableState<String>,
    activity: MainActivity,
    fullscreen: MutableState<Boolean>,
    cameras: State<List<Camera>>,
    lensFilter: MutableState<String>,
    clips: State<List<Clip>>,
    exportId: MutableState<String>,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    pendingDelete: MutableState<Clip?>,
    searchVersion: MutableIntState,
    dateFilter: MutableState<String>,
    periodFilter: MutableState<String>,
    startTimeFilter: MutableState<String>,
    endTimeFilter: MutableState<String>,
    personOnly: MutableState<Boolean>,
    visibleCount: MutableIntState,
    options: State<Options>,
    selectedClips: MutableState<Set<String>>,
    showPermission: MutableState<Boolean>,
    storagePermission: ManagedActivityResultLauncher<String, Boolean>,
) {
        // The header is always the first item, and the status and fallback banners appear only
        // while their model fields hold something.
        item { connectionStatusItem(model, this); casaStatsText(model, this) }
        // The banner's item stays when empty, so a message does not shift the items below and reset their state.
        item { if (model.message.isNotBlank()) messageCardItem(model, this) }
        if (model.youtubeFallback != null) item { Card { TextButton(OpenYoutubeAction(model), content = CasaLabels.youtubeMomentLabel) } }
        // Both tests must pass: the casa is unlinked or its connection text starts with "Conecta
        // Casa", and the tab is Inicio or Ajustes.
        if (!model.linked || model.connection.startsWith("Conecta Casa")) if (selectedTab.value in listOf("Inicio", "Ajustes")) item { connectCardItem(activity, model, this) }
        // Whenever a playback exists, its card sits above the tab content on every tab.
        playback?.let { pb ->
            item {
                playbackCardItem(pb, model, fullscreen, this)
            }
        }
        // Tab names are compared as exact strings, so a value matching no branch leaves only the
        // shared items above and the closing item.
        when (selectedTab.value) {
            "Inicio" -> {
                item {
                    StorageItem(selectedTab)
                }
                item {
                    casaStatsText(model, this)
                }
                item {
                    SectionTitle("Cámaras")
                }
                val fixedCameras = cameras.value
                // Keys are camera ids, and a lazy list requires keys to be unique, so two cameras
                // with the same id would break it. A tap sets the filter before the tab switches,
                // so Vídeos opens already narrowed to this camera.
                val cameraCard = CameraItemCard(fixedCameras, lensFilter, selectedTab)
                items(fixedCameras.size, ItemKey({ cameraItemKey(it as Camera) }, fixedCameras), ItemContentType(NullContentTypeFunction, fixedCameras)) { cameraCard(this, it) }
                item {
                    SectionTitle("Últimos clips")
                }
                // Takes the six clips with the latest end time, or all of them if there are fewer,
                // for example three clips give three cards.
                val recent = clips.value
                    .sortedByDescending { it.endTime }
                    .take(6)
                val recentCard = ClipItemContent(recent, model, exportId, launcher, pendingDelete)
                items(recent.size, ItemKey({ clipItemKey(it as Clip) }, recent), ItemContentType(NullContentTypeFunction, recent)) { recentCard(this, it) }
            }

            "En vivo" -> {
                item {
                    SectionTitle("En vivo")
                }
                item {
                    ConnectionItem(activity)
                }
                if (model.linked) {
                    // Only cameras whose features permit "live" are listed.
                    val members = cameras.value.filter { model.features.permits(it.id, "live") }
                    val liveCard = CameraItemContent(members, model)
                    items(members.size, ItemKey({ cameraKey(it as Camera) }, members), ItemContentType(NullContentTypeFunction, members)) { liveCard(this, it) }
                } else {
                    item {
                        EmptyState("Conecta tu Casa para ver las cámaras en vivo")
                    }
                }
            }

            "Espacio" -> {
                item { storageStatsItem(model, options) }
                item { copyLimitItem(model, options) }
                item { privateCopyLimitItem(model, options) }
                item { noticeItem(options, model) }
                item { SpaceActions(model) }
                // A clip counts as expiring only when it has a positive delete time and is not
                // protected, so protected clips never appear here even when a delete time is set.
                val expiring = clips.value.filter {
                    it.deleteAt > 0 && !it.isProtected
                }
                // Exactly one of these two items is added, because their conditions are opposites.
                if (expiring.isNotEmpty()) item { selectionRow(model, selectedClips, showPermission) }
                if (expiring.isEmpty()) item { EmptyState("No hay clips por vencer") }
                val expiringRow = ExpiringClipItemContent(expiring, model, exportId, launcher, selectedClips, pendingDelete)
                items(expiring.size, ItemKey({ clipKey(it as Clip) }, expiring), ItemContentType(NullContentTypeFunction, expiring)) { expiringRow(this, it) }
                item {
                    Text(
                        "Otros archivos guardados, como huellas faciales, implícitos, capturas, colecciones o imágenes temporales, no se borran al vaciar la papelera.",
                        color = Muted,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp)).background(Surface)
                            .border(1.dp, Line, RoundedCornerShape(8.dp)).padding(12.dp)
                    )
                }
            }

            "Ajustes" -> {
                item {
                    DownloadButtons(selectedTab)
                }
                item { AccountSettings(model, activity) }
                item { HelpSettings(activity) }
                    item { UpdateSettings(model) }
                item {
                    // The notifications permission answer only updates the message.
                    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onNotifyChanged(model, it) }
                    AppearanceSettings(options, model, notifications)
                }
                item { PlaybackSettings(model, options) }
                item { SettingsExecution(options, model) }
                item { CamerasSection(cameras.value, options, model) }
                item { ConnectionSettings(model) }
                item {
                    // Drive recordings join the clip list; a download is requested like any other.
                    DrivePanel(
                        model.r.drive,
                        onCatalog = { model.action { model.r.mergeDrive(it) } },
                        onPlay = { model.play(it.toClip()) },
                        onDownload = { model.action { model.r.mergeDrive(listOf(it)); model.r.resume(it.id) } },
                    )
                }
                item {
                    Text(
                        "Zona avanzada: úsala solo si conoces los datos del panel Imou. Sin su certificado, el descubrimiento no se fija solo por IP. Los permisos del dispositivo se configuran desde el panel del administrador.",
                        color = Muted,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp)).background(Surface)
                            .border(1.dp, Line, RoundedCornerShape(8.dp)).padding(12.dp)
                    )
                }
                // The linked casa card shows only while linked, and the admin tools only when the
                // role is exactly "admin".
                if (model.linked) item {
                    TextButton({ model.action(LogoutAction(model)) }, content = CasaLabels.signOutLabel)
                    ExecutionActions(model)
                }
                if (model.features.role == "admin") {
                    item { CasaAdminItem(model) }
                }
            }

            "Vídeos", "Descargas", "Guardados" -> {
                // Sort and filter controls belong to Vídeos only, and the shared clip list below
                // reads the states they set.
                if (selectedTab.value == "Vídeos") item { recordingFilterSection(model, lensFilter, cameras, searchVersion, dateFilter, periodFilter, startTimeFilter, endTimeFilter, activity, personOnly, this) }
                // On Vídeos, clips that are available or stored locally are joined with archived
                // ones, and `distinctBy` keeps the first copy of an id, so a current clip wins
                // over its archived twin.
                val baseClips = if (selectedTab.value == "Vídeos")
                    (clipsOf@ clips.value.filter { it.available || it.localPath.isNotBlank() } + model.archived)
                        .distinctBy { it.id }
                else clips.value
                // Four stages run in order: tab filter, Vídeos-only lens, person and search
                // filters, permission check, then a sort. The permission check is skipped for
                // clips with a local path. Newest end time comes first, and equal end times fall
                // back to descending id, which gives a fixed order.
                val filtered = baseClips
                    .filter {
                        // Guardados keeps protected clips, Descargas drops clips in state
                        // "removed", and Vídeos keeps everything at this stage.
                        when (selectedTab.value) {
                            "Guardados" -> it.isProtected
                            "Descargas" -> it.state != "removed"
                            else -> true
                        }
                    }
                    .filter {
                        (selectedTab.value != "Vídeos" ||
                                ((lensFilter.value.isBlank() || it.lens == lensFilter.value) &&
                                        (!personOnly.value || it.person) &&
                                        (model.recordingSearch.matches(it))))
                    }
                    .filter { it.localPath.isNotBlank() || model.features.permits(it.lens, "recordings") }
                    .sortedWith(
                        compareByDescending<Clip> { it.endTime }.thenByDescending { it.id }
                    )
                // An empty result shows one message, and the list and notice below then add
                // nothing.
                if (filtered.isEmpty()) item { EmptyState("No hay clips con estos filtros") }
                // Only the first `visibleCount` clips are shown, for example 45 matches with a
                // count of 20 give 20 cards.
                val page = filtered.take(visibleCount.intValue)
                val clipRow = ClipItemContent(page, model, exportId, launcher, pendingDelete)
                items(page.size, ItemKey({ recordingKey(it as Clip) }, page), ItemContentType(NullContentTypeFunction, page)) { clipRow(this, it) }
                // The notice appears only when matches remain hidden, such as the other 25 in that
                // case.
                if (filtered.size > visibleCount.intValue) item { LoadMoreFooter(filtered, visibleCount) }
            }
        }
        // Appended last on every tab, after the branch content.
        item { EmptyState("Las miniaturas reales llegaran en la siguiente etapa.") }
    }
