package pe.evmedex.imou

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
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
    private fun espacio() { rule.tap("Inicio"); rule.show("💾 Espacio").performClick(); rule.waitFor("Almacenamiento") }
    private fun icon(label: String, i: Int) = rule.onAllNodesWithContentDescription(label)[i].performClick()

    @Test fun protectAndFreeCopies() {
        // Other files fill 230 MB of 250: the copies get a deletion notice; its notification opens Espacio.
        pairAndSync(Options(cellular = true, limit = 250L shl 20)) { RandomAccessFile(File(repository.folder, "otros"), "rw").use { it.setLength(230L shl 20) } }
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        start(shadowOf(notice.contentIntent).savedIntent).use {
            rule.waitFor("Almacenamiento"); rule.waitFor("14/03/2026 23:30:00")
            // The selected video is saved and leaves the list; postponing moves the others' deadlines.
            rule.onAllNodes(isToggleable())[0].performClick(); rule.tap("Guardar vídeos seleccionados (1)"); rule.gone("14/03/2026 23:30:00")
            val due = clips().maxOf { it.deleteAt }
            rule.tap("Posponer limpieza")
            rule.waitUntil(10_000) { clips().filter { it.deleteAt > 0 }.let { c -> c.size == 5 && c.all { it.deleteAt > due } } }
            // ★ on the newest recording; the next one's copy removed through its menu and dialog.
            rule.tap("Vídeos"); rule.waitFor("15/03/2026 12:10:00"); icon("Guardar vídeo", 0)
            rule.tap("Inicio"); rule.tap("📥 Descargas"); rule.waitFor("15/03/2026 09:20:00")
            icon("Más opciones", 1); rule.tap("Quitar copia del teléfono…"); rule.tap("Eliminar"); rule.gone("15/03/2026 09:20:00")
            // The expiring ones freed now, after confirming; the two protected stay.
            espacio(); rule.tap("Liberar candidatos ahora…"); rule.tap("Confirmar limpieza local")
            rule.waitFor("No hay clips por vencer"); rule.waitFor("2 vídeos offline · 2 protegidos")
            // ☆ in Guardados, then delete the unprotected copies, then all.
            rule.tap("Guardados"); rule.waitFor("15/03/2026 12:10:00"); icon("Quitar protección", 0); rule.gone("15/03/2026 12:10:00")
            espacio(); rule.tap("Borrar no protegidos"); rule.waitFor("1 vídeos offline · 1 protegidos")
            rule.tap("Borrar todo"); rule.waitFor("0 vídeos offline · 0 protegidos")
            assertTrue(clips().all { it.localPath.isBlank() })
        }
    }

    @Test fun publicFolderPermission() {
        pairAndSync(Options(cellular = true, limit = 250L shl 20)) { RandomAccessFile(File(repository.folder, "otros"), "rw").use { it.setLength(230L shl 20) } }
        start("storage").use { scenario ->
            // The expiring list's second button asks for the public folder; "Permitir" asks the system.
            rule.waitFor("14/03/2026 23:30:00"); rule.tap("Cerrar"); rule.waitFor("Permiso de almacenamiento"); rule.tap("Permitir"); rule.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            rule.waitFor("Permiso concedido: Casa puede usar la carpeta pública de vídeos")
        }
    }

    @Test fun storageLimits() = start().use {
        espacio(); rule.waitFor("Asignado: 1.00 GB", true)
        rule.tap("500 MB"); rule.waitFor("Asignado: 500.0 MB", true)
        rule.tap("2 GB"); rule.waitFor("Asignado: 2.00 GB", true)
        // A custom limit is kept only from 250 to 100000 MB; other characters are dropped as typed.
        fun custom(mb: String) { rule.onNodeWithText("Límite en MB").performTextReplacement(mb); rule.tap("Guardar límite") }
        fun kept(limit: Long) { Thread.sleep(500); assertEquals(limit, runBlocking { repository.preferences.get().limit }) }
        custom("249"); kept(2048L shl 20)
        custom("250"); rule.waitFor("Asignado: 250.0 MB", true)
        custom("100001"); kept(250L shl 20)
        custom("100.000"); rule.waitFor("Asignado: 97.66 GB", true)
    }
}
