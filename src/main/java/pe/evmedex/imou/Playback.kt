/*
 * Pairs a clip with its URI, source and quality; other fields default to non-live playback from
 * zero.
 */
package pe.evmedex.imou

data class Playback(
    val clip: Clip,
    val uri: String,
    val source: String,
    val quality: String,
    val live: Boolean = false,
    val automatic: Boolean = false,
    val startMs: Long = 0L,
    val rtc: RtcRecording? = null,
)
