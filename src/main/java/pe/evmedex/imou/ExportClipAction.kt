/*
 * Copies a clip's local file into the given content Uri, after reading the clip id from a shared
 * MutableState and looking the clip up. playing is set true before the copy and false in finally,
 * so an IOException from opening or copying still clears it. The success message is set only after
 * both streams have closed.
 */
package pe.evmedex.imou

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal class ExportClipAction(
    private val vm: CasaModel,
    private val activity: MainActivity,
    private val uri: Uri,
    private val exportIdDelegate: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val id = exportIdDelegate.value
        val clip = vm.r.dao.clip(id) ?: throw IOException("Vídeo no disponible")
        // The clip stays marked as playing while it is copied
        vm.r.playing(clip.id, true)
        try {
            val stream = activity.contentResolver.openOutputStream(uri)
                ?: throw IOException("No se pudo exportar")
            stream.use { out ->
                FileInputStream(File(clip.localPath)).use { input -> input.copyTo(out) }
            }
            vm.message = "Vídeo exportado. Esta copia no la elimina Casa"
        } finally {
            vm.r.playing(clip.id, false)
        }
    }
}
