package pe.evmedex.imou

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StorageScreenTest {
    val rule = createEmptyComposeRule()
    @get:Rule val rules = casaRules(rule)

    private fun clips() = runBlocking { repository.dao.all() }

    private fun espacio() { rule.onNodeWithText("Inicio").performClick(); rule.show("💾 Espacio").performClick(); rule.waitFor("Almacenamiento") }

    @Test fun expiringCopiesFromTheStorageNotice() {
        // Other files fill 230 MB of a 250 MB limit: the downloaded copies get a deletion notice and the notification.
        pairAndSync(Options(cellular = true, limit = 250L shl 20)) {
            RandomAccessFile(File(repository.folder, "otros.bin"), "rw").use { it.setLength(230L shl 20) }
        }
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(notice.extras.getString("android.text")!!.contains("se eliminarán 6 vídeos temporales"))
        ActivityScenario.launch<MainActivity>(shadowOf(notice.contentIntent).savedIntent).use {
            rule.waitFor("Almacenamiento")
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Previsto: ", substring = true).fetchSemanticsNodes().size == 6 }
            // Save the selected video: it is protected and leaves the list.
            rule.onAllNodes(isToggleable())[0].performClick()
            rule.onNodeWithText("Guardar vídeos seleccionados (1)").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Previsto: ", substring = true).fetchSemanticsNodes().size == 5 }
            assertEquals(1, clips().count { it.isProtected })
            // A longer notice chosen in Ajustes, then postpone: the deletions move 24 h away.
            rule.onNodeWithText("Ajustes").performClick()
            rule.show("Apariencia y avisos").performClick()
            rule.onNodeWithText("24 h").performClick()
            rule.waitFor("Preaviso de limpieza · 24 h")
            espacio()
            rule.onNodeWithText("Preaviso: 24 horas", substring = true).assertExists()
            rule.onNodeWithText("Posponer limpieza").performClick()
            rule.waitUntil(10_000) { clips().filter { it.deleteAt > 0 }.let { c -> c.size == 5 && c.all { it.deleteAt > System.currentTimeMillis() + 23 * 3_600_000L } } }
            // Free them now, after the confirmation.
            rule.onNodeWithText("Liberar candidatos ahora…").performClick()
            rule.onNodeWithText("Liberar espacio ahora").assertExists()
            rule.onNodeWithText("Confirmar limpieza local").performClick()
            rule.waitFor("No hay clips por vencer")
            rule.waitFor("1 vídeos offline · 1 protegidos")
        }
    }

    @Test fun protectAndRemoveCopies() {
        pairAndSync(Options(cellular = true))
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            // ★ on the two newest recordings, then ☆ on the second in Guardados.
            rule.onNodeWithText("Vídeos").performClick()
            rule.waitFor("15/03/2026 12:10:00")
            rule.onAllNodesWithContentDescription("Guardar vídeo")[0].performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Quitar protección").fetchSemanticsNodes().size == 1 }
            rule.onAllNodesWithContentDescription("Guardar vídeo")[0].performClick()
            rule.onNodeWithText("Guardados").performClick()
            rule.waitFor("15/03/2026 09:20:00")
            rule.onNodeWithText("15/03/2026 12:10:00").assertExists()
            rule.onAllNodesWithContentDescription("Quitar protección")[1].performClick()
            rule.waitUntil(10_000) { !rule.shown("15/03/2026 09:20:00") }
            // Remove one copy through the card's menu and the confirmation dialog.
            rule.onNodeWithText("Inicio").performClick()
            rule.onNodeWithText("📥 Descargas").performClick()
            rule.waitFor("15/03/2026 09:20:00")
            rule.onAllNodesWithContentDescription("Más opciones")[1].performClick()
            rule.onNodeWithText("Quitar copia del teléfono…").performClick()
            rule.onNodeWithText("¿Eliminar este vídeo del teléfono?").assertExists()
            rule.onNodeWithText("Eliminar").performClick()
            rule.waitUntil(10_000) { !rule.shown("15/03/2026 09:20:00") }
            assertEquals("removed", clips().single { it.id == "36a3f32c5d1a0602b6c7b62cf5e5d4b2" }.state)
            // Espacio: delete the unprotected copies, then all.
            espacio()
            rule.waitFor("5 vídeos offline · 1 protegidos")
            rule.onNodeWithText("Borrar no protegidos").performClick()
            rule.waitFor("1 vídeos offline · 1 protegidos")
            rule.onNodeWithText("Borrar todo").performClick()
            rule.waitFor("0 vídeos offline · 0 protegidos")
            assertTrue(clips().all { it.localPath.isBlank() })
        }
    }

    @Test fun storageLimits() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
        espacio()
        rule.waitFor("Asignado: 1.00 GB", substring = true)
        rule.onNodeWithText("500 MB").performClick()
        rule.waitFor("Asignado: 500.0 MB", substring = true)
        rule.onNodeWithText("2 GB").performClick()
        rule.waitFor("Asignado: 2.00 GB", substring = true)
        // A custom limit is kept only from 250 to 100000 MB; other characters are dropped as typed.
        fun custom(typed: String) { rule.onNodeWithText("Límite en MB").performTextReplacement(typed); rule.onNodeWithText("Guardar límite").performClick() }
        fun unchanged(limit: Long) { Thread.sleep(500); assertEquals(limit, runBlocking { repository.preferences.get().limit }) }
        custom("249"); unchanged(2048L shl 20)
        custom("250"); rule.waitFor("Asignado: 250.0 MB", substring = true)
        custom("100001"); unchanged(250L shl 20)
        custom("100.000"); rule.waitFor("Asignado: 97.66 GB", substring = true)
        runBlocking {
            assertEquals(100_000L shl 20, repository.preferences.get().limit)
            // The store keeps the floor of 250 MB and notice hours within 1 to 48.
            repository.preferences.save(Options(limit = 100L shl 20, noticeHours = 100))
            assertEquals(250L shl 20, repository.preferences.get().limit)
            assertEquals(48L, repository.preferences.get().noticeHours)
        }
    }
}
