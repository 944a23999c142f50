/*
 * Reads a chosen document on the IO dispatcher into a fixed-size buffer, parses it into a
 * DriveSetup and passes that to applySetup. The working flag brackets the call. Any failure other
 * than cancellation, including a uri that cannot be opened, becomes the message.
 */
package pe.evmedex.imou

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importDrive(
    context: Context, uri: Uri,
    applySetup: (pe.evmedex.imou.DriveSetup) -> Unit,
    working: MutableState<Boolean>, message: MutableState<String>
) {
    working.value = true
    try {
        val setup = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                // Reads at most 256 KiB plus one byte.
                val buffer = ByteArray(DriveModels.MAX_SETUP_BYTES + 1)
                var size = 0
                // The loop ends at end of stream or when the buffer is full, so anything past
                // 262145 bytes stays unread.
                while (size < buffer.size) {
                    val read = stream.read(buffer, size, buffer.size - size)
                    if (read < 0) break
                    // A zero-length read is not end of stream, so a single-byte read either makes
                    // progress or reports the end, and the loop cannot spin.
                    if (read == 0) {
                        val byte = stream.read()
                        if (byte < 0) break
                        buffer[size++] = byte.toByte()
                    } else size += read
                }
                // copyOf(size) trims the buffer to the bytes actually read, so an empty file
                // yields an empty array.
                DriveModels.parseSetup(buffer.copyOf(size))
            } ?: throw IOException("No se pudo abrir el archivo elegido")
        }
        applySetup(setup)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = error.message ?: "No se pudo importar"
    } finally {
        working.value = false
    }
}
