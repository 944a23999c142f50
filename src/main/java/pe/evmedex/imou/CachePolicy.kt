/*
 * Pure cache rules with no side effects. plan picks clips to evict before a download, and
 * canDelete allows reclaiming only after a notice time. The remaining methods check resume
 * responses, downloaded file integrity, where to play from and free space.
 */
package pe.evmedex.imou

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object CachePolicy {
    const val RESERVE = 500L * 1024 * 1024

    fun plan(items: List<CacheItem>, limit: Long, incoming: Long): CleanupPlan {
        val used = items.sumOf { it.bytes }
        // Planning frees space down to 80% of the limit but only starts at 85%. E.g. limit 1000,
        // used 900, incoming 50 gives a sum of 950, which reaches 850, so the target is 150.
        val target = (used + incoming - (limit * 0.80).toLong()).coerceAtLeast(0)
        if (used + incoming < (limit * 0.85).toLong())
            return CleanupPlan(emptyList(), 0, target)
        var released = 0L
        // Least recently accessed first, then oldest recording, until the target is freed
        val delete = items.filter { !it.isProtected && !it.playing && !it.active && it.bytes > 0 }
            .sortedWith(compareBy<CacheItem> { it.access }.thenBy { it.recorded })
            .takeWhile {
                // The item that crosses the target is still taken, so released can exceed the
                // target; if too few items are eligible, released stays below it.
                if (released >= target) false else { released += it.bytes; true }
            }
            .map { it.id }
        return CleanupPlan(delete, released, target)
    }

    fun canDelete(item: CacheItem, now: Long) =
        !item.isProtected && !item.playing && !item.active && item.noticeAt > 0 && now >= item.noticeAt

    fun resumeOffset(code: Int, requested: Long, contentRange: String?): Long =
        when {
            code == 200 -> 0L
            // A 206 is accepted only when Content-Range starts exactly at the requested byte; any
            // other response throws.
            code == 206 && contentRange?.startsWith("bytes $requested-") == true -> requested
            else -> error("Respuesta de reanudación no válida")
        }

    fun verify(file: File, expected: Long, hash: String): Boolean {
        // A size mismatch, or a hash that is not 64 lowercase hex characters, fails before the
        // file is read.
        if (file.length() != expected || !hash.matches(Regex("[a-f0-9]{64}"))) return false
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) } == hash
    }

    fun localFirst(local: String, exists: Boolean, remote: String) =
        if (local.isNotBlank() && exists) local else remote

    fun canFit(used: Long, incoming: Long, limit: Long, free: Long) =
        incoming >= 0 && used <= limit - incoming && free - incoming >= RESERVE
}
