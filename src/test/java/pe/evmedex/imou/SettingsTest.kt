/*
 * Drives the settings screen of a paired, synced app through Compose and checks that each choice
 * reaches the view model, the saved preferences, the periodic sync work, the connection status and
 * the notification permission request. The `@Before` step pairs, syncs and starts `MainActivity`
 * with the "updates" extra set to true; `@After` closes it. Every option change goes through
 * `set`, which updates the expected `Options` in `o` and then waits for the model to match.
 * Because `o` accumulates, the steps in `optionsAreSavedAndApplied` depend on their order, and the
 * final check compares the whole accumulated value with what was stored.
 */
package pe.evmedex.imou

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.PERMISSION_DENIED
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.*
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.Recorder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SettingsTest {
    val rule = createEmptyComposeRule()
    @get:Rule val rules = casaRules(rule)
    private lateinit var screen: ActivityScenario<MainActivity>
    @Before fun open() { pairAndSync(); screen = start("updates") }
    @After fun close() = screen.close()
    /**
     * `onActivity` runs the block on the activity and returns before this does, so `r` is filled
     * by then. A null result throws at `r!!`.
     */
    private fun <T> activity(f: (MainActivity) -> T): T { var r: T? = null; screen.onActivity { r = f(it) }; return r!! }

    private fun open(section: String) = rule.show(section).performClick()
    private var o = Options()
    // One change through the screen, once the screen shows the one before.
    private fun set(f: Options.() -> Options, tap: () -> Unit) {
        // The wait compares the model's whole `Options` with the accumulated `o`. A tap that
        // changed some other field, or changed nothing, times out after five seconds.
        o = o.f(); tap(); rule.waitUntil(5_000) { activity { ViewModelProvider(it)[CasaModel::class.java].options.value } == o }
    }
    private fun pick(text: String, i: Int = 0, f: Options.() -> Options) = set(f) { rule.show(text); rule.onAllNodesWithText(text)[i].performClick() }
    private fun toggle(label: String, f: Options.() -> Options) = set(f) {
        // The toggle is found through its label's row. This is the vertical centre of the label's
        // bounds in root coordinates.
        val row = rule.show(label).fetchSemanticsNode().boundsInRoot.center.y
        // The switch is the toggleable node whose centre lies within 8 px of that row, for example
        // a label at y=412 and a switch at y=418.
        rule.onNode(isToggleable() and SemanticsMatcher(label) { abs(it.boundsInRoot.center.y - row) < 8f }).performClick()
    }
    /**
     * `single()` fails unless exactly one work entry exists under the unique name "casa-periodic".
     */
    private fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("casa-periodic").get().single()

    @Test fun optionsAreSavedAndApplied() {
        open("Descargas y reproducción")
        toggle("Permitir datos móviles") { copy(cellular = true) }
        pick("60 min") { copy(minutes = 60) }
        pick("3") { copy(parallel = 3) }
        pick("Ligera") { copy(quality = "light") }
        toggle("Calidad automática según el enlace") { copy(adaptive = false) }
        toggle("Preparar el siguiente vídeo en caché") { copy(prefetch = false) }
        toggle("Priorizar personas si existe ese metadato") { copy(personFirst = false) }
        // Ejecución, open from the start, repeats parallel and quality.
        pick("4", 1) { copy(parallel = 4) }
        pick("Original", 1) { copy(quality = "original") }
        toggle("Alertas silenciadas") { copy(muteAlerts = true) }
        toggle("Resumen silencioso") { copy(muteSummary = true) }
        toggle("Preavisos silenciosos") { copy(muteNotices = true) }
        open("Apariencia y avisos"); pick("24 h") { copy(noticeHours = 24) }
        open("Cámaras para sincronizar"); toggle("Cochera") { copy(cameras = setOf("cochera")) }
        // Applied at once to the periodic sync.
        rule.waitUntil(5_000) { periodic().run { periodicityInfo?.repeatIntervalMillis == 3_600_000L && constraints.requiredNetworkType == NetworkType.CONNECTED } }
        toggle("Descargas automáticas") { copy(auto = false) }
        rule.waitUntil(5_000) { periodic().state == WorkInfo.State.CANCELLED }
        // The stored preferences must equal every change made above, including `auto = false`,
        // which cancelled the periodic work.
        assertEquals(o, runBlocking { repository.preferences.get() })
    }

    @Test fun connectionStatusRefreshes() {
        open("Estado de conexión"); rule.waitFor("Ruta: Directa por Internet"); rule.waitFor("Comprobar conexión")
        val before = Recorder.settings.getJSONObject("network")
        try {
            // `Recorder` settings are shared by all tests, so the original "network" object saved
            // just before is put back in `finally`, even when a wait fails.
            Recorder.settings.put("network", JSONObject().put("label", "Relé").put("detail", "Por el retransmisor"))
            rule.tap("Comprobar conexión"); rule.waitFor("Ruta: Relé"); rule.waitFor("Por el retransmisor"); rule.waitFor("Mbps", true)
        } finally { Recorder.settings.put("network", before) }
    }

    @Test fun notificationsPermission() {
        // Refused in the system's dialog, then granted.
        open("Apariencia y avisos"); rule.tap("Activar notificaciones")
        // Robolectric records the request made by the "Activar notificaciones" tap; its code and
        // permission list are passed back unchanged below.
        val asked = activity { shadowOf(it).lastRequestedPermission }
        assertEquals(listOf(POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Feeding a denial through the activity's own result callback exercises the refused path
        // without a system dialog.
        activity { it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED)) }
        rule.waitFor("Los preavisos seguirán visibles", true)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        rule.tap("Activar notificaciones"); rule.waitFor("Notificaciones habilitadas")
    }
}
