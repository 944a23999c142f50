/*
 * Builds pieces of the main screen in Compose, and each piece writes to state it is given as a
 * parameter. The playback panel shows the clip's lens, recording time, source, duration and
 * quality around an embedded player. Its fullscreen action writes a Boolean state through
 * setFullscreen, and its close action calls model.stop(). The connection item opens a fixed web
 * page through an intent, and the storage row writes a section name into a String state through
 * setSection.
 */
package pe.evmedex.imou

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PlaybackDetails(playback: Playback, model: CasaModel, state: MutableState<Boolean>) {
    Column(Modifier.padding(12.dp)) {
        Text("${LensNames.label(playback.clip.lens)} · ${playback.clip.recorded}")
        Player(
            p = playback,
            vm = model,
            modifier = Modifier.fillMaxWidth().height(240.dp),
        )
        Text(playback.source)
        // The duration is stored in milliseconds, so it is divided by 1000 to show seconds; 45000
        // ms shows as "45 s".
        Text("Duración: ${playback.clip.durationMs / 1000} s · ${playback.quality}")

        Row(horizontalArrangement = Arrangement.Start) {
            CompactIconAction(
                symbol = "⛶",
                label = "Pantalla completa",
                onClick = { setFullscreen(state, true) },
            )
            CompactIconAction(
                symbol = "×",
                label = "Cerrar vídeo",
                onClick = { model.stop() },
            )
        }
    }
}

private fun setFullscreen(state: MutableState<Boolean>, fullscreen: Boolean) { state.value = fullscreen }

/**
 * Ajustes de conexión del directo; el botón abre el reproductor web en el navegador.
 */
@Composable
internal fun LazyItemScope.ConnectionItem(activity: MainActivity) {
    CollapsibleSettings(title = "Conexión del directo") {
        Text(
            "El directo abre el reproductor IMOU de la web en Chrome. Puede depender de la cuota de IMOU. Las grabaciones se reproducen y descargan dentro de esta app sin Tailscale.",
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(
            onClick = {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://cameras.example/")),
                )
            },
        ) { Text("Abrir directo en la web") }
    }
}

/**
 * Builds a key by putting "live" before the camera id, so id 7 gives "live7".
 */
internal fun cameraKey(camera: Camera) = "live${camera.id}"

private fun setSection(state: MutableState<String>, section: String) { state.value = section }

/**
 * Accesos a las secciones Descargas y Espacio.
 */
@Composable
internal fun LazyItemScope.StorageItem(state: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.Start) {
        // Each button stores a literal section name in the shared state, and this text is the only
        // thing that tells the two sections apart.
        TextButton(onClick = { setSection(state, "Descargas") }) { Text("📥 Descargas") }
        TextButton(onClick = { setSection(state, "Espacio") }) { Text("💾 Espacio") }
    }
}
