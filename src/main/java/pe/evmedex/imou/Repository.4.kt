/*
 * Keeps a Room catalogue of clips in step with the files in an app-private cache folder. recover
 * reloads a stored cloud catalogue into memory, then reconciles each row with the disk: rows whose
 * file has vanished go back to pending, and rows whose verified file is already present become
 * complete. recover and saveThumbnail share one mutex, so their storage changes never interleave,
 * while stats reads rows and folder sizes without taking it. The playing and active sets keep
 * clips out of the reclaimable total, and reserved byte counts are added to used space before a
 * thumbnail is written.
 */
package pe.evmedex.imou

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(ctx: Context) {
    private val db = CasaDb.get(ctx)
    private val dao = db.casaDao()
    private val preferences = Preferences(ctx)
    /**
     * Volatile so that a list replaced under the lock is seen by readers on other threads.
     */
    @Volatile private var proxyClips: List<DriveRecording> = emptyList()
    private val storageLock = Mutex()
    private val playing: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val active: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val reservations: MutableMap<String, Long> = ConcurrentHashMap()
    private val folder = File(ctx.filesDir, "cache").apply { mkdirs() }

    // Clip ids are 32 lowercase hex characters; anything else could escape the cache folder.
    private fun file(id: String, suffix: String): File {
        // An id that fails this check throws IllegalArgumentException to the caller, including out
        // of recover.
        require(Regex("[a-f0-9]{32}").matches(id))
        return File(folder, id + suffix)
    }

    suspend fun mergeDrive(items: List<DriveRecording>) {
        // The merge runs inside one Room transaction, so its writes commit or roll back together.
        db.withTransaction { pe.evmedex.imou.repository.mergeDriveBlock(items, this@Repository) }
    }

    suspend fun recover() = storageLock.withLock {
        // A missing or unparsable catalogue is ignored and proxyClips stays empty, so a later
        // recover tries again.
        if (proxyClips.isEmpty()) try {
            dao.meta("cloud_catalog")?.let { proxyClips = DriveModels.parse(it.toByteArray()).clips }
        } catch (_: Exception) {
        }
        dao.all().forEach { row ->
            if (row.localPath.isNotBlank() && !File(row.localPath).isFile) {
                // The row's progress and size are cleared, so the clip counts as not yet
                // downloaded.
                dao.put(
                    row.copy(
                        state = "pending",
                        downloaded = 0,
                        error = "La copia local ya no está disponible",
                        localPath = "",
                        localSize = 0,
                    ),
                )
            } else if (row.localPath.isBlank() && row.expected > 0 && row.downloadHash.isNotBlank()) {
                // The mp4 file is checked first; its extension later decides the quality, with mp4
                // meaning light and anything else original.
                val existing =
                    listOf(file(row.id, ".mp4"), file(row.id, ".mkv"))
                        .firstOrNull(File::isFile)
                // Only a file whose size and hash both match is adopted; otherwise the row is left
                // unchanged.
                if (existing != null && CachePolicy.verify(existing, row.expected, row.downloadHash)) dao.put(
                    row.copy(
                        state = "complete",
                        downloaded = row.expected,
                        localPath = existing.absolutePath,
                        localSize = row.expected,
                        quality = if (existing.extension == "mp4") "light" else "original",
                        error = "",
                    ),
                )
            }
        }
    }

    suspend fun saveThumbnail(id: String, bytes: ByteArray) = storageLock.withLock {
        // Thumbnails over 300,000 bytes are dropped without any error.
        if (bytes.size > 300_000) return@withLock
        val settings = preferences.get()
        // Delete thumbnails in order until the new one fits within 20 MiB.
        folder.listFiles()?.filter { it.extension == "jpg" }?.sortedBy(File::lastModified)?.let { old ->
            var current = old.sumOf(File::length)
            // Oldest files go first; with 20 MiB already held and a 100 KB thumbnail, deletion
            // continues until the total plus 100 KB fits. A failed delete leaves the running total
            // unchanged.
            for (f in old) {
                if (current + bytes.size <= 20L * 1024 * 1024) break
                val size = f.length()
                if (f.delete()) current -= size
            }
        }
        if (CachePolicy.canFit(used() + reservations.values.sum(), bytes.size.toLong(), settings.limit, folder.usableSpace)) file(id, ".jpg").writeBytes(bytes)
    }

    suspend fun stats(): Map<String, Long> {
        val clips = dao.all()
        val free = folder.usableSpace
        val offline = clips.count { it.localPath.isNotBlank() }.toLong()
        val protected = clips.count { it.isProtected }.toLong()
        // Clips that are protected, playing or active are left out of the reclaimable total.
        val reclaimable = clips.filter { !it.isProtected && it.id !in playing && it.id !in active }.sumOf { it.localBytes }
        val unknown = clips.count {
            it.expected == 0L && it.localPath.isBlank() && it.available &&
                it.state in listOf("pending", "preparing", "failed")
        }.toLong()
        // Remaining bytes are clamped at zero, so a row with downloaded greater than expected adds
        // nothing.
        val next = clips.filter { it.state == "pending" || it.state == "downloading" }.sumOf { (it.expected - it.downloaded).coerceAtLeast(0) }
        return mapOf("used" to used(), "free" to free, "offline" to offline, "isProtected" to protected, "reclaimable" to reclaimable, "next_unknown" to unknown, "next" to next)
    }

    /**
     * Counts every regular file, videos and thumbnails alike, and returns 0 when the folder cannot
     * be listed.
     */
    private fun used(): Long = folder.listFiles()?.filter(File::isFile)?.sumOf(File::length) ?: 0
}
