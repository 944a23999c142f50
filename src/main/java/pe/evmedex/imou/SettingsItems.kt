/*
 * Composable extension functions on LazyItemScope, each building one row of a settings list. Most
 * wrap their content in CollapsibleSettings under a Spanish title, and the help and account rows
 * launch external viewers through ACTION_VIEW intents started from the passed activity.
 * DownloadButtons only writes a string key into caller-owned state, while PlaybackSettings
 * receives read-only state and forwards it to PlaybackPanel.
 */
package pe.evmedex.imou

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.DownloadButtons(state: MutableState<String>) {
    Row {
        // Each button writes a fixed literal, "Descargas" or "Espacio", so whatever reads this
        // state must compare against exactly these strings.
        TextButton(onClick = { state.value = "Descargas" }) { androidx.compose.material3.Icon(Icons.Default.FileDownload, null) }
        TextButton(onClick = { state.value = "Espacio" }) { androidx.compose.material3.Icon(Icons.Default.SdCard, null) }
    }
}

@Composable
fun LazyItemScope.ConnectionSettings(model: CasaModel) {
        CollapsibleSettings("Estado de conexión") {
            ConnectionPanel(model)
        }
}

@Composable fun LazyItemScope.UpdateSettings(model: CasaModel) {
        UpdatePanel(model)
}

@Composable fun LazyItemScope.HelpSettings(activity: MainActivity) {
        CollapsibleSettings("Ayuda y web") {
            // Opens the page in whichever installed app handles a view intent for this URI,
            // leaving this activity behind it.
            TextButton(onClick={activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://video-server.example/manual.pdf")))}){androidx.compose.material3.Icon(Icons.Default.Settings, null)}
            TextButton(onClick={activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://video-server.example/")))}){androidx.compose.material3.Icon(Icons.Default.Cloud, null)}
        }
}

@Composable fun LazyItemScope.AccountSettings(model: CasaModel, activity: MainActivity) {
        CollapsibleSettings("Cuenta y servidor") {
            // ifBlank shows "sin conectar" when login() returns an empty or whitespace-only
            // string; the value is read during composition, so it changes only on recomposition.
            Text("Servidor: https://video-server.example\nCuenta Casa: ${model.r.sessions.login().ifBlank{"sin conectar"}}\nGrabaciones: Windows por Internet, sin Tailscale. Grabaciones y actualizaciones desde Windows.", style = MaterialTheme.typography.bodySmall)
            // The target URI comes from start(), which runs at click time, not when the row is
            // composed.
            TextButton(onClick={activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model.r.login.start())))}){Text("Entrar / cambiar cuenta")}
        }
}

@Composable fun LazyItemScope.PlaybackSettings(model: CasaModel, state: State<Options>) {
        CollapsibleSettings("Descargas y reproducción") {
            // PlaybackPanel runs in the receiver of the CollapsibleSettings content lambda, with
            // the state.
            PlaybackPanel(model,state)
        }
}
