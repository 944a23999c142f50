/*
 * Evicts expired temporary clips under a single lock, then recomputes the cleanup plan for
 * whatever remains. Candidates are checked twice: once from the initial listing and again after a
 * fresh read. The video and thumbnail files are deleted before the database is marked. Finally,
 * notice deadlines are cleared or set so they match the new plan, and a summary notification is
 * shown or cancelled.
 */
package pe.evmedex.imou

import android.app.NotificationManager
import android.content.Context
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// The cleanup routine of a repository that evicts expired temporary clips,
// schedules notices for the rest and shows a summary notification.
// The members it relies on are declared in other parts of the class:
//   suspend fun record(message: String)
//   private fun file(id: String, suffix: String): File
//   private fun cleanupItem(clip: Clip): CacheItem
//   private fun cleanupPlanFor(options: Options, clips: List<Clip>): CleanupPlan
//   private fun notifyCleanup(count: Int, bytes: Long, hours: Long)
class Repository(private val context: Context, private val dao: CasaDao) {
    /**
     * Every cleanup call holds this lock, so two runs never interleave evictions and notice
     * updates.
     */
    private val storageLock = Mutex()

    suspend fun cleanup(o: Options) = storageLock.withLock {
        // The same timestamp drives every canDelete check and the notice deadline.
        val now = System.currentTimeMillis()
        val clips = dao.all()
        val plan = cleanupPlanFor(o, clips)
        val candidates = plan.candidates.toSet()
        clips.forEach { candidate ->
            if (candidate.id !in candidates) return@forEach
            if (!CachePolicy.canDelete(cleanupItem(candidate), now)) return@forEach
            val id = candidate.id
            // Re-read the clip so a concurrent change can still veto the eviction
            val clip = dao.clip(id) ?: return@forEach
            if (!CachePolicy.canDelete(cleanupItem(clip), now)) return@forEach
            val video = file(id, ".mp4")
            val legacyVideo = file(id, ".mkv")
            // True only when neither file is left behind. For example, a missing .mp4 plus a
            // deleted .mkv gives true, but a failed delete keeps the clip and its thumbnail.
            val videoDeleted = (!video.exists() || video.delete()) && (!legacyVideo.exists() || legacyVideo.delete())
            if (videoDeleted) {
                file(id, ".jpg").delete()
                dao.evicted(id)
                record("Se liberó una copia temporal: ${id.take(8)}")
            }
        }
        // Re-read after the evictions so the final plan sees only the clips that survived.
        val remaining = dao.all()
        val finalPlan = cleanupPlanFor(o, remaining)
        // Clips that dropped out of the plan have their deadline reset to 0.
        remaining.forEach { clip ->
            if (clip.deleteAt > 0 && clip.id !in finalPlan.candidates) dao.notice(clip.id, 0L)
        }
        val warned = remaining.filter { it.id in finalPlan.candidates }
        // Existing deadlines are kept. For example, noticeHours 24 gives now plus 86,400,000 ms.
        warned.filter { it.deleteAt == 0L }.forEach { dao.notice(it.id, now + o.noticeHours * 3_600_000L) }
        if (warned.isNotEmpty()) notifyCleanup(warned.size, finalPlan.freeBytes, o.noticeHours)
        else context.getSystemService(NotificationManager::class.java).cancel(21)
    }

}
