/*
 * Reacts to player events for one playback. Repeated rebuffering on an automatic original-quality
 * stream restarts it at light quality. Ending a non-live clip clears its streaming mark and
 * advances to the neighbor. The first real playback starts one preload of the next clip, and play
 * or pause updates streaming for rtc playbacks. The rebuffer counter and preload flag are Ref
 * holders passed in by the caller, so their values are visible outside this listener.
 */
package pe.evmedex.imou

import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class CasaModelPlayerListener(
    private val player: ExoPlayer,
    private val playback: Playback,
    private val rebuffer: Ref.IntRef,
    private val model: CasaModel,
    private val preloadStarted: Ref.BooleanRef,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Stalls count only after 1000 ms of progress, and the increment runs only when all
        // earlier checks pass: the count goes 0, 1, 2, and the switch happens at 2.
        if (state == Player.STATE_BUFFERING && player.currentPosition > 1000 && playback.automatic && playback.quality == "original" && ++rebuffer.element >= 2) {
            // Live streams restart through playLive for the lens, while recorded clips resume at
            // the current position.
            if (playback.live) model.playLive(playback.clip.lens, "light", true)
            else model.play(playback.clip, "light", player.currentPosition)
            return
        }
        // Acts only while this listener's player and playback are still the model's current ones,
        // so a stale listener cannot advance.
        if (state == Player.STATE_ENDED && !playback.live && model.player === player && model.playback === playback) {
            model.r.streaming.remove(playback.clip.id)
            // neighborAfterEnd suspends, so it runs in viewModelScope instead of inside the
            // callback.
            model.viewModelScope.launch { model.neighborAfterEnd(player, playback) }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // The shared flag makes the preload fire once, on the first start of the current non-live
        // playback.
        if (!isPlaying || playback.live || preloadStarted.element || model.player !== player || model.playback !== playback) return
        preloadStarted.element = true
        model.preloadNext(playback, player)
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
    ) {
        // Streaming bookkeeping applies only to playbacks with an rtc value, and a pause also
        // calls immediate after the removal.
        if (playback.rtc == null) return
        if (playWhenReady) model.r.streaming.add(playback.clip.id)
        else {
            model.r.streaming.remove(playback.clip.id)
            model.r.immediate()
        }
    }
}
