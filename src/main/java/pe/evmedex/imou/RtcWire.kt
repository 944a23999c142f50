/*
 * Turns a WebRTC data channel into a blocking block reader with one request in flight. read sends
 * a JSON request and waits while the channel observer, on its own thread, fills the pending buffer
 * through receive; both sides share pending, broken and serial under stateLock. Any transport or
 * protocol failure is latched in broken through fail, after which every read throws. close tears
 * down the channel and the peer exactly once.
 */
package pe.evmedex.imou

import java.io.Closeable
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.webrtc.DataChannel
import org.webrtc.PeerConnection

class RtcWire(private val peer: PeerConnection, private val channel: DataChannel) : Closeable {
    private class Read(val id: Int, val bytes: ByteArray) {
        var count = 0
        val completion = CompletableFuture<ByteArray>()
    }

    private val opened = CompletableFuture<Unit>()
    private val closed = AtomicBoolean()
    /**
     * Serializes read and close so at most one request is outstanding and disposal never races a
     * send.
     */
    private val requests = ReentrantLock()
    private val stateLock = Any()
    private var broken: IOException? = null
    private var pending: Read? = null
    private var serial = 0

    init {
        channel.registerObserver(object : DataChannel.Observer {
            override fun onStateChange() {
                when (channel.state()) {
                    DataChannel.State.OPEN -> opened.complete(Unit)
                    DataChannel.State.CLOSING, DataChannel.State.CLOSED ->
                        fail(IOException("Conexión de vídeo cerrada."))
                    else -> Unit
                }
            }

            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onMessage(buffer: DataChannel.Buffer) = receive(buffer)
        })
    }

    /**
     * Waits up to 7 s for OPEN; a close or failure before then fails it through fail.
     */
    fun connected() = result(opened, 7)

    // Each binary message carries the request id followed by the next slice of the requested block.
    private fun receive(buffer: DataChannel.Buffer) {
        synchronized(stateLock) {
            if (closed.get() || broken != null) return
            val target = pending
            val data = buffer.data
            if (target == null || !buffer.binary || data.remaining() <= 4 ||
                data.int != target.id || data.remaining() > target.bytes.size - target.count) {
                fail(IOException("Windows envió un bloque inválido."))
                return
            }
            val size = data.remaining()
            data.get(target.bytes, target.count, size)
            target.count += size
            if (target.count == target.bytes.size) {
                pending = null
                target.completion.complete(target.bytes)
            }
        }
    }

    private fun fail(error: IOException) = synchronized(stateLock) {
        broken = error
        opened.completeExceptionally(error)
        pending?.completion?.completeExceptionally(error)
        pending = null
    }

    fun read(offset: Long, length: Int): ByteArray = requests.withLock {
        // A request left pending by an interrupted earlier read is awaited first, so its late
        // slices are not taken for the new request.
        synchronized(stateLock) { pending }?.let {
            try { result(it.completion, 20) } catch (error: InterruptedIOException) { throw error; } catch (error: IOException) { fail(error); throw error }
        }
        val target = synchronized(stateLock) {
            broken?.let { throw it }
            if (closed.get()) throw IOException("Conexión de vídeo cerrada.")
            // Wraps from Int.MAX_VALUE to 1, so ids are never 0 or negative.
            serial = if (serial == Int.MAX_VALUE) 1 else serial + 1
            Read(serial, ByteArray(length)).also { pending = it }
        }
        val request = """{"id":${target.id},"offset":$offset,"length":$length}"""
            .toByteArray(Charsets.UTF_8)
        try {
            if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(request), false)))
                throw IOException("No se pudo pedir el siguiente bloque a Windows.")
            result(target.completion, 20)
        } catch (error: InterruptedIOException) {
            throw error
        } catch (error: IOException) {
            fail(error); throw error
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Failing first completes any waiting read, so a read blocked while holding requests
        // returns and the lock below can be taken.
        fail(IOException("Conexión de vídeo cerrada."))
        requests.withLock {
            if (channel.state() == DataChannel.State.OPEN) channel.send(
                DataChannel.Buffer(ByteBuffer.wrap("close".toByteArray(Charsets.UTF_8)), false)
            )
            channel.unregisterObserver(); channel.close(); channel.dispose(); peer.dispose()
        }
    }
}
