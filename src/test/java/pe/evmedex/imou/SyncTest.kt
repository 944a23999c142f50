package pe.evmedex.imou

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.lifecycle.ViewModelProvider
import androidx.work.NetworkType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Keeps a test apart from the ones before it in this JVM (until casaRules does it, see requests.md): lifecycle's
 * static view-model factory holds the first test's Application, and the preferences DataStore is one per JVM.
 */
internal fun isolated() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    runBlocking { repository.preferences.save(Options()) }
}

/** Lets WorkManager run the pending unique work [name] (constraints met) and waits until that run ends. */
internal fun runWork(name: String): WorkInfo {
    val work = WorkManager.getInstance(app)
    val id = work.getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }.id
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    val end = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < end) {
        val info = work.getWorkInfoById(id).get()!!
        if (info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED) return info
        Thread.sleep(50)
    }
    error("$name did not finish")
}

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(composeRule)

    init { isolated() }

    @Test fun manualSyncFromTheTopBar() {
        runBlocking { repository.preferences.save(Options(auto = false, cellular = true)); repository.pair(ADMIN_CODE) }
        // The sync that pairing asks for fetches the catalog only: automatic downloads are off.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("casa-immediate").state)
        val catalog = runBlocking { repository.dao.all() }
        assertEquals(6, catalog.size)
        assertTrue(catalog.all { it.state == "pending" && it.localPath.isBlank() })
        composeRule.onNodeWithContentDescription("Sincronizar").performClick()
        composeRule.waitForIdle()
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("casa-immediate").state)
        val clips = runBlocking { repository.dao.all() }
        assertTrue(clips.all { it.state == "complete" && File(it.localPath).length() == it.bytes })
        assertEquals("Conectado · Windows está grabando", runBlocking { repository.dao.meta("connection") })
    }

    @Test fun periodicSyncFollowsTheOptions() {
        runBlocking { repository.preferences.save(Options(minutes = 30)); repository.pair(ADMIN_CODE) }
        val work = WorkManager.getInstance(app)
        val periodic = work.getWorkInfosForUniqueWork("casa-periodic").get().single()
        assertEquals(NetworkType.UNMETERED, periodic.constraints.requiredNetworkType)
        assertEquals(30 * 60_000L, periodic.periodicityInfo!!.repeatIntervalMillis)
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setPeriodDelayMet(periodic.id); setAllConstraintsMet(periodic.id) }
        val end = System.currentTimeMillis() + 60_000
        while (runBlocking { repository.dao.meta("last_sync") } == null && System.currentTimeMillis() < end) Thread.sleep(50)
        println("MSG " + runBlocking { repository.dao.meta("connection") } + " " + repository.wifi() + " left " + (end - System.currentTimeMillis()))
        assertEquals(6, runBlocking { repository.dao.all() }.size)
        runBlocking { repository.preferences.save(Options(auto = false)); repository.schedule() }
        assertTrue(work.getWorkInfosForUniqueWork("casa-periodic").get().all { it.state == WorkInfo.State.CANCELLED })
    }

    // The server hands out the catalog in pages; the app follows has_more and resumes from the stored cursor.
    @Test fun catalogPagesFollowTheCursor() = runBlocking {
        repository.preferences.save(Options(auto = false))
        repository.pair(ADMIN_CODE)
        repository.sync()
        assertEquals(6, repository.dao.all().size)
        assertEquals("7", repository.dao.meta("cursor"))
        repository.dao.clearClips()
        repository.dao.putMeta(Meta("cursor", "4"))
        repository.sync()
        assertEquals(setOf("5c0514e8d27bdae7fc6a7feea864d5e9", "36a3f32c5d1a0602b6c7b62cf5e5d4b2", "53a20b4d57e53ca938977c6b5cfc66f7"), repository.dao.all().map { it.id }.toSet())
    }
}
