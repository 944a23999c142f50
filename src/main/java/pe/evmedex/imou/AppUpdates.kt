/*
 * Renders a card for checking, downloading and installing an app update, reading all its state
 * from the update object held by the model. Each button launches a suspending call on this
 * composable's coroutine scope. The busy flag disables checking and downloading while a call runs,
 * and installing appears only once the object reports ready.
 */
package pe.evmedex.imou

import android.content.Context
import android.content.Intent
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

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

/*
 * The app update offered by the server's GET /app/update ({version_code, notes, bytes, sha256, url}).
 * The APK is saved under cacheDir/updates/, the folder R.xml.update_paths shares through the
 * FileProvider, and counts as ready only once its size and SHA-256 match.
 */
class AppUpdates(private val r: Repository) {
    class Available(val notes: String, val bytes: Long, val sha256: String, val url: String)

    var status by mutableStateOf("Actualizaciones sin comprobar")
    var available by mutableStateOf<Available?>(null)
    var busy by mutableStateOf(false)
    var ready by mutableStateOf(false)
    private val apk get() = File(File(r.context.cacheDir, "updates"), "casa.apk")

    // The check at start passes manual = false and keeps a failure silent.
    suspend fun check(manual: Boolean = false) {
        if (busy) return
        busy = true
        try {
            val update = withContext(Dispatchers.IO) {
                val info = r.api.request("/app/update")
                if (info.optInt("version_code") <= BuildConfig.VERSION_CODE) null
                else Available(info.optString("notes"), info.getLong("bytes"), info.getString("sha256"), info.getString("url"))
            }
            available = update
            // An APK downloaded earlier for the same update stays ready.
            ready = update != null && withContext(Dispatchers.IO) { apk.exists() && CachePolicy.verify(apk, update.bytes, update.sha256) }
            status = if (update == null) "Casa está al día" else if (ready) "Actualización descargada; lista para instalar" else "Hay una versión nueva de Casa"
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (manual) status = e.message ?: "No se pudo buscar actualizaciones"
        } finally {
            busy = false
        }
    }

    suspend fun download() {
        val update = available ?: return
        if (busy) return
        busy = true
        ready = false
        status = "Descargando actualización…"
        try {
            withContext(Dispatchers.IO) {
                val part = File(apk.parentFile, "casa.apk.part")
                part.parentFile?.mkdirs()
                r.api.client.newCall(Request.Builder().url(update.url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("No se pudo descargar la actualización (${response.code})")
                    val body = response.body ?: throw IOException("No se pudo descargar la actualización")
                    part.outputStream().use { body.byteStream().copyTo(it) }
                }
                if (!CachePolicy.verify(part, update.bytes, update.sha256)) {
                    part.delete()
                    throw IOException("La actualización descargada está incompleta o alterada. Vuelve a descargarla")
                }
                if (!part.renameTo(apk)) throw IOException("No se pudo guardar la actualización")
            }
            ready = true
            status = "Actualización descargada; lista para instalar"
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            status = e.message ?: "No se pudo descargar la actualización"
        } finally {
            busy = false
        }
    }

    // Hands the APK to Android's package installer, which asks the user to confirm.
    fun install(context: Context) {
        if (!ready) return
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
