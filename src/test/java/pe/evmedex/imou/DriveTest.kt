/*
 * Covers the Google Drive side of the app in two classes. DriveTest walks the Ajustes panel as the
 * viewer, with a Google identity token taken from a system property: it connects, refreshes
 * catalogs, streams and downloads the newest recording, then disconnects. Along the way it checks
 * the model, WorkManager and the DAO. DriveRulesTest calls DriveModels, DriveDiscovery,
 * Repository.drive and importDrive directly, using hand-built JSON, fake HTTP responses and cache
 * files. It expects an IOException for each malformed input.
 */
package pe.evmedex.imou

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drive recordings from the Drive panel in Ajustes, as the viewer whose Google account reads the patio catalog. */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(composeRule)

    /**
     * The token lives in a JVM-wide system property; clearing it after each test keeps later tests
     * in the same JVM from finding Google connected.
     */
    @After fun signOut() { System.clearProperty("google.identity.token") }

    /**
     * Scrolls the first scrollable container until a node with exactly this text exists, then
     * returns that node; items of a lazy list may not be composed until scrolled to.
     */
    private fun show(text: String) = composeRule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
        .let { composeRule.onNodeWithText(text) }

    // The panel's checkboxes share one parent with their labels: the discovery one comes first, consent last.
    private fun tick(label: String, last: Boolean) = show(label).let { composeRule.onAllNodes(isToggleable() and hasAnySibling(hasText(label))) }
        .let { if (last) it.onLast() else it.onFirst() }.performClick()

    /**
     * Polls for up to 20 seconds for any node containing the text, so status lines with extra
     * words around it also match.
     */
    private fun waitFor(text: String) = composeRule.waitUntil(20_000) {
        composeRule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun viewerConnectsSyncsDownloadsAndDisconnects() {
        System.setProperty("google.identity.token", "ya29.casa-drive-luis")
        // The phone is on a validated Wi-Fi network, where downloads run.
        onWifi()
        composeRule.onNodeWithText("Ajustes").performClick()
        show("Cuenta Google").performTextInput(VIEWER)
        // last = true picks the consent checkbox, the later of the toggles sharing a parent with
        // that label.
        tick("Entiendo el alcance del permiso y quiero autorizar la lectura", last = true)
        show("Conectar Google").performClick()
        // Discovery finds the one catalog shared with the viewer; its recordings make the library.
        waitFor("Biblioteca de Drive · 3 grabaciones")
        // Discovery stored exactly one catalog id, the one found for the viewer.
        assertEquals(listOf("1CasaCatalogPatio"), repository.drive.catalogIds)
        show("Configuración avanzada").performClick()
        // last = false picks the discovery checkbox, the first toggle beside that label, before
        // the catalog list is edited by hand.
        tick("Buscar automáticamente mis cámaras de Casa", last = false)
        // Replacement clears the field first, so this id is the only entry left.
        show("Catálogos").performTextReplacement("1CasaCatalogPatio")
        show("Actualizar").performClick()
        waitFor("Biblioteca de Drive actualizada")
        // Without a Casa session the newest recording streams from Drive, with the Google token.
        composeRule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasContentDescription("Reproducir grabación"))
        composeRule.onAllNodesWithContentDescription("Reproducir grabación").onFirst().performClick()
        // ViewModelProvider on the activity returns the CasaModel scoped to it, creating one if
        // absent.
        val model = ViewModelProvider(composeRule.activity)[CasaModel::class.java]
        // runUntil advances the main looper in 200 ms steps until the player reports a 90 000 ms
        // duration.
        composeRule.runUntil { model.player?.duration == 90_000L }
        // Source and player error are compared as one pair, so a failure shows both values.
        assertEquals("Google Drive" to null, model.playback!!.source to model.player!!.playerError)
        // runOnUiThread keeps the stop on the main thread, where the screen's own calls run.
        composeRule.runOnUiThread { model.stop() }
        // The newest recording is listed first; its download runs in the sync worker, from Drive.
        composeRule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasContentDescription("Descargar grabación"))
        composeRule.onAllNodesWithContentDescription("Descargar grabación").onFirst().performClick()
        // A lambda, so each call queries WorkManager afresh; get() blocks on the returned future.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("casa-immediate").get() }
        composeRule.waitUntil(10_000) { work().isNotEmpty() }
        // The test WorkManager holds constrained work until told; setAllConstraintsMet releases
        // this single request whatever network it asked for.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work().single().id)
        // isFinished is also true for failed or cancelled work, hence the separate state check on
        // the clip below.
        composeRule.waitUntil(30_000) { work().single().state.isFinished }
        val clip = runBlocking { repository.dao.clip("53a20b4d57e53ca938977c6b5cfc66f7") }!!
        assertEquals("complete", clip.state)
        assertTrue(CachePolicy.verify(File(clip.localPath), clip.bytes, clip.hash))
        show("Desconectar").performClick()
        waitFor("Conexión Google retirada de Casa")
        assertEquals("Google Drive sin conectar", repository.drive.status)
        assertEquals(0, repository.drive.recordings.size)
    }
}

