/*
 * The "Estado de conexión" panel: the phone's network, the route and detail the server reported,
 * the measured speed with its time, and a button that measures again.
 */
package pe.evmedex.imou

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

@Composable
fun ConnectionPanel(model: CasaModel) {
    val features = model.features
    val scope = rememberCoroutineScope()
    Text("Red del teléfono: ${networkLabel(LocalContext.current)}")
    Text("Ruta: ${features.route}")
    if (features.detail.isNotBlank()) Text(features.detail, style = MaterialTheme.typography.bodySmall)
    Text(if (features.measuredAt == 0L) "Velocidad: sin medir" else "Velocidad: %.1f Mbps · ${time(features.measuredAt)}".format(features.mbps))
    if (features.error.isNotBlank()) Text(features.error, color = MaterialTheme.colorScheme.error)
    TextButton(onClick = { scope.launch { ConnectionPanelRefresh(features)() } }, enabled = !features.refreshing) {
        Text(if (features.refreshing) "Comprobando…" else "Comprobar conexión")
    }
}
