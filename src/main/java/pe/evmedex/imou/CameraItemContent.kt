/*
 * Renders one lazy-list row by looking up the camera at the row index and passing it, with the
 * shared model, to LiveCard.
 */
package pe.evmedex.imou

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Contenido de cada item de la lista de cámaras: muestra la [LiveCard] de la cámara en la
 * posición dada.
 */
class CameraItemContent(
    private val items: List<Camera>,
    private val vm: CasaModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val camera = items[index]
        LiveCard(camera, vm)
    }
}
