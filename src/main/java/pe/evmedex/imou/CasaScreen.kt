/*
 * Builds the app's main Compose screen and the small text helpers it uses to show sizes, times and
 * download states. CasaScreen gathers the model's flows and the screen's own state, then passes
 * its state holders down to topBar, navigationBar and casaContent. A full-screen player can
 * replace the whole layout, and while it is shown it also locks the activity to landscape and
 * hides the system bars. Two confirmation dialogs, one for deleting a clip and one for storage
 * permission, sit on top of the scaffold. System document and permission launchers send their
 * results back into the model.
 */
package pe.evmedex.imou

import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Anything under 1 GiB is shown in MiB with one decimal, and anything larger in GiB with two. For
 * example, 524288000 bytes gives "500.0 MB" and 1610612736 bytes gives "1.50 GB". The decimal
 * separator follows the default locale.
 */
fun size(bytes: Long): String { val m = bytes / 1024.0 / 1024.0; return if (bytes >= 1024L * 1024 * 1024) "%.2f GB".format(m / 1024) else "%.1f MB".format(m) }
/**
 * A value of zero means the action has never run. Any other value is epoch milliseconds, shown as
 * a short date and time in the device locale.
 */
fun time(ms: Long): String = if (ms == 0L) "Todavía no realizada" else java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(java.util.Date(ms))
/**
 * Turns a state key into its Spanish label. Any key not listed here is returned unchanged.
 */
fun stateName(s: String): String = when (s) {
    "pending" -> "Pendiente"; "downloading" -> "Descargando"; "complete" -> "Descargado"
    "missing" -> "Ya no está en Windows"; "space" -> "Esperando espacio"; "failed" -> "Error; se reintentará"
    "preparing" -> "Preparando versión ligera"; "removed" -> "Copia temporal eliminada"; "paused" -> "Pausado"; else -> s
}
/**
 * Screen state is created here and handed down, so the child composables hold no state of their
 * own.
 */
