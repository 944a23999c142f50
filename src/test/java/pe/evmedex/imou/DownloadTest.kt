/*
 * Drives clip downloads against the stub server in four ways: through a card and the immediate
 * work, through direct downloadClip calls over prepared partial files, through pause and resume
 * across syncs, and through a light copy that must be prepared first. catalog pairs and syncs with
 * automatic downloads off, so each test picks what gets fetched. Results are read back from the
 * DAO rows and checked against file bytes and their SHA-256.
 */
package pe.evmedex.imou

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Recorder

/** Two 1 MiB chunks; its light copy is prepared on demand. */
const val BIG = "0b7471db4d358dae5cc8066fedcca196"

/**
 * Lower-case hex, two digits per byte, matching the form of the hash strings stored on clips.
 */
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Pairs and fetches the catalog only (automatic downloads off, mobile data allowed). */
fun catalog(options: Options = Options()) = runBlocking {
    // auto = false keeps sync from fetching any clip, and cellular = true lets downloads run on a
    // phone without Wi-Fi.
    repository.preferences.save(options.copy(auto = false, cellular = true))
    repository.pair(ADMIN_CODE)
    repository.sync()
    repository.dao.all()
}

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(composeRule)

    @Test fun downloadFromACard() {
        catalog()
        runWork("casa-immediate")
        composeRule.onNodeWithText("Vídeos").performClick()
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Descargar"))
        composeRule.onAllNodesWithContentDescription("Descargar").onFirst().performClick()
        // The click only marks the clip as wanted; the second runWork below does the actual
        // transfer.
        composeRule.waitUntil(10_000) { runBlocking { repository.dao.all() }.any { it.wanted } }
        runWork("casa-immediate")
        val clip = runBlocking { repository.dao.all() }.single { it.wanted }
        assertEquals("complete" to clip.bytes, clip.state to clip.downloaded)
        assertEquals(clip.hash, sha256(File(clip.localPath).readBytes()))
    }

    // A partial file is resumed only for the same version, and the SHA-256 check refuses a corrupted one.
    @Test fun partialFilesResumeOnlyWhenTheyMatch() = runBlocking {
        val part = File(repository.folder, "$BIG.part")
        suspend fun download(partial: ByteArray): Clip {
            repository.remove(BIG)
            part.writeBytes(partial)
            repository.downloadClip(repository.dao.clip(BIG)!!, Options(cellular = true), Long.MAX_VALUE)
            return repository.dao.clip(BIG)!!
        }
        val hash = catalog().single { it.id == BIG }.hash
        val bytes = File(download(ByteArray(1000)).localPath).readBytes()
        assertEquals(hash, sha256(bytes))
        // copyOf(700_000) is a genuine prefix of the finished file, so resuming from it has to
        // reproduce exactly the same bytes.
        assertArrayEquals(bytes, File(download(bytes.copyOf(700_000)).localPath).readBytes())
        // The same length of zeros is a prefix of no valid file; the test expects a failed clip
        // with an empty path and the .part file deleted.
        val refused = download(ByteArray(700_000))
        assertEquals("failed" to "", refused.state to refused.localPath)
        assertFalse(part.exists())
    }

    @Test fun pausedClipWaitsUntilResumed() = runBlocking {
        catalog()
        repository.pause(BIG)
        // The catalog is applied again; every other clip is downloaded.
        repository.dao.putMeta(Meta("cursor", "0"))
        // Automatic downloads are off here, so the downloads checked below come from sync(true)
        // itself.
        repository.sync(true)
        assertTrue(repository.dao.all().all { it.state == if (it.id == BIG) "paused" else "complete" })
        repository.resume(BIG)
        repository.sync(true)
        assertEquals("complete", repository.dao.clip(BIG)!!.state)
    }

    @Test fun lightCopyIsPreparedWhenNotReady() = runBlocking {
        // Not prepared yet (an earlier test in this JVM may have had it prepared): 425 → prepare.
        Recorder.clip(BIG)!!.light = null
        catalog(Options(quality = "light"))
        repository.sync(true)
        assertEquals("preparing", repository.dao.clip(BIG)!!.state)
        // The second sync finds the light copy ready, stores it as the local quality and ends with
        // fewer bytes than the original.
        repository.sync(true)
        val light = repository.dao.clip(BIG)!!
        assertEquals("complete" to "light", light.state to light.localQuality)
        assertTrue(light.localBytes < light.bytes)
    }
}