/** The rules the Drive library rests on. */
@RunWith(RobolectricTestRunner::class)
class DriveRulesTest {
    /**
     * No inner rule: no activity starts, only the server, the preferences reset and the test
     * WorkManager.
     */
    @get:Rule val rules = casaRules()

    /**
     * Passes only if block throws IOException; a normal return reaches fail, whose AssertionError
     * is not caught and fails the test.
     */
    private fun refused(block: () -> Unit) = try { block(); fail("accepted") } catch (_: IOException) {}

    /**
     * One valid entry that each refused case alters in a single field; file_id is built from the
     * id's first eight characters and the quality, so two qualities of one id get distinct file
     * ids.
     */
    private fun entry(id: String = "a".repeat(32), quality: String = "original", at: String = "2026-03-15T12:00:00Z") = JSONObject()
        .put("id", id).put("lens", "patio").put("recorded_at", at).put("sha256", "b".repeat(64)).put("file_id", "file_${id.take(8)}_$quality")
        .put("quality", quality).put("extension", "mp4").put("mime", "video/mp4").put("codec", "h264").put("audio", false)
        .put("duration_ms", 1000).put("width", 1280).put("height", 720).put("bytes", 10)

    /**
     * Wraps entries in schema version 1 with a generation time and serializes to UTF-8 bytes, the
     * form parse receives.
     */
    private fun catalog(vararg clips: JSONObject, generated: String = "2026-03-15T18:00:00Z") = JSONObject()
        .put("schema_version", 1).put("generated_at", generated).put("clips", JSONArray(clips.toList())).toString().toByteArray()

    @Test fun catalogValidationRefusesMalformedEntries() {
        // Same id in two qualities is accepted; the third refused case shows the same id and
        // quality twice is not.
        assertEquals(2, DriveModels.parse(catalog(entry(), entry(quality = "light"))).clips.size)
        refused { DriveModels.parse(ByteArray(0)) }
        // One byte past MAX_CATALOG_BYTES.
        refused { DriveModels.parse(ByteArray(DriveModels.MAX_CATALOG_BYTES + 1) { ' '.code.toByte() }) }
        refused { DriveModels.parse(catalog(entry(), entry())) }
        // An id carrying path segments, refused like the slash in file_id on the next line.
        refused { DriveModels.parse(catalog(entry(id = "../etc/passwd"))) }
        refused { DriveModels.parse(catalog(entry().put("file_id", "a/b"))) }
        // mkv with a matching mime is refused for a light copy; the next case refuses a mime that
        // disagrees with the mp4 extension.
        refused { DriveModels.parse(catalog(entry(quality = "light").put("extension", "mkv").put("mime", "video/x-matroska"))) }
        refused { DriveModels.parse(catalog(entry().put("mime", "video/x-matroska"))) }
        // Types are checked strictly: a string for a boolean, 1.5 for a byte count, a zero width,
        // an unparseable time and schema version 2 are all refused.
        refused { DriveModels.parse(catalog(entry().put("audio", "true"))) }
        refused { DriveModels.parse(catalog(entry().put("bytes", 1.5))) }
        refused { DriveModels.parse(catalog(entry().put("width", 0))) }
        refused { DriveModels.parse(catalog(entry(at = "ayer"))) }
        refused { DriveModels.parse(JSONObject(String(catalog(entry()))).put("schema_version", 2).toString().toByteArray()) }
    }

