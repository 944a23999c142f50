/*
 * Compose pieces for a list of camera clips: a dropdown that filters by lens and a card that shows
 * one clip's state. CameraFilter keeps only its own open flag and reports the chosen camera id
 * through change. ClipCard shows a tappable card with the clip's thumbnail for archived clips.
 * For any other clip it shows a progress or status card whose buttons
 * call the model or the remove and export callbacks. Cancelling a clip that is still working first
 * asks for confirmation in a dialog.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun CameraFilter(
    cameras: List<Camera>,
    selected: String,
    change: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { open = true }) {
            // The label falls back to "Todas las lentes" when selected matches no camera, which
            // covers the empty string that the first menu item sends.
            val label = cameras.firstOrNull { it.id == selected }
                ?.let { LensNames.label(it.id, it.name) } ?: "Todas las lentes"
            Text("$label ▾")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The empty string stands for all lenses; every item also closes the menu after
            // reporting its choice.
            DropdownMenuItem(
                text = { Text("Todas las lentes") },
                onClick = { change(""); open = false },
            )
            cameras.forEach {
                DropdownMenuItem(
                    text = { Text(LensNames.label(it.id, it.name)) },
                    onClick = { change(it.id); open = false },
                )
            }
        }
    }
}


@Composable
fun ClipCard(
    clip: Clip,
    model: CasaModel,
    remove: () -> Unit,
    export: () -> Unit,
) {
    // Archived clips return early with a single tap-to-play card, so the confirm state and context
    // below are only set up for clips that are not archived.
    if (clip.state == "archive") {
        Card(onClick = { model.play(clip) }) {
            Thumbnail(clip, model, Modifier.fillMaxWidth())
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(clip.fileName, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(
                        "Guardado · ${UI.mb(clip.bytes)} · reproducir",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        return
    }

    val context = LocalContext.current
    // Keyed by clip.id so that an open confirmation does not carry over when this slot later shows
    // a different clip.
    var confirm by remember(clip.id) { mutableStateOf(false) }
    // Only these three states count as in progress; any other state falls through to the status
    // text and the retry button.
    val working = clip.state in listOf("downloading", "pending", "preparing")
    Card {
        Thumbnail(clip, model, Modifier.fillMaxWidth())
        Column(Modifier.padding(12.dp)) {
            Text(clip.fileName, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            if (working) {
                // The bar takes a fraction, so a progress of 45 draws 0.45 of the bar.
                LinearProgressIndicator(progress = { clip.progress / 100f })
                Text(
                    "${clip.progress}% · solo se guarda al completarse",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Every state other than failed, and not in progress, reads as saving to the
                // gallery.
                Text(
                    if (clip.state == Clip.FAILED) "No se pudo guardar" else "Guardando en la galería",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (clip.state == Clip.FAILED)
                        MaterialTheme.colorScheme.error else Color.Unspecified,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Exactly one of Cancelar and Reintentar is shown, because both depend on working.
                if (working) TextButton(onClick = { confirm = true }) { Text("Cancelar") }
                if (!working) TextButton(onClick = export) { Text("Reintentar") }
                TextButton(onClick = { model.play(clip) }) {
                    Text(if (working) "Ver" else "Reproducir")
                }
                TextButton(onClick = remove) { Text("Quitar") }
            }
            // Sharing sits outside the action row and appears only once the clip has a download
            // URI.
            if (clip.downloadUri != null) {
                TextButton(onClick = { model.share(context, clip) }) { Text("Compartir") }
            }
        }
        // The dialog is shown while confirm is true; dismissing it, pressing Seguir or cancelling
        // clears the flag.
        if (confirm) {
            AlertDialog(
                onDismissRequest = { confirm = false },
                title = { Text("Cancelar grabación") },
                text = { Text("Se detiene la descarga y no se guarda el video.") },
                confirmButton = {
                    FilledTonalButton(onClick = { model.cancelDownload(clip); confirm = false }) { Text("Si, cancelar") }
                },
                dismissButton = {
                    TextButton(onClick = { confirm = false }) { Text("Seguir") }
                },
            )
        }
    }
}
