/*
 * Streams an HTTP download response into a partial file, appending when the server resumes. It
 * checks status, resume offset and ETag first, then reads chunks, polling cancellation and the
 * stop function and reporting progress about once a second at most.
 */
package pe.evmedex.imou

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Response

/**
 * Bucle de recepción de una descarga sobre el `.part`.
 *
 * Recibe dos funciones: una para preguntar si hay que parar y otra para
 * avisar del progreso. Escribe solo en el `.part`, a continuación de lo ya
 * descargado cuando la respuesta reanuda.
 */
object DownloadTransfer {

    suspend fun receive(
        response: Response,
        part: File,
        etag: String,
        total: Long,
        stop: suspend () -> Boolean,
        progress: suspend (Long) -> Unit,
    ) {
        if (response.code !in listOf(200, 206))
            throw ApiError(response.code, "Descarga pendiente (${response.code})")
        val offset = CachePolicy.resumeOffset(
            response.code, part.length(), response.header("Content-Range"),
        )
        // Si el ETag cambió, no se escribe ni un byte más.
        if (response.header("ETag") != etag)
            throw IOException("El archivo ha cambiado; se reintentará")
        val source = response.body?.byteStream() ?: throw IOException("Respuesta vacía")
        // A positive offset appends after the existing bytes, while zero truncates the file and
        // starts over.
        FileOutputStream(part, offset > 0).use { sink ->
            val buffer = ByteArray(64 * 1024)
            var received = offset
            var lastUpdate = 0L
            while (true) {
                coroutineContext.ensureActive()
                // Si el llamador pide parar, se deja de leer y se sincroniza
                // lo ya escrito.
                if (stop()) break
                val n = source.read(buffer)
                if (n < 0) break
                received += n
                // The count starts at the offset, so with offset 100 and total 150, a 60-byte
                // chunk fails before it is written.
                if (received > total)
                    throw IOException("El servidor excedió el tamaño anunciado")
                sink.write(buffer, 0, n)
                // Because lastUpdate starts at zero, the first chunk always reports progress.
                if (System.currentTimeMillis() - lastUpdate > 1000) {
                    progress(received)
                    lastUpdate = System.currentTimeMillis()
                }
            }
            // The sync runs after a normal end and after a stop, so written bytes reach disk
            // before the final progress report.
            sink.fd.sync()
            progress(received)
        }
    }
}
