/*
 * Adapts the interaction tracker into a pointer input handler by running its endless track loop
 * inside an await-pointer scope. The handler shares the interacting flag and the version counter
 * with that tracker.
 */
package pe.evmedex.imou

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class NativePlayerInteractionHandler(
    private val interacting: MutableState<Boolean>,
    private val interactionVersion: MutableIntState
) : PointerInputEventHandler {
    private val tracker = NativePlayerInteractionTracker(interacting, interactionVersion)

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            with(tracker) { track() }
        }
    }
}