@Composable
fun CasaScreen(model: CasaModel, activity: MainActivity) {
    // Collecting with the lifecycle stops reading the flows while the activity is not at least
    // started.
    val clips = model.clips.collectAsStateWithLifecycle()
    val cameras = model.cameras.collectAsStateWithLifecycle()
    val options = model.options.collectAsStateWithLifecycle()
    // The starting tab comes from the launch intent: "updates" is checked before "storage", and
    // "Inicio" is the default. Because visible is keyed on the tab, the lens filter and
    // model.recordingSearch, any change to these resets it to 10. The archive reloads whenever the
    // tab, the recording search, model.linked or searchVersion changes, and it is told whether the
    // "Vídeos" tab is open.
    val tabState = rememberSaveableCompat(if (activity.intent.getBooleanExtra("updates", false)) "Ajustes" else if (activity.intent.getBooleanExtra("storage", false)) "Espacio" else "Inicio"); val tab by tabState; val lensFilter = rememberSaveableCompat(""); val date = rememberSaveableCompat(""); val personOnly = remember { mutableStateOf(false) }; val from = rememberSaveableCompat("13:00"); val to = rememberSaveableCompat("14:00"); val period = rememberSaveableCompat("ALL"); val searchVersion = rememberSaveable { mutableIntStateOf(-1) }; val visible = remember(tab, lensFilter.value, model.recordingSearch) { mutableIntStateOf(10) }; LaunchedEffect(tab, model.recordingSearch, model.linked, searchVersion.intValue) { model.loadArchive(tab == "Vídeos") }
    // shown holds the clip that is waiting for delete confirmation. playerFullscreen is saveable,
    // so it survives the configuration change caused by the orientation lock below.
    val shownState = remember { mutableStateOf<Clip?>(null) }; var shown by shownState; val selected = remember { mutableStateOf(setOf<String>()) }; val exportName = rememberSaveableCompat(""); val fullscreenState = rememberSaveable { mutableStateOf(false) }; var playerFullscreen by fullscreenState; val permissionState = remember { mutableStateOf(false) }; var showPermission by permissionState
    // The model is called only when the user grants the permission; a denial does nothing.
    val storagePermission = rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.RequestPermission()) { if (it) model.grantPermanentStoragePermission() }
    LaunchedEffect(model.storagePermissionRequested) { if (model.storagePermissionRequested) { model.storagePermissionRequested = false; storagePermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) } }
    // The chosen name is given to the picker by whichever caller launches it. A cancelled picker
    // still calls the model, with a null uri.
    val savePublicVideo = rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.CreateDocument("video/*")) { uri -> model.saveOriginal(exportName.value, uri, activity) }
    val saveOriginalVideo = rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.CreateDocument("video/x-matroska")) { uri -> model.exportOriginal(uri) }
    // This runs whenever exportOriginalId changes to a non-blank value. An id of "42", for
    // example, suggests the file name "Casa_original_42.mkv".
    LaunchedEffect(model.exportOriginalId) { if (model.exportOriginalId.isNotBlank()) saveOriginalVideo.launch("Casa_original_${model.exportOriginalId}.mkv") }
    // Every new playback uri turns on full screen. The uri seen last is saveable, so a recreated
    // activity does not turn it on again for the same video. When playback becomes null, full
    // screen is not turned off here.
    val player = model.playback; val uri = player?.uri; var fullscreenUri by rememberSaveable { mutableStateOf<String?>(null) }; LaunchedEffect(uri) { if (player != null && uri != fullscreenUri) playerFullscreen = true; fullscreenUri = uri }
    // Back is caught only while the player is full screen; at other times it goes to the default
    // handling.
    BackHandler(playerFullscreen) { playerFullscreen = false }
    LaunchedEffect(playerFullscreen) { activity.requestedOrientation = if (playerFullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView); if (playerFullscreen) { controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE; controller.hide(WindowInsetsCompat.Type.systemBars()) } else controller.show(WindowInsetsCompat.Type.systemBars()) }
    // The early return replaces the scaffold and both dialogs while the player is full screen. If
    // playback is null, the normal layout is drawn even when the flag is still on.
    if (playerFullscreen && player != null) { Player(player, model, Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), true) { playerFullscreen = false }; return }
    Scaffold(
        topBar = { topBar(model) },
        bottomBar = { navigationBar(tabState) },
    ) { padding ->
        casaContent(
            padding = padding, model = model, tab = tabState, activity = activity, player = player,
            cameras = cameras, clips = clips, options = options,
            lensFilter = lensFilter, date = date, personOnly = personOnly, from = from, to = to, period = period,
            searchVersion = searchVersion, visible = visible, selected = selected,
            shown = shownState, fullscreen = fullscreenState, exportName = exportName,
            savePublicVideo = savePublicVideo,
            storagePermission = storagePermission,
            showPermission = permissionState,
        )
    }
    // Deleting closes the dialog right after calling the model. Dismissing it only clears the
    // pending clip.
    shown?.let { clip ->
        AlertDialog(
            onDismissRequest = { shown = null },
            confirmButton = { TextButton(onClick = { model.deleteClip(clip); shown = null }) { Text("Eliminar") } },
            dismissButton = { TextButton(onClick = { shown = null }) { Text("Cancelar") } },
            title = { Text("Eliminar vídeo") },
            text = { Text("¿Eliminar este vídeo del teléfono?") },
        )
    }
    // Pressing "Permitir" only passes the request on to the model. Keeping the permission depends
    // on the storagePermission launcher's result.
    if (showPermission) {
        AlertDialog(
            onDismissRequest = { showPermission = false },
            confirmButton = { TextButton(onClick = { showPermission = false; model.requestStoragePermission() }) { Text("Permitir") } },
            dismissButton = { TextButton(onClick = { showPermission = false }) { Text("Ahora no") } },
            title = { Text("Permiso de almacenamiento") },
            text = { Text("Hace falta permiso para usar la carpeta pública de vídeos.") },
        )
    }
}
