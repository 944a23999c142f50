package pe.evmedex.imou

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.Recorder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SettingsTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(RuleChain.outerRule(synced()).around(rule))

    private val model get() = ViewModelProvider(rule.activity)[CasaModel::class.java]

    private fun open(section: String) { rule.show(section).performClick() }

    // The switch on the row of [label].
    private fun switchOf(label: String) = rule.show(label).let { rule.onAllNodesWithText(label) }.fetchSemanticsNodes().firstNotNullOf { text ->
        rule.onAllNodes(isToggleable() and SemanticsMatcher("beside $label") { abs(it.boundsInRoot.center.y - text.boundsInRoot.center.y) < 8f })
            .takeIf { it.fetchSemanticsNodes().size == 1 }?.get(0)
    }

    // Each change is made once the screen shows the previous one, as a user would.
    private fun change(expected: Options, tap: () -> Unit) { tap(); rule.waitUntil(5_000) { model.options.value == expected } }

    private fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("casa-periodic").get().single()

    @Test fun optionsAreSavedAndApplied() {
        rule.onNodeWithText("Ajustes").performClick()
        var o = Options()
        open("Descargas y reproducción")
        change(o.copy(cellular = true).also { o = it }) { switchOf("Permitir datos móviles").performClick() }
        change(o.copy(minutes = 60).also { o = it }) { rule.onNodeWithText("60 min").performClick() }
        change(o.copy(parallel = 3).also { o = it }) { rule.onAllNodesWithText("3")[0].performClick() }
        change(o.copy(quality = "light").also { o = it }) { rule.onNodeWithText("Ligera").performClick() }
        change(o.copy(adaptive = false).also { o = it }) { switchOf("Calidad automática según el enlace").performClick() }
        change(o.copy(prefetch = false).also { o = it }) { switchOf("Preparar el siguiente vídeo en caché").performClick() }
        change(o.copy(personFirst = false).also { o = it }) { switchOf("Priorizar personas si existe ese metadato").performClick() }
        // Ejecución is open from the start.
        change(o.copy(parallel = 4).also { o = it }) { rule.show("Originales más rápidos: 3"); rule.onAllNodesWithText("4")[1].performClick() }
        rule.waitFor("✓ 4")
        change(o.copy(quality = "original").also { o = it }) { rule.onAllNodesWithText("Original")[1].performClick() }
        change(o.copy(muteAlerts = true).also { o = it }) { switchOf("Alertas silenciadas").performClick() }
        change(o.copy(muteSummary = true).also { o = it }) { switchOf("Resumen silencioso").performClick() }
        change(o.copy(muteNotices = true).also { o = it }) { switchOf("Preavisos silenciosos").performClick() }
        open("Apariencia y avisos")
        change(o.copy(noticeHours = 24).also { o = it }) { rule.onNodeWithText("24 h").performClick() }
        rule.waitFor("Preaviso de limpieza · 24 h")
        open("Cámaras para sincronizar")
        change(o.copy(cameras = setOf("cochera")).also { o = it }) { switchOf("Cochera").performClick() }
        // Applied at once: the periodic sync runs every 60 minutes on any network.
        rule.waitUntil(5_000) { periodic().periodicityInfo?.repeatIntervalMillis == 3_600_000L && periodic().constraints.requiredNetworkType == NetworkType.CONNECTED }
        change(o.copy(auto = false).also { o = it }) { switchOf("Descargas automáticas").performClick() }
        rule.waitUntil(5_000) { periodic().state == WorkInfo.State.CANCELLED }
        assertEquals(o, runBlocking { repository.preferences.get() })
    }

    @Test fun connectionStatusRefreshes() {
        rule.onNodeWithText("Ajustes").performClick()
        open("Estado de conexión")
        rule.waitFor("Ruta: Directa por Internet")
        val network = Recorder.settings.getJSONObject("network")
        val before = network.toString()
        try {
            network.put("label", "Por el retransmisor").put("detail", "Windows responde a través del retransmisor")
            rule.onNodeWithText("Comprobar conexión").performClick()
            rule.waitFor("Ruta: Por el retransmisor")
            rule.waitFor("Windows responde a través del retransmisor")
            assertTrue(rule.shown("Red del teléfono: ${networkLabel(app)}"))
            rule.onNodeWithText("Mbps", substring = true).assertExists()
        } finally {
            Recorder.settings.put("network", org.json.JSONObject(before))
        }
    }

    @Test fun notificationsPermission() {
        rule.onNodeWithText("Ajustes").performClick()
        open("Apariencia y avisos")
        // Refused through the system dialog, then granted.
        rule.onNodeWithText("Activar notificaciones").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        rule.waitFor("Los preavisos seguirán visibles en Almacenamiento")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("Activar notificaciones").performClick()
        rule.waitFor("Notificaciones habilitadas")
    }
}
