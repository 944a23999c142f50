/*
 * Robolectric UI tests of the admin tools, run against a repository paired as admin, or as viewer
 * for tests whose names start with "viewer". until idles the main looper on each poll so posted
 * work runs before the condition is read again, and camera reads one camera's live JSON from the
 * server by id. The tests change a light-version setting, pan a camera and add and enable cameras
 * through the screen, check that a viewer gets no admin section, and check that PTZ moves are held
 * back while ptzBusy is set but a stop still goes through.
 */
package pe.evmedex.imou

import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    // Paired before the start (tests named viewer… as the viewer), so the start's refresh reads the role.
    @get:Rule val rules = casaRules(composeRule) { test ->
        repository.pair(if (test.methodName.startsWith("viewer")) VIEWER_CODE else ADMIN_CODE)
    }
    private val features get() = ViewModelProvider(composeRule.activity)[CasaModel::class.java].features
    private val message get() = ViewModelProvider(composeRule.activity)[CasaModel::class.java].message

    private fun until(condition: () -> Boolean) = composeRule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * performScrollToNode needs exactly one scrollable node and throws AssertionError when no item
     * has the text.
     */
    private fun scrollTo(text: String) = composeRule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    private fun click(text: String) = composeRule.show(text).performClick()

    /**
     * first throws NoSuchElementException when no camera has this id.
     */
    private fun camera(id: String): JSONObject = runBlocking { repository.api.request("/portal/cameras") }.getJSONArray("cameras")
        .let { list -> (0 until list.length()).map(list::getJSONObject).first { it.getString("id") == id } }

    @Test fun adminToolsFromAjustes() {
        until { features.role == "admin" }
        composeRule.onNodeWithText("Ajustes").performClick()
        click("Herramientas de administrador")
        // The section is only scrolled once both camera config and light settings have loaded.
        until { features.cameraConfig.has("cameras") && features.light.length() > 0 }
        scrollTo("luis.casa@gmail.com · viewer")
        // The server value is read before the toggle so the test can check it was inverted.
        val prepare = runBlocking { repository.api.request("/portal/light") }.getBoolean("prepare_on_demand")
        scrollTo("resolution: 640x360")
        // The first switch after "Versión ligera" is its first setting, prepare_on_demand.
        composeRule.onAllNodes(isToggleable() and hasAnySibling(hasText("Versión ligera"))).onFirst().performClick()
        until { features.light.optBoolean("prepare_on_demand") != prepare }
        assertEquals(!prepare, runBlocking { repository.api.request("/portal/light") }.getBoolean("prepare_on_demand"))
        val pan = camera("patio").getInt("pan")
        click("Patio")
        click("→")
        until { !features.ptzBusy }
        // One press of the right arrow raises the server's pan by 10.
        assertEquals(pan + 10, camera("patio").getInt("pan"))
        composeRule.onNodeWithText("Nombre").performTextReplacement("Jardín")
        composeRule.onNodeWithText("Número de serie").performTextReplacement("IMOU-3C8E21")
        composeRule.onNodeWithText("Clave del dispositivo").performTextReplacement("L8K2Q9")
        click("Agregar cámara")
        // Adding a camera is confirmed only through the model's message.
        until { message.startsWith("Cámara incorporada: jardin.") }
        click("Sala")
        composeRule.onNodeWithText("Clave del dispositivo").performTextReplacement("S4L4Z9")
        click("Activar cámara seleccionada")
        until { message == "Cámara incorporada" }
        assertTrue(camera("sala").getBoolean("enabled"))
    }

    @Test fun viewerSeesNoAdminTools() {
        // A positive measuredAt marks that the features were fetched, so the role can be checked.
        until { features.measuredAt > 0 }
        assertEquals("viewer", features.role)
        composeRule.onNodeWithText("Ajustes").performClick()
        scrollTo("Cerrar sesión (conserva vídeos offline)")
        // Scrolling searches the whole list and finds no admin tools.
        assertThrows(AssertionError::class.java) { scrollTo("Herramientas de administrador") }
    }

    @Test fun ptzMovesWaitForTheOneInFlightButStopGoesThrough() {
        until { features.role == "admin" }
        val pan = camera("patio").getInt("pan")
        val tilt = camera("patio").getInt("tilt")
        // Setting the flag by hand makes the model act as if a move were still running.
        features.ptzBusy = true // as while a move is in flight
        features.ptz("patio", "left")
        features.ptz("patio", "up")
        features.ptz("patio", "stop")
        // Only the stop was sent; it clears the flag when it ends.
        until { !features.ptzBusy }
        // With the flag cleared by the stop, this move is sent.
        features.ptz("patio", "right")
        until { !features.ptzBusy }
        assertEquals(pan + 10, camera("patio").getInt("pan"))
        // An unchanged tilt shows that the held-back "up" was never sent, just as the pan change
        // of 10 shows "left" was not.
        assertEquals(tilt, camera("patio").getInt("tilt"))
    }
}
