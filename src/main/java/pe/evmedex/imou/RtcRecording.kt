/*
 * Pairs an RtcWire with its asset metadata to serve bounds-checked range reads. After prime, reads
 * that fit in the first 192 KiB skip the wire.
 */
package pe.evmedex.imou

import java.io.Closeable

class RtcRecording(
    val asset: RtcAsset,
    private val wire: RtcWire
) : Closeable {
    @Volatile
    private var prefix: ByteArray? = null

    fun read(position: Long, length: Int): ByteArray {
        require(position in 0 until asset.size && length in 1..RTC_RANGE)
        val count = minOf(length.toLong(), asset.size - position).toInt()
        // For example, after prime read(1000, 4096) comes from the prefix, but read(196000, 4096)
        // ends past 196608 and goes to the wire.
        return prefix?.takeIf { position + count <= it.size }?.copyOfRange(
            position.toInt(), position.toInt() + count
        ) ?: wire.read(position, count)
    }

    fun prime() {
        prefix = read(0, HEAD_BYTES)
    }

    override fun close() = wire.close()
}
