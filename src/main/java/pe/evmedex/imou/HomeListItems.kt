/*
 * Composable helpers for the home list. One shows offline and protected video counts from the
 * model's stats map. Another builds a one-line summary of the current recording search and wraps
 * the filter controls in a collapsible section. Two key functions give list items stable keys.
 */
package pe.evmedex.imou

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun casaStatsText(model: CasaModel, item: LazyItemScope) {
    // A missing or null stats entry reads as 0.
    val offline = model.stats["offline"] as Long? ?: 0L
    val protected = model.stats["isProtected"] as Long? ?: 0L
    Text("$offline vídeos offline · $protected protegidos", style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun recordingFilterSection(
    model: CasaModel,
    lensState: MutableState<String>,
    camerasState: State<List<Camera>>,
    filterCountState: MutableIntState,
    dateState: MutableState<String>,
    periodState: MutableState<String>,
    startTimeState: MutableState<String>,
    endTimeState: MutableState<String>,
    activity: MainActivity,
    personOnly: MutableState<Boolean>,
    item: LazyItemScope,
) {
    // The summary shows the saved search's date and period, but the lens from the live lens state.
    // A blank lens reads as all lenses, and an unmatched camera id gives an empty name.
    val recordingSearch = model.recordingSearch
    // Collapsed summary: lens, day and time range of the current search
    val summary = listOf(
        if (lensState.value.isBlank()) "Todas las lentes" else LensNames.label(lensState.value, camerasState.value.firstOrNull { it.id == lensState.value }?.name ?: ""),
        recordingSearch.date.ifBlank { "Todos los días" },
        when (recordingSearch.period) {
            RecordingPeriod.ALL -> "Todo el día"
            // For example, start "10:00" gives "10:00 · una hora".
            RecordingPeriod.HOUR -> "${recordingSearch.start} · una hora"
            RecordingPeriod.FROM -> "Desde ${recordingSearch.start}"
            RecordingPeriod.BETWEEN -> "${recordingSearch.start}–${recordingSearch.end}"
        },
    ).joinToString(" · ")
    CollapsibleSettings("Filtros", false, summary, filterCountState.intValue) {
        // Passes the same state holders, so edits inside the section update the summary on
        // recomposition.
        collapsibleSettingsContent(lensState, dateState, startTimeState, endTimeState, periodState, model, filterCountState, camerasState, activity, personOnly)
    }
}

internal fun cameraItemKey(it: Camera) = it.id

/**
 * The "home" prefix keeps a clip key distinct from a camera key with the same id.
 */
internal fun clipItemKey(it: Clip) = "home" + it.id
