package pe.evmedex.imou

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The admin paired and synced with [options] (after [before]), as on a phone in use. */
fun pairAndSync(options: Options = Options(), before: () -> Unit = {}) = runBlocking {
    repository.pair(ADMIN_CODE); repository.preferences.save(options); before(); repository.sync(true)
}
fun start(vararg extras: String) = start(Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it, true) } })
fun start(intent: Intent): ActivityScenario<MainActivity> = ActivityScenario.launch(intent)
// Scroll the list to a text, look for it, wait for it, tap it.
fun ComposeTestRule.show(text: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)).let { onAllNodesWithText(text).onFirst() }
fun ComposeTestRule.shown(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = waitUntil(10_000) { shown(text, substring) }
fun ComposeTestRule.gone(text: String) = waitUntil(10_000) { !shown(text) }
fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performClick()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ScreenTest {
    val rule = createEmptyComposeRule()
    @get:Rule val rules = casaRules(rule)

    private fun filters() { rule.show("Filtros"); if (!rule.shown("Buscar")) rule.tap("Filtros") }
    private fun period(from: String, to: String) { filters(); rule.tap("$from ▾"); rule.tap(to) }
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    // The 11th of March has twelve archive recordings, at a quarter past each even hour.
    private fun search(summary: String, shows: Int, hides: Int) {
        rule.tap("Buscar"); rule.waitFor("Todas las lentes · 2026-03-11 · $summary")
        rule.waitFor("11/03/2026 %02d:15:00".format(shows)); assertFalse(rule.shown("11/03/2026 %02d:15:00".format(hides)))
    }

    @Test fun browseAndFilterRecordings() = pairAndSync().let { start() }.use {
        // Inicio: stats, latest clips, cameras; a camera opens Vídeos narrowed to it.
        rule.waitFor("0 vídeos offline · 0 protegidos"); rule.show("15/03/2026 12:10:00")
        rule.onNode(hasText("Patio") and hasText("Activa · ver vídeos")).performClick()
        rule.waitFor("Patio · Todos los días · Todo el día"); rule.waitFor("14/03/2026 08:15:00"); assertFalse(rule.shown("14/03/2026 13:05:00"))
        filters(); rule.tap("Patio ▾"); rule.tap("Todas las lentes"); rule.waitFor("14/03/2026 13:05:00")
        // A day from the picker brings the recorder's archive; twelve, so the footer loads more.
        rule.tap("Elegir fecha")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2026, 2, 11); getButton(BUTTON_POSITIVE).performClick() }
        ShadowLooper.idleMainLooper()
        search("Todo el día", 22, 99); rule.show("11/03/2026 00:15:00")
        period("Todo el día", "Entre dos horas")
        field("Hasta HH:mm", "13:00"); rule.tap("Buscar"); rule.waitFor("Elige dos horas distintas")
        field("Hasta HH:mm", "25:00"); rule.tap("Buscar"); rule.waitFor("Revisa la fecha", true)
        field("Desde HH:mm", "01:00"); field("Hasta HH:mm", "03:00"); search("01:00–03:00", 2, 4)
        period("Entre dos horas", "Desde una hora"); field("Desde HH:mm", "20:00"); search("Desde 20:00", 22, 18)
        period("Desde una hora", "Una hora completa"); rule.tap("Hora completa · 20:00 ▾"); rule.tap("14:00–14:59 · 2 p. m.")
        search("14:00 · una hora", 14, 22)
        // Descargas lists every clip not removed, whatever Vídeos filters; Guardados only protected ones.
        rule.tap("Inicio"); rule.tap("📥 Descargas"); rule.waitFor("15/03/2026 12:10:00")
        rule.tap("Guardados"); rule.waitFor("No hay clips con estos filtros")
        rule.tap("Vídeos"); filters(); rule.onNodeWithContentDescription("Limpiar filtros").performClick()
        rule.waitFor("Todas las lentes · Todos los días · Todo el día"); rule.waitFor("15/03/2026 12:10:00")
    }

    @Test fun searchRules() {
        // Times count, as HH:mm, only where the period uses them; a range may cross midnight, from the day before when no date is set.
        fun s(date: String, start: String, end: String, p: String) = RecordingSearch(date, start, end, RecordingPeriod.valueOf(p))
        assertEquals(listOf(null, null, "Revisa la fecha y las horas. Usa HH:mm, por ejemplo 13:00"), listOf(s("", "mal", "", "ALL"), s("", "13:00", "", "FROM"), s("", "13:00:00", "", "HOUR")).map { it.error() })
        val clip = Clip("396fa074feff6f6d6aee648f8116673a", "patio", "2026-03-11T00:30:00-05:00", durationMs = 60_000)
        assertEquals(listOf(true, true, false), listOf("", "2026-03-10", "2026-03-11").map { s(it, "23:00", "01:00", "BETWEEN").matches(clip) })
    }
}
