/*
 * Gets a silent token before passing the original recording to onPlay; if either throws, the error
 * message is shown instead.
 */
package pe.evmedex.imou

import androidx.compose.runtime.MutableState

internal suspend fun playOriginalRecording(
    client: DriveClient,
    onPlay: (DriveRecording) -> Unit,
    original: DriveRecording,
    messageState: MutableState<String>,
) {
    try {
        client.silentToken()
        onPlay(original)
    } catch (e: Exception) {
        messageState.value = e.message ?: "Vuelve a conectar Google"
    }
}
