package pe.evmedex.imou

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(RuleChain.outerRule { base, _ ->
        object : Statement() { override fun evaluate() { runBlocking { repository.pair(ADMIN_CODE) }; base.evaluate() } }
    }.around(composeRule))

    private fun until(condition: () -> Boolean) = composeRule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test fun checkDownloadAndInstallFromAjustes() {
        try { until { println("COND ${System.currentTimeMillis()} ${repository.updates.status} ${repository.updates.available}"); repository.updates.available != null } } finally { println("STATUS ${repository.updates.status} busy=${repository.updates.busy}") }
        println("T ${System.currentTimeMillis()} 29")
        composeRule.onNodeWithText("Ajustes").performClick()
        println("T ${System.currentTimeMillis()} 31")
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Buscar actualizaciones"))
        println("T ${System.currentTimeMillis()} 33")
        composeRule.onNodeWithText("Buscar actualizaciones").performClick()
        println("T ${System.currentTimeMillis()} 35")
        until { !repository.updates.busy }
        println("T ${System.currentTimeMillis()} 37")
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Descargar actualización"))
        println("T ${System.currentTimeMillis()} 39")
        composeRule.onNodeWithText("Descargar actualización").performClick()
        println("T ${System.currentTimeMillis()} 41")
        try { until { repository.updates.ready } } finally { println("STATUS2 ${repository.updates.status} busy=${repository.updates.busy} linked=${composeRule.activity.let { androidx.lifecycle.ViewModelProvider(it)[CasaModel::class.java].linked }}") }
        println("T ${System.currentTimeMillis()} 43")
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Instalar en este celular"))
        println("T ${System.currentTimeMillis()} 45")
        composeRule.onNodeWithText("Instalar en este celular").performClick()
        println("T ${System.currentTimeMillis()} 47")
        val intent = shadowOf(composeRule.activity).nextStartedActivity
        println("INTENT $intent ${intent?.data} ${intent?.type}")
        println("T ${System.currentTimeMillis()} 50")
        assertEquals(Intent.ACTION_VIEW, intent.action)
        println("T ${System.currentTimeMillis()} 52")
    }
}
