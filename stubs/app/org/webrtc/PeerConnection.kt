/*
 * Stand-in for Android's WebRTC library (org.webrtc.PeerConnection): a peer with one data channel
 * carried over loopback TCP. The offer holds an application section and this peer's ICE
 * credentials; its single host candidate is TCP active. The answer must name its endpoint as a
 * passive TCP candidate (host or relay) on a loopback address plus its ice-ufrag: the peer connects
 * there, sends "<remote ufrag>:<local ufrag>" as the first frame and waits for the frame "ok";
 * then the channel is OPEN. Callbacks run on a signaling thread, as in the real library.
 */
package org.webrtc

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }
    enum class IceGatheringState { GATHERING, COMPLETE }
    enum class IceConnectionState { CHECKING, CONNECTED, FAILED, CLOSED }

    /** STUN servers and the TCP policy do not apply to a loopback path. */
    class IceServer private constructor() {
        class Builder internal constructor() {
            fun createIceServer() = IceServer()
        }

        companion object {
            /**
             * The url is ignored here, whereas the library's builder keeps it as the server's
             * address.
             */
            @JvmStatic fun builder(url: String) = Builder()
        }
    }

    /**
     * iceServers is dropped, while the library's RTCConfiguration keeps the list.
     */
    class RTCConfiguration(iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
    }

    private val signaling = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
    private val ufrag = token(4)
    private val pwd = token(12)
    private var channel: DataChannel? = null
    @Volatile private var local: SessionDescription? = null
    @Volatile private var disposed = false

    val localDescription: SessionDescription? get() = local

    /**
     * A second channel gives null here, but the library lets one peer connection create several
     * data channels.
     */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel? =
        if (channel != null || disposed) null else DataChannel(label).also { channel = it }

    /**
     * The constraints are ignored, and the offer holds only an application section when a channel
     * exists.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        val sdp = buildString {
            append("v=0\r\no=- ${SecureRandom().nextLong() ushr 1} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            if (channel != null) append(
                "a=group:BUNDLE 0\r\nm=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n" +
                    "a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=setup:active\r\na=mid:0\r\na=sctp-port:5000\r\n"
            )
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        local = sdp
        observer.onSetSuccess()
        this.observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER)
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        this.observer.onIceCandidate(IceCandidate("candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active"))
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        val lines = sdp.description.lines()
        val remoteUfrag = lines.firstOrNull { it.startsWith("a=ice-ufrag:") }?.substringAfter(':')
        val endpoint = lines.filter { it.startsWith("a=candidate:") }.map { it.split(' ') }.firstOrNull {
            it.size >= 8 && it[2].equals("tcp", true) && it[5].toIntOrNull() != null && it[7] in listOf("host", "relay") &&
                it.getOrNull(it.indexOf("tcptype") + 1) == "passive" &&
                runCatching { InetAddress.getByName(it[4]).isLoopbackAddress }.getOrDefault(false)
        }
        val target = channel
        if (sdp.type != SessionDescription.Type.ANSWER || remoteUfrag == null || endpoint == null || target == null) {
            observer.onSetFailure("The answer names no loopback TCP endpoint for the data channel")
            return@execute
        }
        observer.onSetSuccess()
        this.observer.onSignalingChange(SignalingState.STABLE)
        Thread({ connect(target, InetSocketAddress(endpoint[4], endpoint[5].toInt()), "$remoteUfrag:$ufrag") }, "webrtc-network")
            .apply { isDaemon = true }.start()
    }

    private fun connect(target: DataChannel, address: InetSocketAddress, username: String) {
        report(IceConnectionState.CHECKING)
        val socket = Socket()
        try {
            socket.connect(address, 5_000)
            socket.soTimeout = 5_000
            val input = DataInputStream(socket.getInputStream().buffered())
            writeFrame(DataOutputStream(socket.getOutputStream()), false, username.toByteArray())
            val reply = readFrame(input)
            if (reply == null || String(reply.second) != "ok") throw IOException("The remote peer refused the connection")
            socket.soTimeout = 0
            report(IceConnectionState.CONNECTED)
            target.attach(socket, input)
        } catch (error: IOException) {
            socket.close()
            report(IceConnectionState.FAILED)
            target.failed()
        }
    }

    private fun report(state: IceConnectionState) {
        try {
            if (!disposed) signaling.execute { observer.onIceConnectionChange(state) }
        } catch (_: RejectedExecutionException) {
        }
    }

    fun dispose() {
        disposed = true
        channel?.close()
        signaling.shutdown()
    }

    private companion object {
        fun token(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}
