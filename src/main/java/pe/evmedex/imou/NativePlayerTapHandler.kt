/*
 * A pointer handler that flips the controls flag on each tap, but only while the player is
 * fullscreen; outside fullscreen, taps are detected and change nothing.
 */
package pe.evmedex.imou

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class NativePlayerTapHandler(
    private val fullscreen: Boolean,
    private val controls: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { toggleControls(it) })
    }

    private fun toggleControls(offset: Offset) {
        // For example, in fullscreen with controls set to true, one tap sets it to false and the
        // next tap sets it back to true.
        if (fullscreen) controls.value = !controls.value
    }
}
