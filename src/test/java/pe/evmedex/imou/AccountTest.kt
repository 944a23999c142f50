/*
 * Robolectric UI tests of account linking on MainActivity: signing in through the deep link a
 * browser page returns, pairing with a code, and logging out while keeping offline copies.
 * connectAs presses a button, takes the URL of the activity it started, adds a login parameter,
 * reads the redirect target without following it and hands that link back to the activity as a new
 * ACTION_VIEW intent. Both connectAs and pair clear model.message and then wait up to 20 seconds
 * for a new one, so each step's outcome is checked through that message.
 */
package pe.evmedex.imou

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(composeRule)
    /**
     * Looked up on every access from the activity's ViewModelProvider, so it returns the CasaModel
     * the screen itself uses.
     */
    private val model get() = ViewModelProvider(composeRule.activity)[CasaModel::class.java]

    private fun click(text: String) = composeRule.show(text).performClick()

    /** Presses [button], signs in as [login] in the browser and hands the returning link to the activity. */
    private fun connectAs(login: String, button: String) {
        // Emptying the message first lets the wait below notice the reply to this attempt instead
        // of an older message.
        model.message = ""
        click(button)
        // The click's started intent carries the sign-in URL; appending "&login=" only forms a
        // valid parameter if that URL already has a query string.
        val page = URL("${shadowOf(composeRule.activity).nextStartedActivity.data}&login=$login").openConnection() as HttpURLConnection
        // Redirects stay off so the Location header, the app link, can be read instead of being
        // followed.
        page.instanceFollowRedirects = false
        val link = Uri.parse(page.getHeaderField("Location"))
        composeRule.runOnUiThread {
            val launch = composeRule.activity.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(composeRule.activity, Intent(Intent.ACTION_VIEW, link))
            // ActivityScenario finds its activity by the launch intent, which the app swaps.
            composeRule.activity.intent = launch
        }
        composeRule.waitUntil(20_000) { model.message.isNotEmpty() }
    }

    private fun pair(code: String) {
        model.message = ""
        model.pair(code)
        composeRule.waitUntil(20_000) { model.message.isNotEmpty() }
    }

    @Test fun connectWithGoogleThroughTheDeepLink() {
        connectAs(ADMIN, "Conectar con Google")
        assertEquals("Casa conectada · grabaciones por Internet, sin Tailscale", model.message)
        assertEquals(ADMIN to ADMIN, repository.sessions.login() to runBlocking { repository.dao.meta("owner") })
        // After linking, exactly one work entry exists under the unique name casa-periodic.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("casa-periodic").get().size)
        composeRule.onNodeWithText("Ajustes").performClick()
        click("Cuenta y servidor")
        // A second sign-in as another account is refused, and the stored login stays the first
        // account's.
        connectAs(VIEWER, "Entrar / cambiar cuenta")
        assertTrue(model.message.startsWith("La biblioteca offline pertenece a $ADMIN"))
        assertEquals(ADMIN, repository.sessions.login())
    }

    @Test fun pairWithACode() {
        pair(ADMIN_CODE)
        assertEquals("Aplicación vinculada. Sincronización iniciada" to ADMIN, model.message to repository.sessions.login())
        assertEquals(ADMIN, runBlocking { repository.dao.meta("owner") })
    }

    @Test fun logoutKeepsOfflineCopies() {
        pair(ADMIN_CODE)
        // With cellular allowed, a manual sync downloads clips, six of which get a local path.
        runBlocking { repository.preferences.save(Options(cellular = true)); repository.sync(true) }
        val offline = runBlocking { repository.dao.all() }.filter { it.localPath.isNotBlank() }.toSet()
        assertEquals(6, offline.size)
        composeRule.onNodeWithText("Ajustes").performClick()
        click("Cerrar sesión (conserva vídeos offline)")
        // Logout is asynchronous, so the test waits for linked to become false.
        composeRule.waitUntil(20_000) { !model.linked }
        assertNull(repository.sessions.token())
        // Every offline file still exists and the rows pointing to them are unchanged.
        assertTrue(offline.all { File(it.localPath).isFile })
        assertEquals(offline, runBlocking { repository.dao.all() }.filter { it.localPath.isNotBlank() }.toSet())
        // Only the same account can reattach the library.
        pair(VIEWER_CODE)
        // A code for another account is refused and no token is stored.
        assertTrue(model.message.startsWith("Esta biblioteca pertenece a otra cuenta"))
        assertNull(repository.sessions.token())
        pair(ADMIN_CODE)
        assertEquals(ADMIN, repository.sessions.login())
    }
}
