/*
 * Draws one clip as a card plus a camera button with a two-item dropdown. It reads the camera list
 * from Compose state, so the lens line is rebuilt whenever that list changes. The card and the
 * button box are emitted as siblings, so the caller's layout decides how they sit relative to each
 * other.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card for one recorded clip: lens label, recording moment and a YouTube archive note.
@Composable
private fun ClipCard(clip: Clip, camerasState: State<List<Camera>>) {
    // Reading through the delegate subscribes this composable to the state, so a new camera list
    // triggers recomposition.
    val cameras by camerasState
    Card { Column(Modifier.fillMaxWidth().padding(12.dp)) {
        // Name of the camera whose id matches the clip's lens, if it is known
        val camera = cameras.firstOrNull { it.id == clip.lens }
        Text(LensNames.label(clip.lens, camera?.name.orEmpty()), style = MaterialTheme.typography.titleSmall)
        Text("${RecordingSearch.moment(clip.recorded)} · Perú", style = MaterialTheme.typography.bodySmall)
        Text("Archivo en YouTube", style = MaterialTheme.typography.labelSmall)
    } }
    // Remembered per call site, so the menu's open flag survives recomposition; it starts closed.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Default.PhotoCamera, contentDescription = "Captura") }
        // Dismissing the menu sets the flag false, which closes it.
        DropdownMenu(open, { open = false }) { DropdownMenuItem({ Text("Tomar foto") }, onClick = {}) ; DropdownMenuItem({ Text("Biblioteca") }, onClick = {}) }
    }
}
