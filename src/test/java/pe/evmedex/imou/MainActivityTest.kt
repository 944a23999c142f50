package pe.evmedex.imou

import android.content.Intent
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    val rule = createEmptyComposeRule()
    @get:Rule val rules = casaRules(rule)

    private fun start(vararg extras: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it, true) } })

    // The colour the theme gives the top bar's title.
    private fun titleIsLight(): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText("Casa").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts[0].layoutInput.style.color.luminance() > 0.5f
    }

    @Test fun startShowsTheCasaScreen() = start().use { scenario ->
        rule.onNodeWithText("Casa").assertExists()
        for (tab in listOf("Inicio", "En vivo", "Vídeos", "Guardados", "Ajustes")) rule.onNodeWithText(tab).assertExists()
        rule.onNodeWithText("Inicio").assertIsSelected()
        scenario.onActivity { assertEquals(Locale("es", "PE"), it.resources.configuration.locales[0]) }
        // Status line, last sync and the polled stats.
        rule.waitFor("Conecta Casa con Google para ver tus grabaciones por Internet")
        rule.waitFor("Última sincronización: Todavía no realizada")
        rule.waitFor("0 vídeos offline · 0 protegidos")
        // The top bar's ↻ asks for a sync; the banner closes with its ×.
        rule.onNodeWithContentDescription("Sincronizar").performClick()
        rule.waitFor("Sincronización solicitada")
        rule.onNodeWithContentDescription("Cerrar aviso").performClick()
        rule.waitUntil(5_000) { !rule.shown("Sincronización solicitada") }
    }

    @Test fun launchExtrasChooseTheTab() {
        start("updates").use { rule.onNodeWithText("Ajustes").assertIsSelected(); rule.waitFor("Actualizaciones de Casa") }
        start("storage").use { rule.waitFor("Almacenamiento"); assertFalse(rule.shown("Actualizaciones de Casa")) }
        // "updates" wins over "storage".
        start("storage", "updates").use { rule.waitFor("Actualizaciones de Casa"); assertFalse(rule.shown("Almacenamiento")) }
    }

    @Test fun themeChoice() = start("updates").use { scenario ->
        // Dark by default; Claro and Sistema apply at once, Sistema following the phone's night mode.
        assertTrue(titleIsLight())
        rule.show("Apariencia y avisos").performClick()
        rule.onNodeWithText("Claro").performClick()
        rule.waitUntil(5_000) { !titleIsLight() }
        rule.onNodeWithText("Sistema").performClick()
        rule.waitFor("✓ Sistema")
        assertFalse(titleIsLight())
        RuntimeEnvironment.setQualifiers("+night")
        scenario.recreate()
        rule.waitUntil(5_000) { titleIsLight() }
        // A theme the app does not know is kept as dark.
        runBlocking { repository.preferences.save(Options(theme = "azul")); assertEquals("dark", repository.preferences.get().theme) }
    }
}
