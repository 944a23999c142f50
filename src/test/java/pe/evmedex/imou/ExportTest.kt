/*
 * Tests the card actions that copy a recording out of the app. The rule pairs as admin, allows
 * mobile data and syncs with downloads, so every clip is on disk before the screen is used.
 * exportFromMenu opens the first card's menu and catches the ACTION_CREATE_DOCUMENT request that
 * Robolectric recorded. It answers with a content Uri whose output stream writes to a cache file,
 * then waits for the model's message. The tests compare that file with the local copy or the
 * stored hash, or inspect the share chooser and the clipboard.
 */
package pe.evmedex.imou

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Recorder

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()
    // Paired, and every clip downloaded (over mobile data: the test phone has no Wi-Fi).
    @get:Rule val rules = casaRules(composeRule) {
        repository.pair(ADMIN_CODE); repository.preferences.save(Options(cellular = true)); repository.sync(true)
    }
    /**
     * A getter, so each read asks the provider for the activity's current model.
     */
    private val model get() = ViewModelProvider(composeRule.activity)[CasaModel::class.java]
    private val first = "53a20b4d57e53ca938977c6b5cfc66f7" // the first card of Vídeos

    /** Opens the first card's menu and picks [entry]; the document picker then answers with a new file. */
    private fun exportFromMenu(entry: String, done: String): File {
        composeRule.onNodeWithText("Vídeos").performClick()
        composeRule.onAllNodesWithContentDescription("Más opciones").onFirst().performScrollTo().performClick()
        composeRule.onNodeWithText(entry).performClick()
        composeRule.waitForIdle()
        // The chosen document: a provider's Uri whose stream ends in a file.
        val target = File(app.cacheDir, "elegido.mp4")
        val document = Uri.parse("content://documentos/elegido")
        // Registering a supplier makes openOutputStream on this Uri write into target, since
        // Robolectric's resolver has no provider for it.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(document) { FileOutputStream(target) }
        // Robolectric records the started activity instead of showing a picker; the test replies
        // with RESULT_OK itself.
        val picker = shadowOf(composeRule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        shadowOf(composeRule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
        composeRule.waitUntil(20_000) { model.message == done }
        return target
    }

    @Test fun exportTheDownloadedCopyToAChosenDocument() {
        val clip = runBlocking { repository.dao.clip(first)!! }
        val target = exportFromMenu("Exportar copia…", "Vídeo exportado. Esta copia no la elimina Casa")
        assertArrayEquals(File(clip.localPath).readBytes(), target.readBytes())
        assertTrue(first !in repository.playing)
    }

    @Test fun exportTheOriginalFetchedAgainAndChecked() {
        val clip = runBlocking { repository.dao.clip(first)!! }
        val target = exportFromMenu("Exportar original…", "Original exportado y verificado")
        assertEquals(clip.hash, sha256(target.readBytes()))
        // No original export is left pending: the id is reset to empty and the exports collection
        // is empty.
        assertEquals("", model.exportOriginalId)
        assertTrue(repository.exports.isEmpty())
    }

    @Test fun shareAndCopyTheRecordingLink() {
        composeRule.onNodeWithText("Vídeos").performClick()
        composeRule.onAllNodesWithContentDescription("Compartir enlace").onFirst().performScrollTo().performClick()
        val chooser = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text ends with a newline followed by the recording link carrying the clip id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://recordings.example/#grabacion=$first"))
        composeRule.onAllNodesWithContentDescription("Más opciones").onFirst().performScrollTo().performClick()
        composeRule.onNodeWithText("Copiar enlace").performClick()
        assertEquals("https://recordings.example/#grabacion=$first", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test fun anOriginalWhoseHashDiffersIsRefused() {
        // The recorder sends bytes that no longer match the hash it announces.
        val bytes = Recorder.clip(first)!!.original!!.bytes
        // Changing one middle byte by one keeps the length but changes the SHA-256, so only the
        // hash check can reject the export.
        bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        try {
            exportFromMenu("Exportar original…", "La copia exportada está incompleta. Vuelve a exportarla.")
        } finally {
            // The recorder's clip data outlives this test within the JVM, so the change is undone
            // even on failure.
            bytes[bytes.size / 2] = (bytes[bytes.size / 2] - 1).toByte()
        }
        assertTrue(repository.exports.isEmpty())
    }
}
