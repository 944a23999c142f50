/*
 * Collects ICE candidates reported through WebRTC observer callbacks and marks when gathering
 * finishes, so they can be added to SDP text. Callbacks fill a concurrent queue and release a
 * one-shot latch on COMPLETE. withCandidates reads both. A caller that awaits gathered first gets
 * every candidate plus the closing end-of-candidates line.
 */
package pe.evmedex.imou

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

internal class PeerGathering : PeerConnection.Observer {
    /**
     * Count starts at 1 and drops to 0 only on COMPLETE; later countDown calls do nothing.
     */
    val gathered = CountDownLatch(1)
    /**
     * A concurrent queue lets callbacks append while withCandidates reads it on another thread.
     */
    private val candidates = ConcurrentLinkedQueue<String>()

    /**
     * Returns the SDP with the gathered candidates added when it carries none of its own,
     * closed by "a=end-of-candidates" once gathering is complete.
     */
    fun withCandidates(description: String): String {
        // Blank lines and any existing end marker are dropped, so the marker appears at most once
        // and always last.
        val lines = description.lineSequence().filter(String::isNotEmpty).filterNot { it == "a=end-of-candidates" }.toMutableList()
        if (lines.none { it.startsWith("a=candidate:") }) {
            // distinct drops candidates reported twice; stored values lack "a=", so it is added
            // here.
            lines += candidates.distinct().map { "a=$it" }
        }
        if (gathered.count == 0L) lines += "a=end-of-candidates"
        // SDP lines end with CRLF, including the last one.
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
        if (state == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown()
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        // Only "candidate:" strings are kept, so each becomes a valid attribute line.
        if (candidate.sdp.startsWith("candidate:")) candidates += candidate.sdp
    }

    /**
     * The remaining callbacks are not needed for gathering and do nothing.
     */
    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
    override fun onAddStream(stream: MediaStream) = Unit
    override fun onRemoveStream(stream: MediaStream) = Unit
    override fun onDataChannel(channel: DataChannel) = Unit
    override fun onRenegotiationNeeded() = Unit
}
