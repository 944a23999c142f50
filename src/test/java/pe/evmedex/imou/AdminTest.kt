package pe.evmedex.imou

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(RuleChain.outerRule { base, d ->
        object : Statement() { override fun evaluate() { runBlocking { repository.pair(if (d.methodName.startsWith("viewer")) VIEWER_CODE else ADMIN_CODE) }; base.evaluate() } }
    }.around(composeRule))
    private val model get() = ViewModelProvider(composeRule.activity)[CasaModel::class.java]

    private fun camera(id: String): JSONObject = runBlocking { repository.api.request("/portal/cameras") }.getJSONArray("cameras")
        .let { list -> (0 until list.length()).map(list::getJSONObject).first { it.getString("id") == id } }

    private fun show(text: String) {
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        composeRule.onNodeWithText(text).performClick()
    }

    private fun until(condition: () -> Boolean) = composeRule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test fun adminToolsFromAjustes() {
        try { until { model.features.role == "admin" } } finally { model.features.let { println("FEAT ${it.role} ${it.error} ${it.route} ${it.refreshing} ${it.measuredAt} ${model.message}") } }
        composeRule.onNodeWithText("Ajustes").performClick()
        show("Herramientas de administrador")
        try { until { model.features.cameraConfig.has("cameras") && model.features.light.length() > 0 } } finally { model.features.let { println("ADM ${it.error} ${it.users} ${it.light} ${it.cameraConfig}") } }
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("luis.casa@gmail.com · viewer"))
        val keep = runBlocking { repository.api.request("/portal/light") }.getBoolean("prepare_on_demand")
        // The first switch after "Versión ligera" is its first setting, prepare_on_demand.
        composeRule.onAllNodes(isToggleable() and hasAnySibling(hasText("Versión ligera"))).onFirst().performClick()
        try { until { model.features.light.optBoolean("prepare_on_demand") != keep } } finally { println("LIGHT keep=$keep ${model.features.light} err=${model.features.error} srv=${runBlocking { repository.api.request("/portal/light") }}") }
        val pan = camera("patio").getInt("pan")
        show("Patio")
        show("→")
        until { !model.features.ptzBusy }
        assertEquals(pan + 10, camera("patio").getInt("pan"))
        composeRule.onNodeWithText("Nombre").performTextReplacement("Jardín")
        composeRule.onNodeWithText("Número de serie").performTextReplacement("IMOU-3C8E21")
        composeRule.onNodeWithText("Clave del dispositivo").performTextReplacement("L8K2Q9")
        show("Agregar cámara")
        until { model.message.startsWith("Cámara incorporada: jardin") }
        show("Sala")
        composeRule.onNodeWithText("Clave del dispositivo").performTextReplacement("S4L4Z9")
        show("Activar cámara seleccionada")
        until { model.message == "Cámara incorporada" }
        assertEquals(true, camera("sala").getBoolean("enabled"))
    }
}
