/*
 * Renders one lazy-list row by looking up the camera at the row index and passing it, with the
 * shared model, to LiveCard.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Contenido de cada item de la lista de cámaras: muestra la [LiveCard] de la cámara en la
 * posición dada.
 */
class CameraItemContent(
    private val items: List<Camera>,
    private val vm: CasaModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val camera = items[index]
        LiveCard(camera, vm)
    }
}

// Card of one camera in En vivo; the button opens the web player on this camera's live view.
@Composable
fun LiveCard(camera: Camera, vm: CasaModel) {
    Card {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(LensNames.label(camera.id, camera.name), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = { vm.playLive(camera.id) }) { Text("● Ver en vivo") }
        }
    }
}