    @Test fun mergeKeepsTheNewestCatalogAndListsNewestRecordingsFirst() {
        // older holds entry a at 1 byte plus entry c recorded a day earlier; newer holds a at 2
        // bytes plus a light copy of a.
        val older = DriveModels.parse(catalog(entry().put("bytes", 1), entry(id = "c".repeat(32), at = "2026-03-14T12:00:00Z"), generated = "2026-03-15T10:00:00Z"))
        val newer = DriveModels.parse(catalog(entry().put("bytes", 2), entry(quality = "light"), generated = "2026-03-15T11:00:00Z"))
        // Expected result: a's two qualities with light first, then c from older; merged[1].bytes
        // being 2 shows a's original was taken from the catalog generated later.
        val merged = DriveModels.merge(listOf(newer, older))
        assertEquals(listOf("a" to "light", "a" to "original", "c" to "original"), merged.map { it.id.take(1) to it.quality })
        assertEquals(2L, merged[1].bytes)
    }

    /**
     * Fake Drive client: the interceptor answers each request with the next status and JSON body
     * from pages, never reaching the network.
     */
    private fun discovery(vararg pages: Pair<Int, JSONObject>): DriveDiscovery {
        var page = 0
        return DriveDiscovery(OkHttpClient.Builder().addInterceptor { chain ->
            val (code, body) = pages[page++]
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(body.toString().toResponseBody()).build()
        }.build())
    }

    /**
     * A Drive file resource tagged with the app's component, catalog kind and lens properties and
     * named after the lens; refused cases strip or change one of these.
     */
    private fun file(id: String, lens: String = "patio", name: String = "catalogo-$lens.json") = JSONObject().put("id", id).put("name", name)
        .put("mimeType", "application/json").put("appProperties", JSONObject().put("casa_component", DriveDiscovery.COMPONENT)
            .put("casa_catalog", "lens-v1").put("casa_lens", lens))

    /**
     * A 200 page; JSONObject.put with a null value removes the key, so leaving next out marks the
     * last page.
     */
    private fun page(vararg files: JSONObject, next: String? = null) = 200 to JSONObject().put("files", JSONArray(files.toList())).put("nextPageToken", next)

    @Test fun discoveryRefusesForeignOrIncompleteResults() {
        // BBBB appears on both pages yet is expected once, with AAAA listed first.
        assertEquals(listOf("1CatalogAAAA", "1CatalogBBBB"), discovery(page(file("1CatalogBBBB"), next = "t1"),
            page(file("1CatalogAAAA", "sala"), file("1CatalogBBBB"))).discover("token"))
        // The 401 case expects DriveDiscoveryUnauthorized specifically, not through refused.
        try { discovery(401 to JSONObject()).discover("token"); fail() } catch (_: DriveDiscoveryUnauthorized) {}
        refused { discovery(page(file("1CatalogAAAA")).also { it.second.put("incompleteSearch", true) }).discover("token") }
        refused { discovery(page(file("1CatalogAAAA", name = "otro.json"))).discover("token") }
        refused { discovery(page(file("1CatalogAAAA").put("mimeType", "text/plain"))).discover("token") }
        refused { discovery(page(file("1CatalogAAAA").apply { remove("appProperties") })).discover("token") }
        // A second page repeating the token already used is refused.
        refused { discovery(page(file("1CatalogAAAA"), next = "t1"), page(next = "t1")).discover("token") }
        refused { discovery(500 to JSONObject()).discover("token") }
    }

