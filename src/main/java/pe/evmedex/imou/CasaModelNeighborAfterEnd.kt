/*
 * After playback ends, yields once so queued coroutines can run, then steps to the neighbor at
 * offset 1.
 */
package pe.evmedex.imou

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.yield

internal suspend fun CasaModel.neighborAfterEnd(
    player: ExoPlayer,
    playback: Playback,
) {
    yield()
    // Re-checks after the yield, because another player or playback may have replaced this one, or
    // this player may have left STATE_ENDED.
    if (!foreground || this.player !== player || this.playback !== playback || player.playbackState != Player.STATE_ENDED) return
    if (playJob?.isActive != true) neighbor(1)
}
