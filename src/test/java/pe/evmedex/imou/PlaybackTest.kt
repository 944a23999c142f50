package pe.evmedex.imou

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import android.os.Looper.getMainLooper
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.Recorder

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(RuleChain.outerRule { base, _ ->
        object : Statement() { override fun evaluate() = withDefaultOptions { runBlocking { repository.pair(ADMIN_CODE); repository.sync(true) }; base.evaluate() } }
    }.around(composeRule))
    private val model get() = ViewModelProvider(composeRule.activity)[CasaModel::class.java]
    private val first = "53a20b4d57e53ca938977c6b5cfc66f7" // patio, the latest clip: the first card of Vídeos

    private fun playFirstCard(): Playback {
        composeRule.onNodeWithText("Vídeos").performClick()
        composeRule.onAllNodesWithText("▶")[0].performClick()
        composeRule.waitUntil(20_000) { model.playback != null }
        return model.playback!!
    }

    private fun played(id: String, quality: String = "original", action: () -> Unit): Playback {
        action()
        composeRule.waitUntil(20_000) { model.playback?.let { it.clip.id == id && it.quality == quality } == true && model.playJob?.isActive != true }
        return model.playback!!
    }

    @Test fun cardPlaysTheStreamedRecordingThroughTheRecorder() {
        val p = playFirstCard()
        assertEquals(first, p.clip.id)
        assertTrue(p.uri.startsWith("casa-rtc://$first/"))
        assertEquals("Windows · conexión directa", p.source)
        // ExoPlayer learns the length from the MP4's header, read through RtcDataSource.
        composeRule.waitUntil(20_000) { model.player?.duration == 90_000L }
        assertEquals(p.uri, model.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertNull(model.player!!.playerError)
        assertEquals(setOf(first), repository.streaming.toSet())
        composeRule.onNodeWithContentDescription("Cerrar vídeo").performClick()
        composeRule.waitUntil(5_000) { model.playback == null }
        assertTrue(repository.streaming.isEmpty())
        assertTrue(runCatching { p.rtc!!.read(0, 10) }.exceptionOrNull() is IOException)
    }

    @Test fun cardPlaysTheDownloadedCopy() {
        runBlocking { repository.preferences.save(Options(cellular = true)); repository.sync(true) }
        val local = runBlocking { repository.dao.clip(first)!! }.localPath
        assertTrue(local.isNotBlank())
        val p = playFirstCard()
        assertEquals(local, Uri.parse(p.uri).path)
        assertEquals("Descargado · sin Internet", p.source)
        assertNull(p.rtc)
        composeRule.waitUntil(20_000) { model.player?.duration == 90_000L }
        assertTrue(repository.streaming.isEmpty())
    }

    @Test fun archiveOfAChosenDayIsListedAndOffersItsYoutubeCopy() {
        composeRule.onNodeWithText("Vídeos").performClick()
        composeRule.onNodeWithText("Filtros").performClick()
        composeRule.onNodeWithText("Elegir fecha").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2026, 2, 10); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(getMainLooper()).idle()
        composeRule.onNodeWithText("2026-03-10").assertExists()
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Buscar"))
        composeRule.onNodeWithText("Buscar").performClick()
        composeRule.waitUntil(20_000) { model.archived.size == 3 }
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText(RecordingSearch.moment("2026-03-10T23:50:00-05:00")))
        // The newest of the day comes first; it is kept only on YouTube, so opening it fails with the offer.
        composeRule.onAllNodesWithText("▶")[0].performClick()
        composeRule.waitUntil(20_000) { model.youtubeFallback != null }
        assertEquals("Hay una copia archivada de esta grabación en YouTube.", model.message)
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Ver este momento en YouTube"))
        composeRule.onNodeWithText("Ver este momento en YouTube").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.youtube.com/watch?v=cAsAArch3v0&t=1200", intent.dataString)
    }

    @Test fun liveListsPermittedCamerasAndOpensTheWebPlayer() {
        composeRule.onNodeWithText("En vivo").performClick()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("● Ver en vivo").fetchSemanticsNodes().isNotEmpty() }
        for (name in listOf("Cochera", "Patio", "Sala")) composeRule.onNode(hasScrollAction()).performScrollToNode(hasText(name))
        composeRule.onAllNodesWithText("● Ver en vivo").onLast().performClick()
        val live = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, live.action)
        assertEquals("https://video.example/#directo=sala", live.dataString)
        composeRule.onNodeWithText("Conexión del directo").performClick()
        composeRule.onNodeWithText("Abrir directo en la web").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(composeRule.activity).nextStartedActivity.action)
    }

    @Test fun qualityChoice() {
        assertEquals("original", ConnectionPolicy.quality(10.0, 2, true))
        for ((mbps, samples, supported) in listOf(Triple(9.9, 2, true), Triple(50.0, 1, true), Triple(50.0, 2, false)))
            assertEquals("light", ConnectionPolicy.quality(mbps, samples, supported))
        assertEquals("light", ConnectionPolicy.quality(50.0, 5, true, saveData = true))
        val clip = runBlocking { repository.dao.clip("25dd89b3481f233e9966f2591e25d26d")!! }
        composeRule.onNodeWithText("Vídeos").performClick()
        // Automatic with adaptive quality: this device decodes no original (no hardware decoder), so light.
        val auto = played(clip.id, "light") { model.play(clip, "auto") }
        assertTrue(auto.automatic)
        assertEquals(Recorder.clip(clip.id)!!.light!!.bytes.size.toLong(), auto.rtc!!.asset.size)
        val exact = played(clip.id, "original") { model.changeQuality("original") }
        assertEquals(false, exact.automatic)
        runBlocking { repository.preferences.save(Options(adaptive = false, quality = "original")) }
        assertTrue(played(clip.id, "original") { model.play(clip, "auto") }.automatic)
        // The light copy of this clip is still being prepared on the recorder: the open fails with its message.
        val pending = runBlocking { repository.dao.clip("0b7471db4d358dae5cc8066fedcca196")!! }
        model.play(pending, "light")
        composeRule.waitUntil(20_000) { model.message == "Preparando versión ligera" }
        assertEquals(clip.id, model.playback!!.clip.id)
    }

    @Test fun rangeReadsOfTheRecording() {
        val id = "0b7471db4d358dae5cc8066fedcca196"
        val bytes = Recorder.clip(id)!!.original!!.bytes
        assertTrue(bytes.size > 1_200_000)
        runBlocking { repository.rtc.open(id, "original") }.use { recording ->
            val source = RtcDataSource(recording)
            fun readAll(position: Long, length: Long): ByteArray {
                val out = java.io.ByteArrayOutputStream()
                val expected = source.open(DataSpec.Builder().setUri("casa-rtc://$id").setPosition(position).setLength(length).build())
                val buffer = ByteArray(50_000)
                while (true) { val n = source.read(buffer, 0, buffer.size); if (n == C.RESULT_END_OF_INPUT) break; out.write(buffer, 0, n) }
                source.close()
                assertEquals(expected, out.size().toLong())
                return out.toByteArray()
            }
            // Across the first 192 KiB block and a 1 MiB refill.
            assertArrayEquals(bytes.copyOfRange(190_000, 1_190_000), readAll(190_000, 1_000_000))
            // An unset length runs to the end; a length past the end is cut there; the end itself opens empty.
            assertArrayEquals(bytes.copyOfRange(bytes.size - 70_000, bytes.size), readAll(bytes.size - 70_000L, C.LENGTH_UNSET.toLong()))
            assertArrayEquals(bytes.copyOfRange(bytes.size - 10, bytes.size), readAll(bytes.size - 10L, 1000))
            assertEquals(0, readAll(bytes.size.toLong(), C.LENGTH_UNSET.toLong()).size)
            assertTrue(runCatching { source.open(DataSpec.Builder().setUri("casa-rtc://$id").setPosition(bytes.size + 1L).build()) }.exceptionOrNull() is IOException)
            recording.prime()
            assertArrayEquals(bytes.copyOfRange(1000, 5096), recording.read(1000, 4096))
            assertArrayEquals(bytes.copyOfRange(196_000, 200_096), recording.read(196_000, 4096))
            assertArrayEquals(bytes.copyOfRange(bytes.size - 5, bytes.size), recording.read(bytes.size - 5L, 4096))
            for ((position, length) in listOf(-1L to 10, bytes.size.toLong() to 1, 0L to 0, 0L to 1024 * 1024 + 1))
                assertTrue(runCatching { recording.read(position, length) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test fun neighborOrder() {
        val (early, middle, last) = listOf("25dd89b3481f233e9966f2591e25d26d", "0b7471db4d358dae5cc8066fedcca196", first)
        val clip = runBlocking { repository.dao.clip(middle)!! }
        composeRule.onNodeWithText("Vídeos").performClick()
        played(middle) { model.play(clip) }
        played(last) { model.neighbor(1) }
        // Past the end of the camera's clips nothing changes.
        model.neighbor(1)
        composeRule.waitForIdle()
        assertEquals(last, model.playback!!.clip.id)
        played(middle) { model.neighbor(-1) }
        played(early) { model.neighbor(-1) }
        model.neighbor(-1)
        composeRule.waitForIdle()
        assertEquals(early, model.playback!!.clip.id)
    }
}

/** The preferences DataStore is one per process, so a test starts from, and leaves behind, the default options. */
fun withDefaultOptions(block: () -> Unit) {
    runBlocking { repository.preferences.save(Options()) }
    try { block() } finally { runBlocking { repository.preferences.save(Options()) } }
}
