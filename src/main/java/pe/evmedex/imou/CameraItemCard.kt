/*
 * Renders a list row as a clickable outlined card for the camera at that index, and on tap hands
 * it and both shared states to cameraCardClick.
 */
package pe.evmedex.imou

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Contenido de cada item de la lista: una card con la cámara en la posición dada; al tocarla
 * se actualizan el filtro y la pestaña.
 */
class CameraItemCard(
    private val items: List<Any>,
    private val filter: MutableState<String>,
    private val tab: MutableState<Int>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // If the item at this index is not a Camera, the cast throws ClassCastException.
        val cam = items[index] as Camera
        OutlinedCard(
            onClick = { cameraCardClick(cam, filter, tab) },
        ) {
            CameraCardContent(cam)
        }
    }
}
