/*
 * Watches every pointer event and records whether any pointer is pressed, counting the events
 * where none is. The loop ends only when the surrounding coroutine is cancelled.
 */
package pe.evmedex.imou

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class NativePlayerInteractionTracker(
    private val interacting: MutableState<Boolean>,
    private val interactionVersion: MutableIntState
) {
    suspend fun AwaitPointerEventScope.track() {
        while (true) {
            // The Initial pass delivers events here before child gesture detectors can consume
            // them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            interacting.value = event.changes.any { it.pressed }
            // Every event without a pressed pointer bumps the version
            if (!interacting.value) {
                interactionVersion.intValue = interactionVersion.intValue + 1
            }
        }
    }
}
