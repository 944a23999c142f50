/*
 * Renders a settings panel in which each switch or button writes a changed copy of the current
 * Options through model.save. Every label and highlight reads state.value, so the panel redraws
 * when that state changes. The callbacks read state.value only when they run, so each edit starts
 * from the latest options rather than those seen when the panel was drawn.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import kotlin.collections.listOf

/**
 * Expects a ColumnScope, so its rows stack inside the caller's column.
 */
@Composable
internal fun ColumnScope.PlaybackPanel(model: CasaModel, state: State<Options>) {
    // Keying remember on model and state keeps the same lambda across recompositions. The lambda
    // replaces one field and keeps every other field as it currently is.
    SwitchRow(
        "Descargas automáticas", state.value.auto,
        remember(model, state) { { value -> model.save(state.value.copy(auto = value)) } }
    )
    SwitchRow(
        "Permitir datos móviles", state.value.cellular,
        remember(model, state) { { value -> model.save(state.value.copy(cellular = value)) } }
    )
    Text("Inicialmente solo Wi-Fi. Android puede retrasar tareas por batería, Doze o restricciones del fabricante.", style = MaterialTheme.typography.bodySmall)
    Text("Comprobar cada ${state.value.minutes} minutos aproximadamente", style = MaterialTheme.typography.bodySmall)
    // Each pair holds a minute value and its label. Picking "30 min" saves minutes = 30L.
    FlowChoices(
        listOf(15L to "15 min", 30L to "30 min", 60L to "60 min"),
        remember(model, state) { { minutes -> model.save(state.value.copy(minutes = minutes)) } }
    )

    Text("Descargas simultáneas · ${state.value.parallel}", style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Index runs from 0 to 3, giving counts 1 to 4. Count is part of the remember key, so each
        // button keeps its own lambda. The button that matches parallel is drawn in bold.
        repeat(Limits.ABSOLUTE_MAX_PARALLEL) { index ->
            val count = index + 1
            TextButton(
                onClick = remember(model, state, count) { { model.save(state.value.copy(parallel = count)) } },
            ) {
                Text(
                    "$count",
                    fontWeight = if (state.value.parallel == count) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }

    // Only the exact string "light" shows the light label. Any other value, including an
    // unexpected one, is labelled Original.
    Text("Calidad de descarga · ${if (state.value.quality == "light") "Ligera H.264 (480p)" else "Original"}", style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TextButton(onClick = remember(model, state) { { model.save(state.value.copy(quality = "original")) } }) {
            Text("Original")
        }
        TextButton(onClick = remember(model, state) { { model.save(state.value.copy(quality = "light")) } }) {
            Text("Ligera")
        }
    }
    Text("La reproducción abre en Original (máxima). La copia ligera se utiliza cuando la eliges o usas Auto (ahorro).", style = MaterialTheme.typography.bodySmall)

    // This and the next two switches follow the same copy-and-save pattern as the first switch.
    SwitchRow(
        "Calidad automática según el enlace", state.value.adaptive,
        remember(model, state) { { value -> model.save(state.value.copy(adaptive = value)) } }
    )
    SwitchRow(
        "Preparar el siguiente vídeo en caché", state.value.prefetch,
        remember(model, state) { { value -> model.save(state.value.copy(prefetch = value)) } }
    )
    SwitchRow(
        "Priorizar personas si existe ese metadato", state.value.personFirst,
        remember(model, state) { { value -> model.save(state.value.copy(personFirst = value)) } }
    )
    Text("Las descargas se pausan durante la reproducción desde Internet para no competir por el enlace.", style = MaterialTheme.typography.bodySmall)
}
