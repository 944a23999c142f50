/*
 * Renders a card for checking, downloading and installing an app update, reading all its state
 * from the update object held by the model. Each button launches a suspending call on this
 * composable's coroutine scope. The busy flag disables checking and downloading while a call runs,
 * and installing appears only once the object reports ready.
 */
package pe.evmedex.imou

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun UpdatePanel(vm: CasaModel) {
    val upd = vm.r.updates
    val context = LocalContext.current
    // The scope follows this composable, so calls still running are cancelled when the panel
    // leaves the composition.
    val scope = rememberCoroutineScope()
    Card { Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Actualizaciones de Casa", style = MaterialTheme.typography.titleMedium)
        Text("Versión instalada: 1.8.0")
        Text(upd.status)
        upd.available?.let { Text(it.notes); Text("Descarga: ${size(it.bytes)}") }
        TextButton(onClick = { scope.launch { upd.check(true) } }, enabled = !upd.busy) { Text("Buscar actualizaciones") }
        // Downloading needs an available update, and also either a linked model or a configured
        // drive.
        upd.available?.let { Button(onClick = { scope.launch { upd.download() } }, enabled = !upd.busy && (vm.linked || vm.r.drive.configured)) { Text(if (upd.busy) "Descargando…" else "Descargar actualización") } }
        // The context is read during composition because the non-composable click lambda cannot
        // read LocalContext itself.
        if (upd.ready) Button(onClick = { scope.launch { upd.install(context) } }) { Text("Instalar en este celular") }
        Text("Conserva los vídeos y la configuración. La APK se descarga de Windows sin Drive ni Tailscale en el teléfono. Android solicita confirmar la instalación.")
    }}
}
