/*
 * Builds the scrollable content of the main screen from shared Compose state, so any change to
 * those states rebuilds the item list. A fixed header, conditional banners, a connect card and an
 * optional playback card come first, then a branch picked by the exact text of `selectedTab`. The
 * branches read camera and clip lists, filters and the visible count, and write back only through
 * taps: a camera tap sets `lensFilter` and `selectedTab`, and clip cards set `clipAction`. One
 * closing item is appended after every branch.
 */
package pe.evmedex.imou

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fills the lazy list of the Casa screen with the items for the selected tab.
private fun LazyListScope.casaLazyColumn(
    model: CasaModel,
    playback: Playback?,
    selectedTab: MutableState<String>,
    activity: MainActivity,
    playbackState: MutableState<Boolean>,
    cameras: State<List<Camera>>,
    lensFilter: MutableState<String>,
    clips: State<List<Clip>>,
    selection: MutableState<Selection?>,
    launcher: ManagedActivityResultLauncher<String, ClipDownload?>,
    clipAction: MutableState<Clip?>,
    sortKey: MutableIntState,
    sortOrder: MutableState<Int>,
    dateFilter: MutableState<Int>,
    durationFilter: MutableState<Int>,
    qualityFilter: MutableState<Int>,
    personOnly: MutableState<Boolean>,
    visibleCount: MutableIntState,
    spaceInfo: State<PublicStorageInfo?>,
    selectedClips: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
    shareLauncher: ManagedActivityResultLauncher<String, android.content.Intent?>,
) {
        // The header is always the first item, and the status and fallback banners appear only
        // while their model fields hold something.
        item { MainHeader(model) }
        if (model.message.isNotBlank()) item { StatusBanner(model) }
        if (model.youtubeFallback != null) item { YoutubeFallbackBanner(model) }
        // Both tests must pass: the casa is unlinked or its connection text starts with "Conecta
        // Casa", and the tab is Inicio or Ajustes.
        if (!model.linked || model.connection.startsWith("Conecta Casa")) if (selectedTab.value in listOf("Inicio", "Ajustes")) item { ConnectCard(activity, model) }
        // Whenever a playback exists, its card sits above the tab content on every tab.
        playback?.let { pb ->
            item {
                PlaybackCard(pb, model, playbackState)
            }
        }
        // Tab names are compared as exact strings, so a value matching no branch leaves only the
        // shared items above and the closing item.
        when (selectedTab.value) {
            "Inicio" -> {
                item {
                    HomeTabHeader(selectedTab)
                }
                item {
                    HomeControlSummary(model)
                }
                item {
                    SectionTitle("Cámaras")
                }
                val fixedCameras = cameras.value
                // Keys are camera ids, and a lazy list requires keys to be unique, so two cameras
                // with the same id would break it.
                items(fixedCameras, key = { it.id }) { camera ->
                    CameraStateCard(camera) {
                        // The filter is set before the tab switches, so Vídeos opens already
                        // narrowed to this camera.
                        lensFilter.value = camera.id
                        selectedTab.value = "Vídeos"
                    }
                }
                item {
                    SectionTitle("Últimos clips")
                }
                // Takes the six clips with the latest end time, or all of them if there are fewer,
                // for example three clips give three cards.
                val recent = clips.value
                    .sortedByDescending { it.endTime }
                    .take(6)
                items(recent, key = { it.id }) { clip ->
                    ClipCard(clip, model, selection, launcher) { clipAction.value = it }
                }
            }

            "En vivo" -> {
                item {
                    SectionTitle("En vivo")
                }
                item {
                    LiveNotice(activity)
                }
                if (model.linked) {
                    // Only cameras whose features permit "live" are listed.
                    val members = cameras.value.filter { model.features.permits(it.id, "live") }
                    items(members, key = { it.id }) { camera ->
                        LiveCameraCard(camera, model)
                    }
                } else {
                    item {
                        EmptyState("Conecta tu Casa para ver las cámaras en vivo")
                    }
                }
            }

            "Espacio" -> {
                item { SpaceHeader(model, spaceInfo) }
                item { SpaceUsageCard(model, spaceInfo) }
                item { PlanLimitCard(model, spaceInfo) }
                item { SpaceActions(spaceInfo, model) }
                // A clip counts as expiring only when it has a positive delete time and is not
                // protected, so protected clips never appear here even when a delete time is set.
                val expiring = clips.value.filter {
                    it.deleteAt > 0 && !it.isProtected
                }
                // Exactly one of these two items is added, because their conditions are opposites.
                if (expiring.isNotEmpty()) item { ExpiredWarning(model, selectedClips, selectionMode) }
                if (expiring.isEmpty()) item { EmptyState("No hay clips por vencer") }
                items(expiring, key = { it.id }) { clip ->
                    ClipCard(clip, model, selection, launcher, selectedClips, clipAction)
                }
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
                    HomeTabHeader(selectedTab)
                }
                item { AccountCard(model) }
                item { SupportCard(model) }
                    item { AboutRow(activity) }
                item { NotificationControls(model, activity) }
                item { PrivacyControlsCard(model, spaceInfo) }
                item { settingsCameras(cameras, model, spaceInfo) }
                item { settingsDevices(model, spaceInfo, shareLauncher) }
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
                if (model.linked) item { LinkedCasaCard(model) }
                if (model.features.role == "admin") {
                    item { adminTools(model) }
                }
            }

            "Vídeos", "Descargas", "Guardados" -> {
                // Sort and filter controls belong to Vídeos only, and the shared clip list below
                // reads the states they set.
                if (selectedTab.value == "Vídeos") item { videoSection(model, lensFilter, cameras, sortKey, sortOrder, dateFilter, durationFilter, qualityFilter, activity, personOnly) }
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
                items(filtered.take(visibleCount.intValue), key = { it.id }) { clip ->
                    ClipCard(clip, model, selection, launcher, clipAction = {
                        clipAction.value = it
                    })
                }
                // The notice appears only when matches remain hidden, such as the other 25 in that
                // case.
                if (filtered.size > visibleCount.intValue) item { truncationNotice(filtered, visibleCount) }
            }
        }
        // Appended last on every tab, after the branch content.
        item { EmptyState("Las miniaturas reales llegaran en la siguiente etapa.") }
    }
