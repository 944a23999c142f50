/*
 * Launches MainActivity on a tall 411 by 2000 dp screen so the whole home screen is laid out. It
 * checks the tabs, the es-PE locale, the sync banner, the launch extras that choose a tab and the
 * theme choice. The empty compose rule attaches to each activity that start launches, and use
 * closes that scenario at the end.
 */
package pe.evmedex.imou

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions.GetTextLayoutResult
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import java.util.Locale
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    val rule = createEmptyComposeRule()
    @get:Rule val rules = casaRules(rule)

    // Whether the theme draws the top bar's title in a light colour.
    private fun titleIsLight() = mutableListOf<TextLayoutResult>().also { l -> rule.onNodeWithText("Casa").performSemanticsAction(GetTextLayoutResult) { it(l) } }[0].layoutInput.style.color.luminance() > 0.5f

    /**
     * Tabs, selection and locale are asserted at once, while the status lines are awaited with
     * waitFor.
     */
    @Test fun startShowsTheCasaScreen() = start().use { scenario ->
        for (tab in listOf("Inicio", "En vivo", "Vídeos", "Guardados", "Ajustes")) rule.onNodeWithText(tab).assertExists()
        rule.onNodeWithText("Inicio").assertIsSelected()
        scenario.onActivity { assertEquals(Locale("es", "PE"), it.resources.configuration.locales[0]) }
        for (line in listOf("Conecta Casa con Google para ver", "Última sincronización: Todavía no realizada", "0 vídeos offline · 0 protegidos")) rule.waitFor(line, true)
        // The top bar's ↻ asks for a sync; the banner closes with its ×.
        rule.onNodeWithContentDescription("Sincronizar").performClick(); rule.waitFor("Sincronización solicitada")
        rule.onNodeWithContentDescription("Cerrar aviso").performClick(); rule.gone("Sincronización solicitada")
    }

    @Test fun launchExtrasChooseTheTab() {
        start("storage").use { rule.waitFor("Almacenamiento") }
        // "updates" (Ajustes) is read before "storage" (Espacio).
        start("storage", "updates").use { rule.onNodeWithText("Ajustes").assertIsSelected(); rule.waitFor("Actualizaciones de Casa"); assertFalse(rule.shown("Almacenamiento")) }
    }

    /**
     * start("updates") opens Ajustes, where the appearance section is found.
     */
    @Test fun themeChoice() = start("updates").use { scenario ->
        // Dark at first; Claro and Sistema apply at once, Sistema following the phone's night mode.
        assertTrue(titleIsLight())
        // Claro must darken the title without a restart, so the check polls for up to five
        // seconds.
        rule.show("Apariencia y avisos").performClick(); rule.tap("Claro"); rule.waitUntil(5_000) { !titleIsLight() }
        rule.tap("Sistema"); rule.waitFor("✓ Sistema"); assertFalse(titleIsLight())
        // Adding the night qualifier and recreating switches the phone to night mode; with Sistema
        // chosen the title turns light again.
        RuntimeEnvironment.setQualifiers("+night"); scenario.recreate(); rule.waitUntil(5_000) { titleIsLight() }
    }
}
