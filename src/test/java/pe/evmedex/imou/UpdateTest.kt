/*
 * Robolectric tests of app updates. The app is paired before MainActivity starts, and the tests
 * wait on repository.updates while tapping through the Ajustes screen. They read the install
 * intent the activity starts. They also tamper with the APK bytes the stub server serves, to test
 * the hash check and the switch to the relay copy. The last test feeds MediaRoute.allowed URLs
 * that differ from the allowed shapes in one part each.
 */
package pe.evmedex.imou

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Recorder

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    // Paired before the start: downloading needs a linked app.
    @get:Rule val rules = casaRules(composeRule) { repository.pair(ADMIN_CODE) }
    /**
     * A getter, so each read goes to repository.updates at the time of the call.
     */
    private val updates get() = repository.updates

    /**
     * Each poll idles the main looper, so work posted to the main thread runs before the condition
     * is read. The wait lasts at most 20 s.
     */
    private fun until(condition: () -> Boolean) = composeRule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun click(text: String) = composeRule.show(text).performClick()

    @Test fun checkAtStartThenDownloadAndInstallFromAjustes() {
        // MainActivity.onStart checked already.
        until { updates.available != null }
        composeRule.onNodeWithText("Ajustes").performClick()
        click("Buscar actualizaciones")
        // busy turns false once the check started by the button has finished.
        until { !updates.busy }
        click("Descargar actualización")
        until { updates.ready }
        click("Instalar en este celular")
        // Robolectric records the intent the activity started, so nothing is launched.
        val intent = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The content URI names the same updates/casa.apk file in the cache that the next test
        // inspects.
        assertEquals("content://pe.evmedex.imou.updates/updates/casa.apk", intent.data.toString())
        // The infix and binds tighter than !=, so this tests the read-grant bit.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun downloadChecksTheHashAndTakesTheRelayCopy() {
        until { updates.available != null && !updates.busy }
        val apk = File(app.cacheDir, "updates/casa.apk")
        // This is the array the stub server sends. Changing it in place alters what is downloaded,
        // and the finally block restores it so other tests see the original.
        val bytes = Recorder.apk.bytes
        val first = bytes[0]
        try {
            // The server sends bytes that no longer match the hash it announces.
            bytes[0] = (first + 1).toByte()
            runBlocking { updates.download() }
            assertFalse(updates.ready)
            assertEquals("La actualización descargada está incompleta o alterada. Vuelve a descargarla", updates.status)
            // A failed check must leave neither the finished file nor the .part file.
            assertFalse(apk.exists() || File(app.cacheDir, "updates/casa.apk.part").exists())
            bytes[0] = first
            Recorder.update.put("offered_from", "relay")
            // check(true) fetches the offer again, which now points at the relay.
            runBlocking { updates.check(true); updates.download() }
            assertTrue(updates.available!!.url.startsWith("https://relay.example:8443/app/"))
            // status is the assertion message, so a failure shows why the download did not finish.
            assertTrue(updates.status, updates.ready && apk.exists())
        } finally {
            bytes[0] = first
            Recorder.update.put("offered_from", "installer")
        }
    }

    @Test fun onlyTheInstallerAndRelayApkUrlsAreAllowed() {
        val hash = "a".repeat(64)
        val installer = "https://video.example/android/descargar/1.9.0/$hash.apk"
        // An installer URL passes only with https, host video.example on the default port, no
        // query and no user info. Its path must be /android/descargar/, a version such as 1.9.0,
        // 64 lowercase hex characters and .apk. Each URL in the list breaks one of these rules.
        assertTrue(MediaRoute.allowed(installer.toHttpUrl()))
        for (url in listOf("http://video.example/android/descargar/1.9.0/$hash.apk", "https://evil.example/android/descargar/1.9.0/$hash.apk",
            "https://video.example:8443/android/descargar/1.9.0/$hash.apk", "$installer?x=1", "https://video.example/android/descargar/1.9/$hash.apk",
            "https://video.example/android/descargar/1.9.0/${"A".repeat(64)}.apk", "https://video.example/android/descargar/1.9.0/$hash.zip"))
            assertFalse(url, MediaRoute.allowed(url.toHttpUrl()))
        assertFalse(MediaRoute.allowed("https://user:pw@video.example/android/descargar/1.9.0/$hash.apk".toHttpUrl()))
        // A relay URL passes only on port 8443 with the path /app/<version>/<hash>/apk and no
        // query.
        assertTrue(MediaRoute.allowed("https://relay.example:8443/app/1.9.0/$hash/apk".toHttpUrl()))
        assertFalse(MediaRoute.allowed("https://relay.example/app/1.9.0/$hash/apk".toHttpUrl()))
        assertFalse(MediaRoute.allowed("https://relay.example:8443/app/1.9.0/$hash/apk?x=1".toHttpUrl()))
    }
}
