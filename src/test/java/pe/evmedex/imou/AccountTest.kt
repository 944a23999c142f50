package pe.evmedex.imou

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(composeRule)

    init { isolated() }

    private val model get() = ViewModelProvider(composeRule.activity)[CasaModel::class.java]

    /** The browser's part: the sign-in page of [start], where the user picks [login], answers with the app's link. */
    private fun signIn(start: Uri, login: String): Uri {
        val page = URL("$start&login=$login").openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        assertEquals(302, page.responseCode)
        return Uri.parse(page.getHeaderField("Location")).also { page.disconnect() }
    }

    /** Presses "Conectar con Google", signs in as [login] and hands the returning link to the running activity. */
    private fun connectAs(login: String) {
        composeRule.onNodeWithText("Conectar con Google").performClick()
        val browser = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val link = signIn(browser.data!!, login)
        composeRule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(composeRule.activity, Intent(Intent.ACTION_VIEW, link))
        }
    }

    @Test fun connectWithGoogleThroughTheDeepLink() {
        connectAs(ADMIN)
        composeRule.waitUntil(20_000) { model.message.isNotEmpty() }
        assertEquals("Casa conectada · grabaciones por Internet, sin Tailscale", model.message)
        assertEquals(ADMIN, repository.sessions.login())
        assertEquals(ADMIN, runBlocking { repository.dao.meta("owner") })
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("casa-periodic").get().isNotEmpty())
        // Another Google account is refused: the library stays with its owner.
        model.message = ""
        composeRule.waitForIdle()
        connectAs(VIEWER)
        composeRule.waitUntil(20_000) { model.message.isNotEmpty() }
        assertTrue(model.message, model.message.startsWith("La biblioteca offline pertenece a $ADMIN"))
        assertEquals(ADMIN, repository.sessions.login())
    }

    @Test fun pairWithACode() {
        model.pair(ADMIN_CODE)
        composeRule.waitUntil(20_000) { model.message.isNotEmpty() }
        println("PAIRMSG " + model.message + " linked " + model.linked + " token " + repository.sessions.token())
        assertEquals("Aplicación vinculada. Sincronización iniciada", model.message)
        assertEquals(ADMIN, repository.sessions.login())
        model.message = ""
        model.pair(VIEWER_CODE)
        composeRule.waitUntil(20_000) { model.message.isNotEmpty() }
        assertTrue(model.message, model.message.startsWith("Esta biblioteca pertenece a otra cuenta"))
        assertEquals(ADMIN, repository.sessions.login())
    }

    @Test fun logoutKeepsOfflineCopies() {
        println("START same " + (model.r === repository) + " modelapp " + (model.getApplication<CasaApplication>() === app) + " actapp " + (composeRule.activity.application === app) + " " + System.identityHashCode(model.getApplication()) + " " + System.identityHashCode(app) + " modeltoken " + model.r.sessions.token() + " linked " + model.linked + " token " + repository.sessions.token() + " " + app.filesDir)
        runBlocking { repository.preferences.save(Options(cellular = true)) }
        model.pair(ADMIN_CODE)
        composeRule.waitUntil(20_000) { model.linked }
        println("LOGMSG " + model.message + " linked " + model.linked + " token " + repository.sessions.token())
        runBlocking { repository.sync(true); repository.preferences.save(Options()) }
        val offline = runBlocking { repository.dao.all() }.filter { it.localPath.isNotBlank() }
        assertEquals(6, offline.size)
        composeRule.onNodeWithText("Ajustes").performClick()
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Cerrar sesión (conserva vídeos offline)"))
        composeRule.onNodeWithText("Cerrar sesión (conserva vídeos offline)").performClick()
        composeRule.waitUntil(20_000) { !model.linked }
        assertNull(repository.sessions.token())
        assertTrue(offline.all { File(it.localPath).isFile })
        assertEquals(offline, runBlocking { repository.dao.all() }.filter { it.localPath.isNotBlank() })
        // Only the same account can reattach the library.
        model.pair(VIEWER_CODE)
        composeRule.waitUntil(20_000) { model.message.startsWith("Esta biblioteca pertenece a otra cuenta") }
        assertNull(repository.sessions.token())
        model.pair(ADMIN_CODE)
        composeRule.waitUntil(20_000) { model.linked }
        assertEquals(ADMIN, repository.sessions.login())
    }
}
