/*
 * Builds the settings screen as composable sections for execution, camera selection, appearance
 * and notices, plus a stop button. Every control turns a choice into a copy of Options with one
 * field changed and passes it to model.save, so all sections share one options state and one
 * model. Checkmarks and switch positions come from the value read during composition. The
 * notification permission request goes through a launcher that the caller supplies.
 */
package pe.evmedex.imou

import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.work.WorkManager

// Settings screen controls: the parallel-count option, the camera selection list,
// the appearance section and the stop button.
// Click and switch handlers read the options state when they run, so they always
// start from the latest saved options.
@Composable
internal fun SettingsExecution(optionsState: State<Options>, model: CasaModel) {
    val options = optionsState.value
    CollapsibleSettings("Ejecución", true) {
        Text("Originales más rápidos: ${options.parallel}", style = MaterialTheme.typography.bodySmall)
        FlowRow {
            // One button is drawn per count from 1 through Limits.ABSOLUTE_MAX_PARALLEL, and only
            // the count equal to options.parallel gets the "✓ " prefix; if the limit were 4 and
            // parallel were 2, the row would read 1, ✓ 2, 3, 4.
            for (count in 1..Limits.ABSOLUTE_MAX_PARALLEL) TextButton(
                { model.save(optionsState.value.copy(parallel = count)) }
            ) { Text((if (options.parallel == count) "✓ " else "") + count) }
        }
        FlowRow {
            // Each quality button stores only the quality string, "original" or "light", and keeps
            // every other option.
            originalQualityButton(optionsState, model)
            lightQualityButton(optionsState, model)
        }
        quietAlertsSwitch(optionsState, model)
        quietSummarySwitch(optionsState, model)
        quietCleanupNoticesSwitch(optionsState, model)
    }
}

@Composable
internal fun CamerasSection(cameras: List<Camera>, optionsState: State<Options>, model: CasaModel) {
    val options = optionsState.value
    CollapsibleSettings("Cámaras para sincronizar") {
        Text("Ninguna selección = todas las autorizadas.", style = MaterialTheme.typography.bodySmall)
        // A camera's switch is on only when its id is in options.cameras, so with an empty
        // selection every switch shows off.
        for (camera in cameras) SwitchRow(LensNames.label(camera.id, camera.name), camera.id in options.cameras) { selected ->
            val updated = if (selected) optionsState.value.cameras + camera.id else optionsState.value.cameras - camera.id
            model.save(optionsState.value.copy(cameras = updated))
        }
    }
}

@Composable
internal fun AppearanceSettings(
    optionsState: State<Options>,
    model: CasaModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    val options = optionsState.value
    CollapsibleSettings("Apariencia y avisos") {
        Text("Tema", style = MaterialTheme.typography.bodySmall)
        FlowRow {
            // The theme is stored as the key "dark", "light" or "system", while the button shows
            // the Spanish label.
            for ((value, label) in listOf("dark" to "Oscuro", "light" to "Claro", "system" to "Sistema")) {
                TextButton({ model.save(optionsState.value.copy(theme = value)) }) {
                    Text((if (options.theme == value) "✓ " else "") + label)
                }
            }
        }
        Text("Preaviso de limpieza · ${options.noticeHours} h", style = MaterialTheme.typography.bodySmall)
        // The hour choices are Long values saved unchanged as noticeHours; the current value
        // appears only in the heading above.
        FlowChoices(listOf(1L to "1 h", 2L to "2 h", 6L to "6 h", 24L to "24 h")) { hours ->
            model.save(optionsState.value.copy(noticeHours = hours))
        }
        FilledTonalButton({
            // The notification permission is only requested at runtime from API 33 on.
            if (Build.VERSION.SDK_INT >= 33) {
                // The launcher's Boolean result is not handled in this function.
                launcher.launch("android.permission.POST_NOTIFICATIONS")
            } else {
                // Below API 33 no permission is requested; the user only gets a message.
                model.message = "Esta versión de Android administra las notificaciones desde sus ajustes"
            }
        }) { Text("Activar notificaciones") }
        Text("Sin notificaciones, el preaviso permanece en Espacio.", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun ExecutionActions(model: CasaModel) {
    TextButton({
        // The stop call runs first, and then the action built by stopCasaAction(model) is passed
        // to model.action.
        model.stop()
        model.action(stopCasaAction(model))
    }) { Text("DETENER IMPORTACIÓN") }
}

// Cancels every sync job tagged casa, including the sync that stop() has just requested and the
// periodic one, which the next start or settings save schedules again.
private fun stopCasaAction(model: CasaModel): suspend () -> Unit = {
    WorkManager.getInstance(model.getApplication<android.app.Application>()).cancelAllWorkByTag("casa")
}

@Composable
private fun RowScope.originalQualityButton(optionsState: State<Options>, model: CasaModel) {
    FilledTonalButton({ model.save(optionsState.value.copy(quality = "original")) }) { Text("Original") }
}

@Composable
private fun RowScope.lightQualityButton(optionsState: State<Options>, model: CasaModel) {
    TextButton({ model.save(optionsState.value.copy(quality = "light")) }) { Text("Ligero") }
}

@Composable
private fun ColumnScope.quietAlertsSwitch(optionsState: State<Options>, model: CasaModel) {
    // This switch and the two below each save a copy with only their own mute flag changed.
    SwitchRow("Alertas silenciadas", optionsState.value.muteAlerts) { value -> model.save(optionsState.value.copy(muteAlerts = value)) }
}

@Composable
private fun ColumnScope.quietSummarySwitch(optionsState: State<Options>, model: CasaModel) {
    SwitchRow("Resumen silencioso", optionsState.value.muteSummary) { value -> model.save(optionsState.value.copy(muteSummary = value)) }
}

@Composable
private fun ColumnScope.quietCleanupNoticesSwitch(optionsState: State<Options>, model: CasaModel) {
    SwitchRow("Preavisos silenciosos", optionsState.value.muteNotices) { value -> model.save(optionsState.value.copy(muteNotices = value)) }
}
