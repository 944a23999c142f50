/*
 * Checks how the repository spends its storage limit: what sync downloads when space is short, and
 * how cleanup warns about and then evicts unprotected copies. A sparse file in the repository
 * folder stands for foreign bytes, so the used space can be set without writing data. `fill`
 * creates or resizes that file; `fill(0)` empties it again.
 */
package pe.evmedex.imou

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule val rules = casaRules()

    private val limit = 250L * 1024 * 1024

    /** Bytes on disk that no clip accounts for (a sparse file). */
    private fun fill(bytes: Long) = RandomAccessFile(File(repository.folder, "other.bin"), "rw").use { it.setLength(bytes) }

    // With room for little, person clips go first, then newer ones.
    @Test fun spaceIsReservedInPriorityOrder() = runBlocking {
        catalog(Options(limit = limit))
        // With a limit of 262,144,000 bytes, this leaves 200,000 bytes free, room for only two of
        // the clips.
        fill(limit - 200_000)
        repository.sync(true)
        val clips = repository.dao.all()
        assertEquals(setOf("25dd89b3481f233e9966f2591e25d26d", "3615a8fbe9f73eae68787ca9f4a2fd4d"), clips.filter { it.state == "complete" }.map { it.id }.toSet())
        // Each clip that did not fit stays in state "space" with the waiting message rather than
        // failing.
        assertTrue(clips.all { it.state == "complete" || it.state == "space" && it.error == "Esperando espacio y preaviso de limpieza" })
    }

    // Over 85 % of the limit, unprotected copies get a deadline and a notice (silent, as the switch asks); only passed deadlines evict.
    @Test fun cleanupWarnsThenEvicts() = runBlocking {
        val o = Options(limit = limit, muteNotices = true)
        catalog(o)
        repository.sync(true)
        val kept = "25dd89b3481f233e9966f2591e25d26d"
        // Protected before the disk fills, so cleanup never gives this clip a deadline.
        repository.protect(kept, true)
        fill(limit * 9 / 10)
        // Taken before cleanup, so every deadline it sets is at least two hours past this value.
        val now = System.currentTimeMillis()
        repository.cleanup(o)
        val warned = repository.dao.all().filter { it.deleteAt > 0 }
        assertEquals(5, warned.size)
        assertTrue(warned.all { it.id != kept && it.deleteAt >= now + 2 * 3_600_000L })
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notice = manager.getNotification(21)
        assertEquals("En aproximadamente 2 h se eliminarán 5 vídeos temporales (1 MB). Puedes protegerlos.", shadowOf(notice).contentText)
        // The notice opens the app with the "storage" extra, as `start("storage")` does in the
        // screen tests.
        assertTrue(shadowOf(notice.contentIntent).savedIntent.getBooleanExtra("storage", false))
        // `muteNotices = true` puts the notice in the silent group.
        assertEquals(NotificationCompat.GROUP_KEY_SILENT, notice.group)
        val due = warned.first()
        // Given a time already passed for this clip only, the next cleanup removes just this copy
        // and keeps the rest.
        repository.dao.notice(due.id, now - 1)
        repository.cleanup(o)
        assertEquals("removed", repository.dao.clip(due.id)!!.state)
        assertFalse(File(due.localPath).exists())
        assertTrue(repository.dao.all().filter { it.id != due.id }.all { it.localPath.isNotBlank() })
        // Below the threshold again, the deadlines and the notice go.
        fill(0)
        repository.cleanup(o)
        assertTrue(repository.dao.all().all { it.deleteAt == 0L })
        assertNull(manager.getNotification(21))
    }
}
