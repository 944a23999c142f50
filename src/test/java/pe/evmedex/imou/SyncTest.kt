/*
 * Robolectric tests of clip syncing through WorkManager. Each test saves Options, pairs the
 * repository with ADMIN_CODE, then drives the unique work "casa-immediate" or "casa-periodic" with
 * the WorkManager test driver. It then checks the clips and meta values stored in repository.dao.
 * runWork is the shared step that releases a unique work's constraints and blocks until its run
 * ends.
 */
package pe.evmedex.imou

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.*
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Meets the constraints of the unique work [name] once enqueued and waits until its run ends. */
internal fun runWork(name: String): WorkInfo {
    // The loop polls 1200 times with a 50 ms sleep, about one minute in all, before it fails at
    // the end.
    val work = WorkManager.getInstance(app)
    var id: java.util.UUID? = null
    repeat(1200) {
        // The first round looks for the one unfinished work of that name, keeps its id and marks
        // its constraints met. Later rounds follow that id, so the work is still found after it
        // finishes and leaves the unfinished set. singleOrNull gives null when there are none or
        // several, and then the loop keeps waiting.
        val info = id?.let { work.getWorkInfoById(it).get()!! } ?: work.getWorkInfosForUniqueWork(name).get().singleOrNull { !it.state.isFinished }
            ?.also { id = it.id; WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        // && binds tighter than ||. A work that is back in ENQUEUED with runAttemptCount above 0
        // has ended one attempt with a retry, so that also counts as the end of its run.
        if (info != null && (info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED)) return info
        Thread.sleep(50)
    }
    error("$name did not run")
}

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(composeRule)

    @Test fun manualSyncFromTheTopBar() {
        runBlocking { repository.preferences.save(Options(auto = false, cellular = true)); repository.pair(ADMIN_CODE) }
        // Pairing's sync fetches the catalog only: automatic downloads are off.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("casa-immediate").state)
        // Pairing fetched six clips, and none was downloaded.
        assertTrue(runBlocking { repository.dao.all() }.let { all -> all.size == 6 && all.all { it.state == "pending" } })
        // The tap enqueues casa-immediate again, and runWork then finds that new unfinished work.
        composeRule.onNodeWithContentDescription("Sincronizar").performClick()
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("casa-immediate").state)
        // Each file on disk must have exactly the byte count the catalog gave.
        assertTrue(runBlocking { repository.dao.all() }.all { it.state == "complete" && File(it.localPath).length() == it.bytes })
    }

    @Test fun periodicSyncFollowsTheOptions() {
        runBlocking { repository.preferences.save(Options(minutes = 30)); repository.pair(ADMIN_CODE) }
        val work = WorkManager.getInstance(app)
        val periodic = work.getWorkInfosForUniqueWork("casa-periodic").get().single()
        // Only minutes is set, so the UNMETERED requirement comes from the other Options defaults.
        assertEquals(NetworkType.UNMETERED, periodic.constraints.requiredNetworkType)
        // 30 minutes is 30 × 60 000 = 1 800 000 ms.
        assertEquals(30 * 60_000L, periodic.periodicityInfo!!.repeatIntervalMillis)
        // Both the period delay and the constraints must be met before the test driver runs a
        // periodic work now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setPeriodDelayMet(periodic.id); setAllConstraintsMet(periodic.id) }
        // No Wi-Fi, no mobile data allowed: the downloads wait.
        composeRule.waitUntil(30_000) { runBlocking { repository.dao.meta("connection") } == "Catálogo actualizado. Descargas en espera de Wi-Fi" }
        assertTrue(runBlocking { repository.dao.all() }.let { all -> all.size == 6 && all.none { it.localPath.isNotBlank() } })
        runBlocking { repository.preferences.save(Options(auto = false)); repository.schedule() }
        // With auto off, schedule cancels the periodic work.
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("casa-periodic").get().single().state)
    }

    // The app follows has_more and goes on from the stored cursor.
    @Test fun catalogPagesFollowTheCursor() = runBlocking {
        catalog()
        assertEquals(6, repository.dao.all().size)
        assertEquals("7", repository.dao.meta("cursor"))
        repository.dao.clearClips()
        // The clips are cleared and the cursor is moved back to 4. The next sync then fetches only
        // the clips past that cursor, which is three of the six.
        repository.dao.putMeta(Meta("cursor", "4"))
        repository.sync()
        assertEquals(setOf("5c0514e8d27bdae7fc6a7feea864d5e9", "36a3f32c5d1a0602b6c7b62cf5e5d4b2", "53a20b4d57e53ca938977c6b5cfc66f7"), repository.dao.all().map { it.id }.toSet())
    }
}
