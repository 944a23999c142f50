/*
 * Fetches a drive setup on the IO dispatcher and passes it to applySetup. A shared working flag
 * stays raised while this runs, and any failure other than cancellation becomes a message.
 */
package pe.evmedex.imou

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDriveSetup(
    applySetup: (DriveSetup) -> Unit,
    working: MutableState<Boolean>,
    onServerSetup: () -> DriveSetup,
    messageState: MutableState<String>,
) {
    working.value = true
    try {
        val setup = withContext(Dispatchers.IO) { onServerSetup() }
        applySetup(setup)
    } catch (cancelled: kotlin.coroutines.cancellation.CancellationException) {
        // Cancellation is passed on rather than shown as an error message.
        throw cancelled
    } catch (e: Exception) {
        messageState.value = e.message ?: "No se pudo obtener la configuración. Conecta Casa con Google"
    } finally {
        // Runs on every exit, including cancellation, so the working flag is always cleared.
        working.value = false
    }
}
