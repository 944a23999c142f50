/*
 * Gets a silent token before passing the preferred recording to onPlay; if either throws, the
 * error message is shown instead.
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
    } catch (e: Exception) {
        messageState.value = e.message ?: "Vuelve a conectar Google"
    }
}
