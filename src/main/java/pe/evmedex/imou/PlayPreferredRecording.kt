/*
 * Gets a silent token before passing the preferred recording to onPlay; if either throws, the
 * error message is shown instead, except for a cancellation, which is passed on.
 */
package pe.evmedex.imou

import androidx.compose.runtime.MutableState

internal suspend fun playPreferredRecording(
    client: DriveClient,
    onPlay: (DriveRecording) -> Unit,
    preferred: DriveRecording,
    messageState: MutableState<String>,
) {
    try {
        client.silentToken()
        onPlay(preferred)
    } catch (cancelled: kotlin.coroutines.cancellation.CancellationException) {
        // Cancellation is passed on rather than shown as an error message.
        throw cancelled
    } catch (e: Exception) {
        messageState.value = e.message ?: "Vuelve a conectar Google"
    }
}
