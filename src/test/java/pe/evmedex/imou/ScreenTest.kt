package pe.evmedex.imou

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The admin paired and synced with [options] (after [before]), as on a phone in use. */
fun pairAndSync(options: Options = Options(), before: () -> Unit = {}) = runBlocking {
    repository.pair(ADMIN_CODE); repository.preferences.save(options); before(); repository.sync(true)
}

/** [pairAndSync] before the screen opens. */
fun synced() = TestRule { base, _ -> object : Statement() { override fun evaluate() { pairAndSync(); base.evaluate() } } }

/** Scrolls the screen's list to the item showing [text]. */
fun ComposeTestRule.show(text: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)).let { onAllNodesWithText(text).onFirst() }

fun ComposeTestRule.shown(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = waitUntil(10_000) { shown(text, substring) }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ScreenTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(RuleChain.outerRule(synced()).around(rule))

    private fun search(expectSummary: String) {
        rule.onNodeWithText("Buscar").performClick()
        rule.waitFor(expectSummary)
    }

    private fun openFilters() { rule.show("Filtros"); if (!rule.shown("Buscar")) rule.onNodeWithText("Filtros").performClick() }

    @Test fun browseAndFilterRecordings() {
        rule.waitFor("0 vídeos offline · 0 protegidos")
        rule.show("Últimos clips")
        // A camera on Inicio opens Vídeos narrowed to its lens.
        rule.onNode(hasText("Patio") and hasText("Activa · ver vídeos")).performClick()
        rule.waitFor("Patio · Todos los días · Todo el día")
        assertTrue(rule.shown("14/03/2026 08:15:00"))
        assertFalse(rule.shown("14/03/2026 13:05:00"))
        openFilters()
        rule.onNodeWithText("Patio ▾").performClick()
        rule.onNodeWithText("Todas las lentes").performClick()
        rule.waitFor("14/03/2026 13:05:00")
        // The date picker, then the recorder's archive of that day, twelve clips: the footer loads beyond the first ten.
        rule.onNodeWithText("Elegir fecha").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2026, 2, 11); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        search("Todas las lentes · 2026-03-11 · Todo el día")
        rule.waitFor("11/03/2026 22:15:00")
        rule.show("11/03/2026 00:15:00")
        assertFalse(rule.shown("14/03/2026 13:05:00"))
        // Between two hours, with its validation messages.
        openFilters()
        rule.onNodeWithText("Todo el día ▾").performClick()
        rule.onNodeWithText("Entre dos horas").performClick()
        rule.onNodeWithText("Hasta HH:mm").performTextReplacement("13:00")
        rule.onNodeWithText("Buscar").performClick()
        rule.waitFor("Elige dos horas distintas")
        openFilters()
        rule.onNodeWithText("Hasta HH:mm").performTextReplacement("25:00")
        rule.onNodeWithText("Buscar").performClick()
        rule.waitFor("Revisa la fecha y las horas. Usa HH:mm, por ejemplo 13:00")
        openFilters()
        rule.onNodeWithText("Desde HH:mm").performTextReplacement("01:00")
        rule.onNodeWithText("Hasta HH:mm").performTextReplacement("03:00")
        search("Todas las lentes · 2026-03-11 · 01:00–03:00")
        rule.waitFor("11/03/2026 02:15:00")
        assertFalse(rule.shown("11/03/2026 04:15:00"))
        // From an hour on.
        openFilters()
        rule.onNodeWithText("Entre dos horas ▾").performClick()
        rule.onNodeWithText("Desde una hora").performClick()
        rule.onNodeWithText("Desde HH:mm").performTextReplacement("20:00")
        search("Todas las lentes · 2026-03-11 · Desde 20:00")
        rule.waitFor("11/03/2026 22:15:00")
        assertFalse(rule.shown("11/03/2026 18:15:00"))
        // One whole hour, picked from the menu.
        openFilters()
        rule.onNodeWithText("Desde una hora ▾").performClick()
        rule.onNodeWithText("Una hora completa").performClick()
        rule.onNodeWithText("Hora completa · 20:00 ▾").performClick()
        rule.onNodeWithText("14:00–14:59 · 2 p. m.").performClick()
        search("Todas las lentes · 2026-03-11 · 14:00 · una hora")
        rule.waitFor("11/03/2026 14:15:00")
        assertFalse(rule.shown("11/03/2026 22:15:00"))
        // Descargas lists every clip not removed, whatever Vídeos filters; Guardados only protected ones.
        rule.onNodeWithText("Inicio").performClick()
        rule.onNodeWithText("📥 Descargas").performClick()
        rule.waitFor("15/03/2026 12:10:00")
        rule.onNodeWithText("Guardados").performClick()
        rule.waitFor("No hay clips con estos filtros")
        // Reset brings every filter back.
        rule.onNodeWithText("Vídeos").performClick()
        openFilters()
        rule.onNodeWithContentDescription("Limpiar filtros").performClick()
        rule.waitFor("Todas las lentes · Todos los días · Todo el día")
        rule.waitFor("15/03/2026 12:10:00")
    }

    @Test fun searchValidationAndMatching() {
        val format = "Revisa la fecha y las horas. Usa HH:mm, por ejemplo 13:00"
        assertNull(RecordingSearch(start = "mal", end = "mal").error())
        assertEquals(format, RecordingSearch(date = "2026-02-30").error())
        assertEquals(format, RecordingSearch(start = "7:00", period = RecordingPeriod.FROM).error())
        assertEquals(format, RecordingSearch(start = "13:00:00", period = RecordingPeriod.HOUR).error())
        assertNull(RecordingSearch(start = "13:00", end = "mal", period = RecordingPeriod.FROM).error())
        assertEquals(format, RecordingSearch(start = "13:00", end = "24:00", period = RecordingPeriod.BETWEEN).error())
        assertEquals("Elige dos horas distintas", RecordingSearch(start = "13:00", end = "13:00", period = RecordingPeriod.BETWEEN).error())
        // A range across midnight: without a date it also counts from the day before.
        val late = Clip("396fa074feff6f6d6aee648f8116673a", "patio", "2026-03-11T00:30:00-05:00", durationMs = 60_000)
        assertTrue(RecordingSearch(start = "23:00", end = "01:00", period = RecordingPeriod.BETWEEN).matches(late))
        assertTrue(RecordingSearch("2026-03-10", "23:00", "01:00", RecordingPeriod.BETWEEN).matches(late))
        assertFalse(RecordingSearch("2026-03-11", "23:00", "01:00", RecordingPeriod.BETWEEN).matches(late))
        // Half-open ranges: a clip ending at the start of the hour is outside it; a bad search matches nothing.
        assertFalse(RecordingSearch("2026-03-11", "00:31", period = RecordingPeriod.HOUR).matches(late))
        assertTrue(RecordingSearch("2026-03-11", "00:00", period = RecordingPeriod.HOUR).matches(late))
        assertFalse(RecordingSearch("2026-03-11", "00:00", "00:00", RecordingPeriod.BETWEEN).matches(late))
    }
}
