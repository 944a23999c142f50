/*
 * Composables that each render one item of the casa lazy list, all reading from and writing to one
 * shared CasaModel. Each click handler changes model state directly: it clears the message,
 * reloads settings and raises the settings flag, or hands a login URL to another activity. The
 * playback card passes its layout to PlaybackDetails and adds only the Card wrapper around it.
 */
package pe.evmedex.imou

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lazy-list item content of the casa screen: the connection status line, the dismissable
// message card, the text button action, the connect card and the playback card.

@Composable
internal fun connectionStatusItem(model: CasaModel, scope: LazyItemScope) {
    // The connection text and the formatted last-sync time are two separate Text calls, so they
    // always appear as two lines.
    Text(
        text = model.connection,
        style = MaterialTheme.typography.bodyMedium
    )
    Text(
        text = "Última sincronización: ${time(model.lastSync)}",
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
internal fun messageCardItem(model: CasaModel, scope: LazyItemScope) {
    Card {
        Row(
            modifier = Modifier.padding(start = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight of 1f gives the message all the width the close action leaves free, so
            // long text wraps instead of pushing the action out of the row.
            Text(
                text = model.message,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            // Dismissing only sets model.message to an empty string and does not remove this card.
            CompactIconAction("×", "Cerrar aviso", {
                model.message = ""
            })
        }
    }
}

@Composable
private fun openSettingsButtonItem(model: CasaModel, scope: LazyItemScope) {
    // Settings are loaded before showSettings is set, so anything that reacts to the flag sees the
    // values just read from model.options, not stale ones.
    TextButton(
        onClick = {
            model.settings = model.options.value
            model.showSettings = true
        }
    ) {
        Text("Abrir ajustes")
    }
}

@Composable
internal fun connectCardItem(activity: MainActivity, model: CasaModel, scope: LazyItemScope) {
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Conectar Casa", style = MaterialTheme.typography.titleLarge)
            Text(
                text = "Ve las mismas grabaciones que en la web. No necesitas Tailscale ni configurar Drive. Elige tu cuenta Google en Chrome, pulsa Conectar esta cuenta y después Volver a Casa Android."
            )
            // The URL that model.r.login.start() returns goes into an ACTION_VIEW intent, so
            // sign-in happens in whichever app handles that URI.
            Button(
                onClick = {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(model.r.login.start()))
                    )
                }
            ) {
                Text("Conectar con Google")
            }
        }
    }
}

@Composable
internal fun playbackCardItem(playback: Playback, model: CasaModel, state: MutableState<Boolean>, scope: LazyItemScope) {
    Card {
        // PlaybackDetails runs in the Card's ColumnScope, so its content lays out inside the card.
        PlaybackDetails(playback, model, state)
    }
}
