/*
 * Renders one recorded clip as a Material card and computes the fraction its download bar shows.
 * ClipCard reads the clip's fields and the shared camera list, and sends every tap to CasaModel
 * callbacks or to the context share action. Its only local state is whether the details panel is
 * open, and the overflow menu also receives that state. downloadProgress is the extension the
 * progress bar calls while an expected size is known and no local copy exists yet.
 */
package pe.evmedex.imou

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Clip card: thumbnail and title row, the action buttons, the details line and the
// download and error notices. The overflow menu offers onOverflow (export the local copy) and
// onOverflowDismiss (remove it).
@Composable internal fun ClipCard(
    model: CasaModel,
    clip: Clip,
    cameras: State<List<Camera>>,
    downloading: Boolean,
    context: Context,
    onOverflow: () -> Unit,
    onOverflowDismiss: () -> Unit,
) {
    // Keyed on clip.id, so the details toggle resets when this card is recomposed for a different
    // clip instead of carrying over.
    val showDetails = remember(clip.id) { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Fila compacta principal: miniatura + texto central.

            Row(verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail and the text column are separate click targets: the thumbnail goes to
            // onOpenClip, while the text column goes to onRowClick.
            Box(
                modifier = Modifier
                    .size(width = 88.dp, height = 60.dp)
                    .clickable(role = Role.Button) { model.onOpenClip(clip) },
                contentAlignment = Alignment.Center
            ) {
                Thumbnail(clip, model, Modifier.fillMaxSize())
                Text("▶", modifier = Modifier.padding(4.dp), color = Color.White)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp)
                    .clickable(role = Role.Button) { model.onRowClick(clip) }
            ) {
                val lens = clip.lens
                // Cameras are matched by id against clip.lens. With no match, deviceName is empty
                // and LensNames.label receives an empty device name.
                val camera = cameras.value.find { it.id == clip.lens }
                val deviceName = camera?.name.orEmpty()
                Text(LensNames.label(lens, deviceName), style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(RecordingSearch.moment(clip.recorded), style = MaterialTheme.typography.bodySmall)
                // The Offline suffix depends only on localPath being non-blank, whatever the clip
                // state is.
                Text(
                    stateName(clip.state) + if (clip.localPath.isBlank()) "" else " · Offline",
                    style = MaterialTheme.typography.labelSmall
                )
            }
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the resolution text all the free width, which pushes the action
                // icons to the right end.
                Text(
                    text = clip.width.toString() + " × " + clip.height,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.weight(1f),
                )
                val saveIcon = if (clip.isProtected) "★" else "☆"
                val saveDescription = if (clip.isProtected) "Quitar protección" else "Guardar vídeo"
                CompactIconAction(saveIcon, saveDescription, { model.onSaveClip(clip) })
                val downloadIcon = if (downloading) "Ⅱ" else "↓"
                val downloadDescription = if (downloading) "Pausar descarga" else "Descargar"
                // The current downloading flag is passed along, so the model acts on the same
                // state this card drew its icon from.
                CompactIconAction(downloadIcon, downloadDescription, { model.onToggleDownload(downloading, clip) })
                CompactIconAction("↗", "Compartir enlace", { shareRecording(context, clip) })
                // The menu receives its own close callback as dismiss, plus the showDetails state
                // held by this card.
                OverflowActions { close ->
                    overflowMenu(
                        model = model,
                        clip = clip,
                        context = context,
                        onOverflow = onOverflow,
                        showDetails = showDetails,
                        onOverflowDismiss = onOverflowDismiss,
                        dismiss = close,
                    )
                }
            }

            if (showDetails.value) {
                // Duration uses integer division, so 2999 ms shows as 2 s.
                Text("${clip.width} × ${clip.height} · ${clip.durationMs / 1000} s · ${size(clip.bytes)} · ${clip.codec}", style = MaterialTheme.typography.bodySmall)
                if (clip.localPath.isNotBlank()) {
                    // El panel solo muestra el formato offline sin exponer rutas internas.
                    Text(
                        text = "Copia offline · " + if (clip.localQuality == "original") "Original" else "Compatible",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The bar shows only while an expected size is known and there is no local copy. Once
            // localPath is set, the bar disappears even if downloaded is still below expected.
            if (clip.expected > 0 && clip.localPath.isBlank()) {
                LinearProgressIndicator(progress = { clip.downloadProgress() }, modifier = Modifier.fillMaxWidth())
                Text("${size(clip.downloaded)} / ${size(clip.expected)}")
            }
            if (clip.error.isNotBlank()) Text(clip.error, color = MaterialTheme.colorScheme.error)
            if (!clip.available) Text("Original ya no disponible. La copia descargada se conserva según tu política.")
            // Zero means no deletion is scheduled, and any positive value shows the notice.
            if (clip.deleteAt > 0L) {
                Text("Eliminación prevista: " + time(clip.deleteAt), color = MaterialTheme.colorScheme.tertiary)
            }
        }
    }
}

// Entries of the card's overflow menu; each closes the menu through dismiss first.
@Composable
private fun ColumnScope.overflowMenu(
    model: CasaModel,
    clip: Clip,
    context: Context,
    onOverflow: () -> Unit,
    showDetails: MutableState<Boolean>,
    onOverflowDismiss: () -> Unit,
    dismiss: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text(if (showDetails.value) "Ocultar detalles" else "Detalles del vídeo") },
        onClick = { dismiss(); showDetails.value = !showDetails.value },
    )
    DropdownMenuItem(text = { Text("Copiar enlace") }, onClick = { dismiss(); copyRecording(context, clip) })
    if (clip.localPath.isNotBlank()) {
        DropdownMenuItem(text = { Text("Exportar copia…") }, onClick = { dismiss(); onOverflow() })
    }
    // CasaScreen opens the document picker once exportOriginalId is set.
    DropdownMenuItem(text = { Text("Exportar original…") }, onClick = { dismiss(); model.exportOriginalId = clip.id })
    if (clip.localPath.isNotBlank() || clip.downloaded > 0) {
        DropdownMenuItem(text = { Text("Quitar copia del teléfono…") }, onClick = { dismiss(); onOverflowDismiss() })
    }
}

/**
 * Returns a value between 0 and 1 for the progress bar. A download counts as complete once
 * downloaded reaches a positive expected size. Otherwise progress is measured against bytes, or
 * against expected when bytes is not positive.
 */
internal fun Clip.downloadProgress(): Float {
    val complete = expected > 0L && downloaded >= expected
    if (complete) return 1f

    // When bytes is known, downloaded is capped at it so the ratio cannot pass one. For example,
    // bytes 1000 and downloaded 1200 gives 1000/1000 = 1.
    val measuredProgress = if (bytes > 0L) downloaded.coerceAtMost(bytes).toDouble() else downloaded.toDouble()
    val total = bytes.toDouble()
    val usableTotal: Double
    // Falls back to expected when bytes is zero or negative. For example, bytes 0, expected 200
    // and downloaded 50 gives 0.25.
    if (total > 0.0) usableTotal = total
    else usableTotal = expected.toDouble()

    val progress = measuredProgress / usableTotal
    // A ratio above one is shown as 0.99. For example, bytes and expected both 0 with 10
    // downloaded gives an infinite ratio, which maps to 0.99.
    if (progress > 1.0) {
        return 0.99f
    } else {
        // Negative ratios clamp to 0, and everything else passes through as a Float.
        return if (progress < 0.0) 0f else progress.toFloat()
    }
}
