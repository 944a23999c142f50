/*
 * Streams a stored recording to a caller-chosen URI on the IO dispatcher and checks the copy by
 * SHA-256 hash, while the shared exports set tracks ids with a copy in progress.
 */
package pe.evmedex.imou

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class Repository(
    val context: Context,
) {

    val rtc = RtcRecordingClient(context.contentResolver)
    /**
     * A concurrent set, so ids can be added and removed from coroutines running on different
     * threads.
     */
    val exports = ConcurrentHashMap.newKeySet<String>()

    // Exports an original recording: marks the id as being exported, streams the recording
    // to the given URI while computing a SHA-256 digest, checks the digest, and clears the mark.
    suspend fun exportOriginal(id: String, uri: Uri) = withContext(Dispatchers.IO) {
        exports += id
        try {
            rtc.open(id, "download").use { rec ->
                val digest = MessageDigest.getInstance("SHA-256")
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    var offset = 0L
                    // Reads 1 MiB chunks until the running offset reaches the asset size, and
                    // ensureActive lets cancellation stop the copy between chunks.
                    while (offset < rec.asset.size) {
                        ensureActive()
                        val chunk = rec.read(offset, 1048576)
                        digest.update(chunk)
                        out.write(chunk)
                        offset += chunk.size.toLong()
                    }
                } ?: throw IOException("No se pudo abrir el destino.")
                // The lowercase hex of the digest must equal the asset's stored hash, or the
                // export fails.
                if (digest.digest().joinToString("") { "%02x".format(it) }
                    != rec.asset.hash) {
                    throw IOException("La copia exportada está incompleta. Vuelve a exportarla.")
                }
            }
        } finally {
            // Runs on success, failure or cancellation, so the id is cleared on every path.
            exports -= id
        }
    }

}
