/*
 * Renders a Compose card that links a DriveClient to a Google account and lists the Drive
 * recordings it knows about. Form fields are held in local state seeded from the client. They are
 * written back to the client only at the start of Connect or Refresh, or when a setup from a file
 * or from the administrator is applied. Every long action runs in the composition's coroutine
 * scope, raises the local busy flag and leaves its outcome, or the error text, in a message line.
 * After a successful connect or sync the host receives the client's current recordings through
 * onCatalog, and playback checks the Google token before onPlay.
 */
package pe.evmedex.imou

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun DrivePanel(
    client: DriveClient,
    onCatalog: (List<DriveRecording>) -> Unit = {},
    onPlay: (DriveRecording) -> Unit = {},
    onDownload: (DriveRecording) -> Unit = {},
    showLibrary: Boolean = true,
    onServerSetup: (() -> DriveSetup)? = null
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These four fields are keyed on client, so passing a different client instance reseeds them
    // from that client; message, busy and visibleCount keep their values across such a change.
    val emailState = remember(client) { mutableStateOf(client.accountEmail) }
    val catalogState = remember(client) { mutableStateOf(client.catalogIds.joinToString(", ")) }
    val consentState = remember(client) { mutableStateOf(client.readOnlyConsent) }
    val automaticState = remember(client) { mutableStateOf(client.automaticDiscovery) }
    val messageState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var email by emailState; var catalogText by catalogState; var readOnlyConsent by consentState
    var autoDiscovery by automaticState; var message by messageState; var busy by busyState
    // Caps how many recording groups the library shows; each Mostrar más tap adds 10, so 25 groups
    // show 10, then 20, then all 25.
    var visibleCount by remember { mutableIntStateOf(10) }

    // Applies a received configuration and asks the user to grant consent again.
    val applySetup: (DriveSetup) -> Unit = { setup ->
        client.configure(setup.email, setup.catalogIds)
        client.acceptReadOnlyConsent(false)
        client.enableAutomaticDiscovery(false)
        autoDiscovery = false
        email = setup.email
        catalogText = setup.catalogIds.joinToString(", ")
        readOnlyConsent = false
        message = "Acceso configurado. Revisa el permiso y pulsa Conectar Google. " +
            "Después podrás consultar estas grabaciones sin Tailscale."
    }
    // The picker returns null when the user cancels, and then nothing runs; otherwise the chosen
    // document is parsed and applied through applySetup.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importDrive(context, uri, applySetup, busyState, messageState) }
    }
    // This launcher is handed to connectDrive from the Connect button; the activity result that
    // comes back is passed to completeAuthorization with the form's current email and catalogs.
    val resolver = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        scope.launch {
            busy = true
            message = runCatching {
                // Splitting on the same ", " separator used to fill catalogText turns the field
                // back into the list it was built from.
                client.completeAuthorization(result, email, catalogText.split(", "))
                onCatalog(client.recordings)
                client.status
            }.getOrElse { it.message ?: "No se pudo completar la autorización de Google" }
            busy = false
        }
    }
    Card {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Grabaciones en Google Drive", style = MaterialTheme.typography.titleLarge)
            Text(
                "Opcional. Las grabaciones de Windows funcionan con Conectar Casa con Google, sin completar esta sección.",
                style = MaterialTheme.typography.bodySmall
            )
            Text(client.status)
            Text(
                "Se reproducen dentro de Casa. Las copias descargadas no necesitan Internet ni Tailscale."
            )
            Text(
                "Conecta tu Google y Casa buscará automáticamente sus cámaras compartidas. No necesitas recibir ni importar un archivo JSON."
            )
            if (onServerSetup != null) {
                // Both the local busy flag and client.busy gate the button, so a second request
                // cannot start while either is active.
                TextButton(enabled = !busy && !client.busy,
                    onClick = {
                        scope.launch { loadDriveSetup(applySetup, busyState, onServerSetup, messageState) }
                    }
                ) { Text("Usar acceso del administrador") }

            }
            // The last sync time appears only for a positive value.
            if (client.lastSync > 0) {
                Text("Última actualización de Drive: ${time(client.lastSync)}")
            }
            OutlinedTextField(
                email, { email = it }, label = { Text("Cuenta Google") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            Text(
                "Usa la misma cuenta Google que el administrador autorizó. No necesitas la cuenta IMOU ni la clave de las cámaras.",
                style = MaterialTheme.typography.bodySmall
            )
            // This flag is remembered without a key, so the advanced section stays open or closed
            // even when the client changes.
            var showAdvanced by remember { mutableStateOf(false) }
            TextButton(onClick = { showAdvanced = !showAdvanced }) {
                Text(if (showAdvanced) "Ocultar configuración avanzada" else "Configuración avanzada")
            }
            if (showAdvanced) {
                Row(verticalAlignment = Alignment.Top) {
                    // Ticking the box updates the client at once, unlike the email and catalog
                    // fields, which reach the client only through Connect, Refresh or an applied
                    // setup.
                    Checkbox(
                        checked = autoDiscovery,
                        enabled = !busy && !client.busy,
                        onCheckedChange = {
                            autoDiscovery = it
                            client.enableAutomaticDiscovery(it)
                        })
                    Text(
                        "Buscar automáticamente mis cámaras de Casa",
                        modifier = Modifier
                            .weight(1f)
                            .padding(top = 10.dp)
                    )
                }
                // The manual catalog list is editable only while automatic discovery is off; its
                // text is still sent on Connect and Refresh either way.
                if (!autoDiscovery)
                    OutlinedTextField(
                        catalogText, { catalogText = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Catálogos") }, minLines = 2
                    )
                TextButton(
                    enabled = !busy && !client.busy,
                    onClick = { importer.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }
                ) { Text("Importar archivo de configuración") }
            } else Text("${client.catalogIds.size} catálogos configurados")
            Text(
                if (autoDiscovery)
                    "La búsqueda se repite al sincronizar. Solo aparecen las cámaras que el administrador comparte con tu Google."
                else "Modo manual: para añadir cámaras puedes activar la búsqueda automática en Configuración avanzada.",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Google concederá a Casa permiso para ver y descargar todos los archivos de Drive accesibles con esta cuenta, no solo las grabaciones. Casa usa este acceso para leer los vídeos privados compartidos y no solicita editar ni borrar archivos. Puedes revocarlo desde tu cuenta Google.",
                style = MaterialTheme.typography.bodyMedium
            )
            // This checkbox changes only local state; the client receives it through
            // acceptReadOnlyConsent when Conectar Google is pressed.
            Row(Modifier.fillMaxWidth()) { Checkbox(readOnlyConsent, { readOnlyConsent = it }); Text(
                "Entiendo el alcance del permiso y quiero autorizar la lectura",
                modifier = Modifier.weight(1f).padding(top = 10.dp)
            ) }
            Button(
                enabled = readOnlyConsent && !busy && !client.busy,
                onClick = {
                    // The form's account, catalogs, discovery and consent reach the client before authorization.
                    scope.launch { connectDrive(client, resolver, onCatalog, busyState, emailState, automaticState, catalogState, consentState, messageState) }
                }
            ) { Text("Conectar Google") }
            Row {
                // Refresh needs a configured client, re-sends email and catalogs, and does not touch
                // consent before calling sync.
                TextButton(
                    enabled = client.configured && !busy && !client.busy,
                    onClick = {
                        scope.launch { syncDriveLibrary(client, onCatalog, busyState, emailState, automaticState, catalogState, messageState) }
                    }
                ) { Text("Actualizar") }
                // The client is disconnected synchronously, without the busy flag; the consent box
                // and email are cleared, but the catalog text and discovery setting remain.
                TextButton(enabled = !busy && !client.busy, onClick = {
                    client.disconnectLocal(); readOnlyConsent = false; email = ""; message = "Conexión Google retirada de Casa"
                }) { Text("Desconectar") }
            }
            // The bar shows while either the panel or the client reports work in progress.
            if (busy || client.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)
            Text(
                "La primera conexión requiere un cliente OAuth Android válido y una cuenta autorizada. " +
                    "Google puede volver a pedir acceso si se revoca o caduca; no se garantiza una única " +
                    "autorización para siempre.",
                style = MaterialTheme.typography.bodySmall
            )
            if (showLibrary) {
                // Entries that share an id form one group, so the title count and the paging count
                // recordings rather than individual quality copies.
                val groups = client.recordings.groupBy { it.id }.values.toList()
                if (groups.isNotEmpty())
                    Text("Biblioteca de Drive · ${groups.size} grabaciones", style = MaterialTheme.typography.titleMedium)
                groups
                    .take(visibleCount)
                    .forEach { group ->
                        // Prefer the original-quality copy of each recording.
                        val r = group.firstOrNull { it.quality == "original" } ?: group.first()
                        HorizontalDivider()
                        // Replacing T and keeping 19 characters turns an ISO timestamp into date
                        // and time to the second, dropping any fraction or zone suffix.
                        Text("${LensNames.label(r.lens)} · ${r.recordedAt.replace('T', ' ').take(19)}")
                        if (r.quality != "original") Text("Solo se ha publicado la copia compatible de menor calidad")
                        // Integer division truncates the duration, so 61500 ms shows as 61 s.
                        Text("${r.durationMs / 1000} s · ${r.width} × ${r.height} · ${r.codec} · ${size(r.bytes)}")
                        Row {
                            CompactIconAction("▶", "Reproducir grabación", {
                                // Playback failures only set the message; the busy flag is not
                                // raised while the token is checked.
                                scope.launch { playPreferredRecording(client, onPlay, r, messageState) }
                            })
                            CompactIconAction("↓", "Descargar grabación", { onDownload(r) })
                        }
                        // This second button appears only when the group holds another
                        // original-quality entry different from the one already chosen.
                        val other = group.firstOrNull { it.quality == "original" && it != r }
                        if (other != null) TextButton(onClick = {
                            scope.launch { playOriginalRecording(client, onPlay, other, messageState) }
                        }) {
                            Text("Ver original · ${other.width} × ${other.height}")
                        }
                    }
                if (groups.size > visibleCount)
                    // The button remains while groups exist beyond the current limit; the limit is
                    // never reset, even after a sync shrinks the list.
                    TextButton(onClick = { visibleCount += 10 }) { Text("Mostrar más") }
                // The empty notice shows in place of the title when no recordings are loaded.
                if (groups.isEmpty())
                    Text(
                        "No hay grabaciones cargadas. Conecta Google; el administrador debe haber " +
                            "compartido sus cámaras con esa cuenta."
                    )
            }
        }
    }
}
