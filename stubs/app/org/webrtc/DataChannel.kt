/*
 * Stand-in for Android's WebRTC library (org.webrtc.DataChannel): the channel runs over the
 * loopback TCP socket its PeerConnection opened. Each message is one frame: a flags byte (1 =
 * binary), a 4-byte big-endian length and the payload. A reader thread delivers the frames to the
 * observer; state changes are reported to it as they happen.
 */
package org.webrtc

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer

class DataChannel internal constructor(private val label: String) {
    class Init {
        @JvmField var ordered = true
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var observer: Observer? = null
    @Volatile private var state = State.CONNECTING
    private var socket: Socket? = null
    private var output: DataOutputStream? = null

    fun state() = state
    fun registerObserver(observer: Observer) { this.observer = observer }
    fun unregisterObserver() { observer = null }

    fun send(buffer: Buffer): Boolean = synchronized(this) {
        val out = output
        if (state != State.OPEN || out == null) return false
        val data = buffer.data.duplicate()
        val bytes = ByteArray(data.remaining()).also { data.get(it) }
        try {
            writeFrame(out, buffer.binary, bytes)
            true
        } catch (error: IOException) {
            false
        }
    }

    fun close() {
        val open = synchronized(this) {
            if (state == State.CLOSING || state == State.CLOSED) return
            state = State.CLOSING
            socket
        }
        observer?.onStateChange()
        try { open?.close() } catch (_: IOException) {}
        state = State.CLOSED
        observer?.onStateChange()
    }

    fun dispose() = close()

    /** Takes over a connected socket whose handshake is done, opens the channel and starts reading. */
    internal fun attach(connected: Socket, input: DataInputStream) {
        synchronized(this) {
            if (state != State.CONNECTING) { connected.close(); return }
            socket = connected
            output = DataOutputStream(connected.getOutputStream().buffered())
            state = State.OPEN
        }
        observer?.onStateChange()
        Thread({
            try {
                while (true) {
                    val (binary, payload) = readFrame(input) ?: break
                    observer?.onMessage(Buffer(ByteBuffer.wrap(payload), binary))
                }
            } catch (_: IOException) {
            }
            close()
        }, "webrtc-channel-$label").apply { isDaemon = true }.start()
    }

    /** The path to the remote side could not be set up. */
    internal fun failed() = close()
}

internal fun writeFrame(out: DataOutputStream, binary: Boolean, payload: ByteArray) = synchronized(out) {
    out.writeByte(if (binary) 1 else 0)
    out.writeInt(payload.size)
    out.write(payload)
    out.flush()
}

/** Returns null at the end of the stream. */
internal fun readFrame(input: DataInputStream): Pair<Boolean, ByteArray>? {
    val flags = input.read()
    if (flags < 0) return null
    val size = input.readInt()
    if (size !in 0..(16 shl 20)) throw IOException("Invalid data channel frame")
    return (flags and 1 == 1) to ByteArray(size).also { input.readFully(it) }
}