    @Test fun rangeOffsetAcceptsOnlyTheRequestedTail() {
        // Worked cases for resuming at byte 1000 of 5000: 200 means a full body from offset 0; 206
        // must say exactly bytes 1000-4999/5000; a wrong start, total or end, a missing header, or
        // a 416 is refused.
        assertEquals(0L, DriveModels.rangeOffset(200, 1000, 5000, null))
        assertEquals(1000L, DriveModels.rangeOffset(206, 1000, 5000, "bytes 1000-4999/5000"))
        refused { DriveModels.rangeOffset(206, 1000, 5000, "bytes 0-4999/5000") }
        refused { DriveModels.rangeOffset(206, 1000, 5000, "bytes 1000-4999/6000") }
        refused { DriveModels.rangeOffset(206, 1000, 5000, "bytes 1000-5000/5000") }
        refused { DriveModels.rangeOffset(206, 1000, 5000, null) }
        refused { DriveModels.rangeOffset(416, 1000, 5000, "bytes */5000") }
        // A download stopped early resumes from its partial file and ends verified.
        System.setProperty("google.identity.token", "ya29.casa-drive-luis")
        try {
            val drive = repository.drive
            drive.configure(VIEWER, emptyList()); drive.acceptReadOnlyConsent(true)
            // Authorizes, syncs the catalogs and takes the first recording listed, all in one
            // blocking call.
            val recording = runBlocking { drive.beginAuthorization(); drive.syncCatalogs() }.first()
            val part = File(app.cacheDir, "resume.part")
            var calls = 0
            // The third argument answers false on its first call and true after, so the download
            // writes some bytes and then throws DriveDownloadPaused.
            try { runBlocking { drive.download(recording, part, { ++calls > 1 }) {} }; fail() } catch (_: DriveDownloadPaused) {}
            // At least one byte kept and fewer than the whole recording.
            assertTrue(part.length() in 1 until recording.bytes)
            // The same part file with no pausing, so the download continues from what is already
            // there.
            runBlocking { drive.download(recording, part, { false }) {} }
            assertTrue(CachePolicy.verify(part, recording.bytes, recording.sha256))
        } finally {
            System.clearProperty("google.identity.token")
        }
    }

    private fun import(text: String): Pair<DriveSetup?, String> {
        // Writes the text to a cache file and hands importDrive its file Uri, collecting the
        // accepted setup through the callback and the user message through the state.
        val file = File(app.cacheDir, "setup.json").apply { writeText(text) }
        var setup: DriveSetup? = null
        val message = mutableStateOf("")
        runBlocking { importDrive(app, Uri.fromFile(file), { setup = it }, mutableStateOf(false), message) }
        return setup to message.value
    }

    @Test fun setupFileImportTakesOnlyCasaSetups() {
        // Surrounding spaces and mixed case in the address are expected to come out as the VIEWER
        // constant.
        val setup = JSONObject().put("schema_version", 1).put("package", "pe.evmedex.imou").put("account_email", " Luis.Casa@Gmail.com ")
            .put("catalog_ids", JSONArray(listOf("1CasaCatalogPatio")))
        assertEquals(DriveSetup(VIEWER, listOf("1CasaCatalogPatio")) to "", import(setup.toString()))
        // Each bad copy changes one thing: an unknown key, another package, an address with no
        // domain, no catalog ids, or a repeated id; each must give no setup and a non-blank
        // message.
        for (bad in listOf(JSONObject(setup.toString()).put("extra", 1), JSONObject(setup.toString()).put("package", "otra.app"),
            JSONObject(setup.toString()).put("account_email", "luis"), JSONObject(setup.toString()).put("catalog_ids", JSONArray()),
            JSONObject(setup.toString()).put("catalog_ids", JSONArray(listOf("1CasaCatalogPatio", "1CasaCatalogPatio"))))) {
            val (taken, message) = import(bad.toString())
            assertEquals(null, taken)
            assertTrue(message, message.isNotBlank())
        }
        // One byte past MAX_SETUP_BYTES, padded with spaces before a small object, must give the
        // size message.
        assertEquals("El archivo de configuración supera el tamaño permitido", import(" ".repeat(DriveModels.MAX_SETUP_BYTES + 1) + "{}").second)
    }
}
