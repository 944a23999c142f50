/*
 * Passes a player I/O error, with its clip and position, to showRecordingFailure.
 */
package pe.evmedex.imou

import java.io.IOException

internal suspend fun CasaModel.recordPlayerError(
    playback: Playback,
    position: Long,
    error: IOException,
) {
    showRecordingFailure(playback.clip, position, error)
}
