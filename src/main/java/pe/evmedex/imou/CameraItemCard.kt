/*
 * Renders a list row as a clickable outlined card for the camera at that index, and on tap hands
 * it and both shared states to cameraCardClick.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Contenido de cada item de la lista: una card con la cámara en la posición dada; al tocarla
 * se actualizan el filtro y la pestaña.
 */
class CameraItemCard(
    private val items: List<Any>,
    private val filter: MutableState<String>,
    private val tab: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // If the item at this index is not a Camera, the cast throws ClassCastException.
        val cam = items[index] as Camera
        OutlinedCard(
            onClick = { cameraCardClick(cam, filter, tab) },
        ) {
            CameraCardContent(cam)
        }
    }
}

// The lens filter is set before the tab switches, so Vídeos opens already narrowed to this camera.
fun cameraCardClick(cam: Camera, filter: MutableState<String>, tab: MutableState<String>) {
    filter.value = cam.id
    tab.value = "Vídeos"
}

@Composable
fun CameraCardContent(cam: Camera) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(LensNames.label(cam.id, cam.name), style = MaterialTheme.typography.titleSmall)
        Text((if (cam.enabled) "Activa" else "Desactivada") + " · ver vídeos", style = MaterialTheme.typography.bodySmall)
    }
}
