/*
 * The recording player: a TextureView that the model's ExoPlayer draws into, zoomed and panned by
 * pinch and drag, under the model's controls (previous/next, quality, the error line, the YouTube
 * fallback and, in full screen, leave and close). In full screen a tap shows or hides the controls,
 * and they hide again a few seconds after the last touch.
 */
package pe.evmedex.imou

import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

@Composable
fun NativePlayer(p: Playback, vm: CasaModel, modifier: Modifier, fullscreen: Boolean, onExit: () -> Unit) {
    // A new player is fetched from vm.playerFor only when the playback's uri changes.
    val player = remember(p.uri) { vm.playerFor(p) }
    // Zoom and pan are keyed on the player, so a new recording starts at scale 1 with no offset.
    val zoom = remember(player) { mutableFloatStateOf(1f) }
    val pan = remember(player) { mutableStateOf(Offset.Zero) }
    // Measured size of the inner box, written by onSizeChanged and read by clampPan to limit the
    // pan.
    val bounds = remember { mutableStateOf(IntSize.Zero) }
    val controls = remember { mutableStateOf(true) }
    val interacting = remember { mutableStateOf(false) }
    val interactionVersion = remember { mutableIntStateOf(0) }
    // 16:9 is used until the player reports a real video size.
    var aspect by remember(player) { mutableFloatStateOf(16f / 9f) }
    // The listener is tied to one player and removed when the player changes or the view leaves,
    // so an old player cannot overwrite aspect.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Display aspect is width times pixel ratio over height; 1280×720 with ratio 1
                // gives 1.78, and a zero dimension is ignored.
                if (videoSize.width > 0 && videoSize.height > 0) aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Every touch restarts the wait; controls stay while a finger is down.
    LaunchedEffect(fullscreen, controls.value, interactionVersion.intValue) {
        // Any change to fullscreen, controls or interactionVersion cancels the pending delay and
        // starts the four seconds again.
        if (fullscreen && controls.value) {
            delay(4_000)
            if (!interacting.value) controls.value = false
        }
    }
    val interaction = remember { NativePlayerInteractionHandler(interacting, interactionVersion) }
    val tap = remember(fullscreen) { NativePlayerTapHandler(fullscreen, controls) }
    val transform = remember(player) { NativePlayerTransformHandler(zoom, pan, player, bounds) }
    val openYoutube = remember(vm) { NativePlayerOpenYoutube(vm) }
    val openYoutubeMenu = remember(vm) { NativePlayerOpenYoutubeMenu(vm) }
    // The interaction handler sits on the outer box, so touches on the controls also count as
    // activity.
    Box(modifier.background(Color.Black).pointerInput(Unit, interaction)) {
        // clipToBounds keeps the zoomed video from drawing outside this box; taps and pinch/drag
        // are handled here, under the controls.
        Box(
            Modifier.fillMaxSize().clipToBounds().onSizeChanged { bounds.value = it }
                .pointerInput(fullscreen, tap).pointerInput(player, transform),
            contentAlignment = Alignment.Center,
        ) {
            // key(player) builds a fresh TextureView for each player, and onRelease detaches the
            // old view from its player.
            key(player) {
                AndroidView(
                    factory = { TextureView(it).also(player::setVideoTextureView) },
                    modifier = Modifier.aspectRatio(aspect).graphicsLayer {
                        scaleX = zoom.floatValue; scaleY = zoom.floatValue
                        translationX = pan.value.x; translationY = pan.value.y
                    },
                    onRelease = player::clearVideoTextureView,
                )
            }
        }
        // Outside full screen the controls are always shown; in full screen they follow the
        // controls state.
        if (!fullscreen || controls.value) Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), color = Color(0x99000000), contentColor = Color.White) {
            Column(Modifier.padding(horizontal = 8.dp)) {
                if (vm.playerError.isNotBlank()) Text(vm.playerError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                if (vm.youtubeFallback != null) TextButton(onClick = openYoutube) { Text("Ver este momento en YouTube") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CompactIconAction("⏮", "Anterior", { vm.neighbor(-1) })
                    CompactIconAction("⏭", "Siguiente", { vm.neighbor(1) })
                    // Automatic playback is shown as "auto" so the menu ticks Automática rather
                    // than the quality picked for it.
                    val current = if (p.automatic) "auto" else p.quality
                    OverflowActions(label = "Calidad") { close ->
                        listOf("auto" to "Automática", "original" to "Original", "light" to "Ligera H.264").forEach { (quality, label) ->
                            DropdownMenuItem(text = { Text(if (quality == current) "✓ $label" else label) }, onClick = { close(); vm.changeQuality(quality) })
                        }
                        // The YouTube entry appears only when the model offers a fallback for this
                        // playback.
                        if (vm.youtubeFallback != null) DropdownMenuItem(text = { Text("Ver en YouTube") }, onClick = { close(); openYoutubeMenu() })
                    }
                    if (fullscreen) {
                        // Leaves full screen and keeps the video playing.
                        CompactIconAction("⛶", "Salir de pantalla completa", onExit)
                        // Leaving full screen first, so the orientation and bars return with the list.
                        CompactIconAction("×", "Cerrar vídeo", { onExit(); vm.stop() })
                    }
                }
            }
        }
    }
}

// Keeps the zoomed video covering the view: the pan may move it at most until an edge of the
// fitted, zoomed video meets the same edge of the view.
internal fun clampPan(player: ExoPlayer, bounds: MutableState<IntSize>, zoom: MutableFloatState, pan: Offset): Offset {
    val width = bounds.value.width.toFloat()
    val height = bounds.value.height.toFloat()
    // Before the first measurement the size is zero, and the pan is reset to no offset.
    if (width <= 0f || height <= 0f) return Offset.Zero
    val video = player.videoSize
    // Without a known video size the view's own aspect is used, so the fitted video fills the
    // view.
    val aspect = if (video.width > 0 && video.height > 0) video.width * video.pixelWidthHeightRatio / video.height else width / height
    val fitWidth = minOf(width, height * aspect)
    // For a 1000×500 view and a 16:9 video, fitWidth is 889; at zoom 2 maxX is (1778−1000)/2 = 389
    // and maxY is (1000−500)/2 = 250, while at zoom 1 both come out negative and clamp to 0, so no
    // pan is allowed.
    val maxX = ((fitWidth * zoom.floatValue - width) / 2).coerceAtLeast(0f)
    val maxY = ((fitWidth / aspect * zoom.floatValue - height) / 2).coerceAtLeast(0f)
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}
