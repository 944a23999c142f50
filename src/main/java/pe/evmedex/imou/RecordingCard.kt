/*
 * Renders one recording as a card: a header row with play, date, share and an overflow menu, then
 * a thumbnail, a download bar while downloading, and a detail line the user can toggle. User
 * actions go to CasaModel. Open-folder and delete run through model.action, while play, share and
 * copy are called directly. The menu and details flags are held with remember, so each card keeps
 * its own and loses them when it leaves composition. Thumbnail loads its bitmap on the IO
 * dispatcher and shows a placeholder until one arrives.
 */
package pe.evmedex.imou

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ClipCard(clip: Clip, downloading: Boolean, model: CasaModel, autoplay: Boolean) {
    val context = LocalContext.current
    var showMenu by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    // Keyed on autoplay, so this runs on first composition and again only when autoplay changes
    // value. Recompositions with the same value do not replay the clip, and switching autoplay to
    // false starts nothing.
    LaunchedEffect(autoplay) {
        if (autoplay) {
            model.play(clip)
        }
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
    ) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { model.play(clip) }, modifier = Modifier.weight(1f)) {
                    Text("▶  ${clip.lens}", color = Navy, fontWeight = FontWeight.SemiBold)
                }

                Text(RecordingSearch.moment(clip.recorded), color = SubtleGray, fontSize = 13.sp)
                Spacer(Modifier.width(4.dp))

                // Rebuilt on every recomposition, so each lambda captures the current clip and
                // downloading flag. Delete passes downloading on to the model along with the clip.
                val openFolder = { model.action { model.openFolder(clip) } }
                val deleteClip = { model.action { model.delete(clip, downloading) } }

                IconButton(onClick = { shareRecording(context, clip) }) {
                    Icon(Icons.Default.Share, contentDescription = "Compartir")
                }

                Box {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Acciones")
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        DropdownMenuItem(
                            text = { Text("▶ Reproducir") },
                            onClick = { showMenu = false; model.play(clip) },
                        )
                        DropdownMenuItem(
                            text = { Text("✨ Reproducir (mejorado)") },
                            onClick = { showMenu = false; model.play(clip, "light") },
                        )
                        DropdownMenuItem(
                            text = { Text("📋 Copiar") },
                            onClick = { showMenu = false; copyRecording(context, clip) },
                        )
                        // A blank or whitespace-only localPath hides this entry, so open-folder is
                        // offered only for clips with a local path.
                        if (clip.localPath.isNotBlank()) {
                            DropdownMenuItem(
                                text = { Text("📂 Abrir carpeta") },
                                onClick = { showMenu = false; openFolder() },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text(if (showDetails) "Ocultar detalles" else "Detalles del vídeo") },
                            onClick = { showMenu = false; showDetails = !showDetails },
                        )
                        // Delete also appears when localPath is blank but some bytes are counted
                        // in downloaded, so a clip with only partial data can still be removed.
                        if (clip.localPath.isNotBlank() || clip.downloaded > 0) {
                            DropdownMenuItem(
                                text = { Text("🗑 Borrar") },
                                onClick = { showMenu = false; deleteClip() },
                            )
                        }
                    }
                }
            }
            Thumbnail(
                clip,
                model,
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFE8EDF5)),
            )
            if (downloading) {
                // The fixed 6dp box keeps the bar's height and background steady whichever
                // indicator variant is drawn inside it.
                Box(modifier = Modifier.fillMaxWidth().height(6.dp).background(Color(0xFFE8EDF5))) {
                    // The bar is determinate only with a positive expected size, so it never
                    // divides by zero. The toFloat makes this float division: downloaded 250 of
                    // expected 1000 gives 0.25, not the integer 0.
                    if (clip.expected > 0) {
                        LinearProgressIndicator(
                            progress = { clip.downloaded.toFloat() / clip.expected },
                            modifier = Modifier.fillMaxWidth(),
                            color = Blue,
                            trackColor = Color(0xFFE8EDF5),
                        )
                    } else {
                        // With no known size, an indeterminate bar shows activity without a
                        // percentage.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Blue, trackColor = Color(0xFFE8EDF5))
                    }
                }
            }
            // Shows the clip's file name followed by a divider. When details are hidden, a 6dp
            // spacer keeps the card's bottom margin instead.
            if (showDetails) {
                Text(
                    clip.file,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = SubtleGray,
                    fontSize = 12.sp,
                )
                HorizontalDivider(color = Color(0xFFE8EDF5))
            } else {
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

@Composable
fun Thumbnail(
    c: Clip,
    vm: CasaModel,
    modifier: Modifier,
) {
    // Starts at null and restarts the loader whenever c.id or vm.linked changes. The state holder
    // itself is not re-keyed, so an earlier bitmap stays on screen until the new load assigns a
    // value.
    val bitmap by produceState<Bitmap?>(null, c.id, vm.linked) {
        value = withContext(Dispatchers.IO) { vm.thumbnail(c) }
    }
    // The delegated property cannot be smart-cast, hence the !! below. A null result from
    // vm.thumbnail falls through to the placeholder.
    if (bitmap != null) {
        Image(
            bitmap!!.asImageBitmap(),
            contentDescription = "Miniatura de ${c.lens}",
            modifier = modifier,
        )
    } else {
        // The placeholder reuses the same modifier as the image, so it keeps the caller's width,
        // clipping and background.
        Box(modifier = modifier) {
            Text("▶")
        }
    }
}
