/*
 * Opens a recorded clip over a WebRTC data channel, using a JSON control call to exchange
 * descriptions and fetch related metadata. open tries a direct connection first and may retry
 * through a relay. negotiate builds the peer and channel, waits for the local offer and ICE
 * gathering, posts the offer, applies the answer and waits for the channel to open. The relay
 * setting is cached for two minutes in two volatile fields that all calls share.
 */
package pe.evmedex.imou

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.io.IOException
import java.io.InterruptedIOException
import java.time.LocalDate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

internal class RtcRecordingClient(
    private val context: Context,
    private val control: (String, JSONObject?) -> JSONObject,
) {
    /**
     * Adapts a CasaApi so every control call becomes api.request(path, body).
     */
    constructor(context: Context, api: CasaApi) : this(context, { path, body -> api.request(path, body) })

    @Volatile private var relay = false
    /**
     * Starts two minutes in the past so the first relayAllowed call always fetches:
     * elapsedRealtime is at least 0, so now minus -120000 is at least 120000.
     */
    @Volatile private var settingsAt = -120_000L

    suspend fun open(id: String, quality: String, directOnly: Boolean = false): RtcRecording {
        require(CLIP_ID.matches(id) && quality in listOf("original", "h264", "compatible", "download", "light"))
        // Kept outside the block so a recording negotiated just before a cancellation or a later
        // throw is still closed in the outer catch.
        var recording: RtcRecording? = null
        return try {
            runInterruptible(Dispatchers.IO) {
                fun finish(mode: String): RtcRecording {
                    val negotiated = negotiate(id, quality, mode)
                    recording = negotiated
                    return negotiated
                }

                try {
                    finish("direct")
                } catch (direct: IOException) {
                    // Falls back to the relay only when the direct failure is not final and the relay is enabled.
                    if (direct is InterruptedIOException || directOnly || direct is ApiError && direct.status in listOf(401, 403, 404, 425, 429) || !relayAllowed()) throw direct
                    try {
                        finish("relay")
                    } catch (relay: InterruptedIOException) {
                        throw relay
                    } catch (ignored: IOException) {
                        // A relay failure other than cancellation rethrows the direct error, so
                        // the caller sees the first cause.
                        throw direct
                    }
                }
            }
        } catch (error: Throwable) {
            recording?.close()
            throw error
        }
    }

    suspend fun youtube(id: String, positionMs: Long): Uri? = runInterruptible(Dispatchers.IO) {
        if (!CLIP_ID.matches(id)) return@runInterruptible null
        val body = control("/rtc/$id/youtube", null).optJSONObject("youtube") ?: return@runInterruptible null
        val youtube = body.optString("id")
        val start = body.optLong("position_ms", -1)
        // The playback position is clamped to the same 0 to 43,200,000 ms range, so for start
        // 90,000 and positionMs 5,500 the link gets t=95, in whole seconds.
        if (!VIDEO_ID.matches(youtube) || start !in 0..43_200_000L) return@runInterruptible null
        Uri.parse("https://www.youtube.com/watch").buildUpon()
            .appendQueryParameter("v", youtube)
            .appendQueryParameter("t", ((start + positionMs.coerceIn(0, 43_200_000L)) / 1_000).toString())
            .build()
    }

    suspend fun archive(day: java.time.LocalDate): List<Clip> = runInterruptible(Dispatchers.IO) {
        val clips = mutableListOf<Clip>()
        var offset = 0
        do {
            val body = control("/rtc/archive?day=$day&offset=$offset", null)
            val items = body.getJSONArray("items")
            for (index in 0 until items.length()) items.getJSONObject(index).run {
                clips += Clip(
                    getString("id"), getString("lens"), getString("recorded_at"),
                    getLong("duration_ms"), getLong("bytes"), state = "archive"
                )
            }
            // Pages continue only while the next offset moves forward and stays within bounds.
            val next = body.optInt("next", -1)
            // Checking the interrupt flag lets runInterruptible cancellation end the loop between
            // pages; next 50 after offset 0 fetches again, while next 0 or 20,001 stops with the
            // pages gathered so far.
            val more = next > offset && next <= 20_000 && !Thread.currentThread().isInterrupted
            if (more) offset = next
        } while (more)
        clips
    }

    private fun relayAllowed(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - settingsAt >= 120_000) {
            relay = try {
                // Any IO failure reading the setting counts as relay disabled and is cached for
                // the same two minutes.
                control("/rtc/config", null).optBoolean("relay")
            } catch (error: IOException) {
                false
            }
            settingsAt = now
        }
        return relay
    }

    private fun negotiate(id: String, quality: String, mode: String): RtcRecording {
        val ice = PeerGathering()
        val configuration = PeerConnection.RTCConfiguration(
            listOf(PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer())
        ).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
        }
        val peer = RtcFactory.get(context).createPeerConnection(configuration, ice)
            ?: throw IOException("No se pudo iniciar la conexión con Windows.")
        var wire: RtcWire? = null
        return try {
            try {
                // The channel is created before the offer so the offer carries a data section, and
                // ordered delivery keeps each block's slices in the sequence RtcWire appends them.
                val channel = peer.createDataChannel("casa-file-v1", DataChannel.Init().apply { ordered = true })
                    ?: throw IOException("No se pudo abrir el canal de vídeo.")
                wire = RtcWire(peer, channel)
                val offer = CompletableFuture<SessionDescription>()
                peer.createOffer(DescriptionObserver(created = offer), MediaConstraints())
                // Waits up to 5 s for the offer, then up to 5 s more for it to be applied locally.
                peer.setDescription { peer.setLocalDescription(it, result(offer, 5)) }
                // The await result is ignored, so after at most 3.5 s negotiation goes on with the
                // current local description.
                ice.gathered.await(3_500, TimeUnit.MILLISECONDS)
                val localDescription = peer.localDescription?.description
                    ?: throw IOException("No se encontró una ruta con Windows.")
                val answer = control("/rtc/$id/offer", JSONObject()
                    .put("sdp", ice.withCandidates(localDescription))
                    .put("quality", quality).put("mode", mode))
                val asset = RtcAsset.parse(answer, id, mode)
                peer.setDescription {
                    peer.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")))
                }
                wire.connected()
                RtcRecording(asset, wire)
            } catch (error: InterruptedException) {
                // Restores the interrupt flag and maps it to InterruptedIOException, which open
                // treats as final and never retries over the relay.
                Thread.currentThread().interrupt()
                throw InterruptedIOException("Conexión de vídeo cancelada.")
            }
        } catch (error: Throwable) {
            // wire.close disposes the peer itself and returns Unit, so peer.dispose runs only when
            // no wire exists yet.
            wire?.close() ?: peer.dispose()
            throw error
        }
    }

    /**
     * Turns a callback-based set call into a blocking one: the action gets an observer tied to a
     * future, and the caller waits up to 5 s through result.
     */
    private fun PeerConnection.setDescription(action: (SdpObserver) -> Unit) {
        val applied = CompletableFuture<Unit>()
        action(DescriptionObserver(applied = applied))
        result(applied, 5)
    }

}
