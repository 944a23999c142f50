/*
 * Stand-in for the recorder's media files (the stub server's clips and update APK), generated
 * deterministically at start instead of being committed. A clip is a real MP4 with one H.264
 * (Baseline) track: a grey IDR picture every two seconds, P pictures of skipped macroblocks between
 * them, at 10 frames per second; a "free" box names the clip, so every file has its own SHA-256.
 */
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Media {
    private const val FPS = 10
    private const val GOP = 20

    fun mp4(tag: String, width: Int, height: Int, durationMs: Long): ByteArray {
        val mbW = (width + 15) / 16
        val mbH = (height + 15) / 16
        val sps = nal(0x67, Bits().apply {
            u(8, 66); u(8, 0xC0); u(8, 31); ue(0); ue(4); ue(2); ue(1); u(1, 0)
            ue(mbW - 1); ue(mbH - 1); u(1, 1); u(1, 1)
            val right = (mbW * 16 - width) / 2
            val bottom = (mbH * 16 - height) / 2
            if (right > 0 || bottom > 0) { u(1, 1); ue(0); ue(right); ue(0); ue(bottom) } else u(1, 0)
            u(1, 0)
        }.trailing())
        val pps = nal(0x68, Bits().apply { ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0); se(0); se(0); se(0); u(1, 0); u(1, 0); u(1, 0) }.trailing())
        val count = ((durationMs * FPS + 999) / 1000).toInt().coerceAtLeast(1)
        val samples = List(count) { index ->
            val frame = index % GOP
            val slice = if (frame == 0) nal(0x65, Bits().apply {
                ue(0); ue(7); ue(0); u(8, 0); ue(index / GOP % 65536); u(1, 0); u(1, 0); se(0)
                // I_16x16, DC prediction, no coded residual: mb_type 3, chroma DC, qp delta 0, no DC coefficients.
                repeat(mbW * mbH) { ue(3); ue(0); se(0); u(1, 1) }
            }.trailing())
            else nal(0x41, Bits().apply { ue(0); ue(5); ue(0); u(8, frame); u(1, 0); u(1, 0); u(1, 0); se(0); ue(mbW * mbH) }.trailing())
            data { writeInt(slice.size); write(slice) }
        }
        val delta = 90_000 / FPS
        val ftyp = box("ftyp", data { writeBytes("isom"); writeInt(0x200); writeBytes("isomiso2avc1mp41") })
        val free = box("free", "Casa $tag".toByteArray())
        fun moov(offset: Int): ByteArray {
            val matrix = data { listOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach(::writeInt) }
            val avc1 = box("avc1", data {
                write(ByteArray(6)); writeShort(1); write(ByteArray(16)); writeShort(width); writeShort(height)
                writeInt(0x480000); writeInt(0x480000); writeInt(0); writeShort(1); write(ByteArray(32)); writeShort(24); writeShort(-1)
            }, box("avcC", data {
                write(byteArrayOf(1, 66, 0xC0.toByte(), 31, 0xFF.toByte(), 0xE1.toByte())); writeShort(sps.size); write(sps)
                writeByte(1); writeShort(pps.size); write(pps)
            }))
            val stbl = box("stbl",
                full("stsd", 0, data { writeInt(1) }, avc1),
                full("stts", 0, data { writeInt(1); writeInt(count); writeInt(delta) }),
                full("stss", 0, data { writeInt((count + GOP - 1) / GOP); for (i in 0 until count step GOP) writeInt(i + 1) }),
                full("stsc", 0, data { writeInt(1); writeInt(1); writeInt(count); writeInt(1) }),
                full("stsz", 0, data { writeInt(0); writeInt(count); samples.forEach { writeInt(it.size) } }),
                full("stco", 0, data { writeInt(1); writeInt(offset) }))
            val minf = box("minf", full("vmhd", 1, ByteArray(8)),
                box("dinf", full("dref", 0, data { writeInt(1) }, full("url ", 1))), stbl)
            val mdia = box("mdia",
                full("mdhd", 0, data { writeLong(0); writeInt(90_000); writeInt(count * delta); writeShort(0x55C4); writeShort(0) }),
                full("hdlr", 0, data { writeInt(0); writeBytes("vide"); write(ByteArray(12)); writeBytes("VideoHandler\u0000") }), minf)
            val tkhd = full("tkhd", 3, data {
                writeLong(0); writeInt(1); writeInt(0); writeInt(count * 1000 / FPS); writeLong(0); writeLong(0)
                write(matrix); writeInt(width shl 16); writeInt(height shl 16)
            })
            val mvhd = full("mvhd", 0, data {
                writeLong(0); writeInt(1000); writeInt(count * 1000 / FPS); writeInt(0x10000); writeShort(0x100); write(ByteArray(10))
                write(matrix); write(ByteArray(24)); writeInt(2)
            })
            return box("moov", mvhd, box("trak", tkhd, mdia))
        }
        val head = ftyp.size + free.size + moov(0).size + 8
        return ftyp + free + moov(head) + box("mdat", *samples.toTypedArray())
    }

    /** The update package: a zip with fixed entry times, so its bytes and hash are the same at every start. */
    fun apk(versionName: String, versionCode: Int, notes: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            listOf(
                "AndroidManifest.xml" to "<manifest package=\"pe.evmedex.imou\" android:versionCode=\"$versionCode\" android:versionName=\"$versionName\"/>",
                "assets/notes.txt" to notes,
            ).forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name).apply { time = 1_767_225_600_000L })
                // The manifest is stored as plain text and the zip carries no signature, unlike a
                // real APK, whose manifest is binary XML and which Android will not install
                // unsigned.
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }.toByteArray()

    private fun data(block: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).block() }.toByteArray()

    private fun box(type: String, vararg parts: ByteArray) = data {
        writeInt(8 + parts.sumOf { it.size }); writeBytes(type); parts.forEach(::write)
    }

    private fun full(type: String, flags: Int, vararg parts: ByteArray) = box(type, data { writeInt(flags) }, *parts)

    /** A NAL unit with emulation prevention bytes inserted. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        write(header)
        var zeros = 0
        for (byte in rbsp) {
            val value = byte.toInt() and 0xFF
            if (zeros >= 2 && value <= 3) { write(3); zeros = 0 }
            write(value)
            zeros = if (value == 0) zeros + 1 else 0
        }
    }.toByteArray()

    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0
        fun u(bits: Int, value: Int) {
            for (i in bits - 1 downTo 0) {
                current = current shl 1 or (value ushr i and 1)
                if (++count == 8) { out.write(current); current = 0; count = 0 }
            }
        }
        fun ue(value: Int) {
            val bits = 32 - Integer.numberOfLeadingZeros(value + 1)
            u(bits - 1, 0); u(bits, value + 1)
        }
        fun se(value: Int) = ue(if (value <= 0) -2 * value else 2 * value - 1)
        fun trailing(): ByteArray { u(1, 1); while (count != 0) u(1, 0); return out.toByteArray() }
    }
}
