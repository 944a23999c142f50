/*
 * Lets a Media3 player read an RtcRecording sequentially. open fixes the start position and the
 * byte budget. read serves bytes from a block held in memory and refills it from the recording
 * when the block is used up. close drops the block and ends the transfer once per open.
 */
package pe.evmedex.imou

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec

import java.io.IOException

class RtcDataSource(
    private val recording: RtcRecording
) : BaseDataSource(true) {
    private var uri: Uri? = null
    private var position = 0L
    private var remaining = 0L
    private var block = ByteArray(0)
    private var blockOffset = 0
    private var first = true

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        // A position equal to size is allowed and opens with zero bytes remaining.
        if (dataSpec.position > recording.asset.size) throw IOException("La posición está fuera de la grabación.")
        position = dataSpec.position
        val available = recording.asset.size - position
        // For example, size 1000, position 400 and requested length 1000 give 600 remaining.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) minOf(dataSpec.length, available) else available
        uri = dataSpec.uri
        first = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        if (blockOffset == block.size) {
            // The first fill after open is 192 KiB, the size that prime caches, and later fills
            // are 1 MiB. remaining caps both, so a block never runs past the requested range.
            val wanted = minOf(remaining, if (first) 192L * 1024L else 1024L * 1024L).toInt()
            block = recording.read(position, wanted)
            blockOffset = 0
            first = false
        }
        val count = minOf(length, block.size - blockOffset)
        block.copyInto(buffer, offset, blockOffset, blockOffset + count)
        blockOffset += count
        position += count
        remaining -= count.toLong()
        bytesTransferred(count)
        return count
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        block = ByteArray(0)
        blockOffset = 0
        // A non-null uri marks an open transfer, so a second close does not call transferEnded
        // again.
        if (uri != null) {
            uri = null
            transferEnded()
        }
    }
}
