package pe.evmedex.imou

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper.getMainLooper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.Recorder

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(composeRule) { repository.pair(ADMIN_CODE); repository.sync(true) }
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
        composeRule.waitUntil(20_000) { model.playJob?.isActive != true }
        return model.playback!!.also { assertEquals(id to quality, it.clip.id to it.quality) }
    }

    /** A control of the full-screen player. */
    private fun tap(label: String) = composeRule.onNodeWithContentDescription(label).performClick()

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
        tap("Cerrar vídeo")
        composeRule.waitUntil(5_000) { model.playback == null }
        assertTrue(repository.streaming.isEmpty())
        assertTrue(runCatching { p.rtc!!.read(0, 10) }.exceptionOrNull() is IOException)
    }

    @Test fun fullScreenControlsAndBack() {
        playFirstCard()
        composeRule.waitUntil(5_000) { composeRule.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        // The controls hide four seconds after the last touch; a tap on the video shows them, the next hides them.
        composeRule.onNodeWithContentDescription("Siguiente").assertExists()
        composeRule.mainClock.advanceTimeBy(5_000)
        composeRule.onNodeWithContentDescription("Siguiente").assertDoesNotExist()
        composeRule.onRoot().performTouchInput { click(Offset(centerX, height * 0.3f)) }
        composeRule.onNodeWithContentDescription("Siguiente").assertExists()
        composeRule.onRoot().performTouchInput { click(Offset(centerX, height * 0.3f)) }
        composeRule.onNodeWithContentDescription("Siguiente").assertDoesNotExist()
        // A zoomed video pans only until its edges meet the view's; unzoomed it does not move.
        fun pan(zoom: Float, x: Float, y: Float) = clampPan(model.player!!, mutableStateOf(IntSize(1600, 900)), mutableFloatStateOf(zoom), Offset(x, y)).let { listOf(it.x + 0f, it.y + 0f) }
        assertEquals(listOf(0f, 0f), pan(1f, 300f, -40f))
        assertEquals(listOf(800f, -100f), pan(2f, 900f, -100f))
        // Back leaves full screen; the video stays in its card.
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, composeRule.activity.requestedOrientation)
        assertNotNull(model.playback)
        composeRule.onNodeWithContentDescription("Salir de pantalla completa").assertDoesNotExist()
        // The unlocked phone turns upright and the activity is made again: the same video stays in its card.
        composeRule.activityRule.scenario.recreate(); composeRule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, composeRule.activity.requestedOrientation)
        composeRule.onNodeWithContentDescription("Salir de pantalla completa").assertDoesNotExist()
    }

    @Test fun cardPlaysTheDownloadedCopy() {
        runBlocking { repository.preferences.save(Options(cellular = true)); repository.sync(true) }
        val local = runBlocking { repository.dao.clip(first)!! }.localPath
        val p = playFirstCard()
        assertEquals(first, p.clip.id)
        assertEquals(local, Uri.parse(p.uri).path)
        assertEquals("Descargado · sin Internet", p.source)
        assertNull(p.rtc)
        composeRule.waitUntil(20_000) { model.player?.duration == 90_000L }
        assertTrue(repository.streaming.isEmpty())
        // Played again from its card after leaving full screen, the copy gets a player of its own.
        composeRule.waitUntil(5_000) { composeRule.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        played(first) { composeRule.show("▶").performClick() }
        composeRule.waitUntil(20_000) { model.player?.duration == 90_000L }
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
        assertEquals(Intent.ACTION_VIEW to "https://www.youtube.com/watch?v=cAsAArch3v0&t=1200", intent.action to intent.dataString)
    }

    @Test fun liveListsPermittedCamerasAndOpensTheWebPlayer() {
        composeRule.onNodeWithText("En vivo").performClick()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("● Ver en vivo").fetchSemanticsNodes().isNotEmpty() }
        for (name in listOf("Cochera", "Patio", "Sala")) composeRule.onNode(hasScrollAction()).performScrollToNode(hasText(name))
        composeRule.onAllNodesWithText("● Ver en vivo").onLast().performClick()
        assertEquals("https://video.example/#directo=sala", shadowOf(app).nextStartedActivity.dataString)
        composeRule.onNodeWithText("Conexión del directo").performClick()
        composeRule.onNodeWithText("Abrir directo en la web").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(composeRule.activity).nextStartedActivity.action)
    }

    @Test fun qualityChoice() {
        // Original needs 10 Mbps in two good samples, a decoder, and no data saving.
        val choices = with(ConnectionPolicy) { listOf(quality(10.0, 2, true), quality(9.9, 2, true), quality(50.0, 1, true), quality(50.0, 2, false), quality(50.0, 5, true, true)) }
        assertEquals(listOf("original", "light", "light", "light", "light"), choices)
        val clip = runBlocking { repository.dao.clip("25dd89b3481f233e9966f2591e25d26d")!! }
        // Automatic and adaptive: this phone has no hardware decoder for the original, so light.
        val auto = played(clip.id, "light") { model.play(clip, "auto") }
        assertTrue(auto.automatic)
        assertEquals(Recorder.clip(clip.id)!!.light!!.bytes.size.toLong(), auto.rtc!!.asset.size)
        val exact = played(clip.id, "original") { tap("Calidad"); composeRule.onNodeWithText("Original").performClick() }
        assertEquals(false, exact.automatic)
        // Without adaptive quality, automatic takes the saved quality.
        runBlocking { repository.preferences.save(Options(adaptive = false, quality = "original")) }
        assertTrue(played(clip.id, "original") { model.play(clip, "auto") }.automatic)
        // Two stalls after the first second move it to light, where it was.
        composeRule.waitUntil(20_000) { model.player?.isPlaying == true }
        val light = played(clip.id, "light") { model.player!!.seekTo(20_000); composeRule.waitUntil(20_000) { model.player?.isPlaying == true }; model.player!!.seekTo(40_000) }
        assertEquals(40_000L, light.startMs)
    }

    @Test fun rangeReadsOfTheRecording() {
        val id = "0b7471db4d358dae5cc8066fedcca196"
        val bytes = Recorder.clip(id)!!.original!!.bytes
        val end = bytes.size.toLong()
        runBlocking { repository.rtc.open(id, "original") }.use { recording ->
            val source = RtcDataSource(recording)
            fun read(position: Long, length: Long = C.LENGTH_UNSET.toLong()): ByteArray {
                val out = java.io.ByteArrayOutputStream()
                val expected = source.open(DataSpec.Builder().setUri("casa-rtc://$id").setPosition(position).setLength(length).build())
                val buffer = ByteArray(50_000)
                while (true) { val n = source.read(buffer, 0, buffer.size); if (n == C.RESULT_END_OF_INPUT) break; out.write(buffer, 0, n) }
                source.close()
                return out.toByteArray().also { assertEquals(expected, it.size.toLong()) }
            }
            fun slice(from: Long, to: Long) = bytes.copyOfRange(from.toInt(), minOf(end, to).toInt())
            // Across the first 192 KiB block and its 1 MiB refill; to the end; cut at the end; empty at the end.
            assertArrayEquals(slice(190_000, 1_190_000), read(190_000, 1_000_000))
            assertArrayEquals(slice(end - 70_000, end), read(end - 70_000))
            assertArrayEquals(slice(end - 10, end), read(end - 10, 1000))
            assertEquals(0, read(end).size)
            assertTrue(runCatching { read(end + 1) }.exceptionOrNull() is IOException)
            // From the primed head, across its end, cut at the end of the file; out of range refused.
            recording.prime()
            for (position in listOf(1000L, 196_000L, end - 5)) assertArrayEquals(slice(position, position + 4096), recording.read(position, 4096))
            for ((position, length) in listOf(-1L to 10, end to 1, 0L to 0, 0L to RTC_RANGE + 1))
                assertTrue(runCatching { recording.read(position, length) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test fun theNextClipIsPreloadedAndFollowsAtTheEnd() {
        // On a validated Wi-Fi network, the next clip's transport opens after two seconds of playing.
        onWifi()
        val middle = "0b7471db4d358dae5cc8066fedcca196"
        played(middle) { model.play(runBlocking { repository.dao.clip(middle)!! }) }
        composeRule.runUntil { model.preloaded != null }
        val preloaded = model.preloaded!!
        assertEquals(first, preloaded.id)
        // At the end the next clip plays, on that transport.
        model.player!!.run { seekTo(duration - 500) }
        composeRule.runUntil { model.playback?.clip?.id == first }
        assertSame(preloaded.connection, model.playback!!.rtc)
    }

    @Test fun neighborOrder() {
        val (early, middle, last) = listOf("25dd89b3481f233e9966f2591e25d26d", "0b7471db4d358dae5cc8066fedcca196", first)
        val clip = runBlocking { repository.dao.clip(middle)!! }
        played(middle) { model.play(clip) }
        played(last) { tap("Siguiente") }
        // Past either end of the camera's clips nothing changes.
        played(last) { tap("Siguiente") }
        played(middle) { tap("Anterior") }
        played(early) { tap("Anterior") }
        played(early) { tap("Anterior") }
    }
}
