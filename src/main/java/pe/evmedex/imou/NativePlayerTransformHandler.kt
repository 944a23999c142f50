/*
 * Applies pinch and drag gestures to the player view: each zoom factor multiplies into zoomState,
 * kept between 1 and 8, and the summed pan is passed through clampPan with the player
 * and bounds.
 */
package pe.evmedex.imou

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import androidx.media3.exoplayer.ExoPlayer

internal class NativePlayerTransformHandler(
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Offset>,
    private val player: ExoPlayer,
    private val boundsState: MutableState<IntSize>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            zoomState.floatValue = (zoomState.floatValue * zoom).coerceIn(1f, 8f)
            // This runs after the zoom update, so the clamp sees the new zoom.
            panState.value =
                clampPan(player, boundsState, zoomState, panState.value + pan)
        }
    }
}
