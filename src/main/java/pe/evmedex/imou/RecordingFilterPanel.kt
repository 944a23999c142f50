/*
 * Builds a filter panel inside a column, with a camera-name filter, a date button, a reset action,
 * a filter-mode menu, time inputs that depend on the mode, and an apply button. The caller owns
 * all filter values as MutableState holders. Edits made here write straight into them, and
 * resetFilters and applyFilters receive the same holders. Typing only changes these holders. The
 * model is passed only to the reset and apply callbacks.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being an extension on ColumnScope, this can only be called inside a Column, so its children
 * stack vertically.
 */
@Composable
internal fun ColumnScope.collapsibleSettingsContent(
    nameFilter: MutableState<String>,
    dateFilter: MutableState<String>,
    startTimeFilter: MutableState<String>,
    endTimeFilter: MutableState<String>,
    filterMode: MutableState<String>,
    model: CasaModel,
    lastQuery: MutableIntState,
    cameras: State<List<Camera>>,
    activity: MainActivity,
    personOnly: MutableState<Boolean>
) {
    val cameraList = cameras.value
    // Reading cameras.value during composition makes this content recompose when the camera list
    // changes.
    CameraFilter(cameraList, nameFilter.value) { nameFilter.value = it }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) lets the date button take the row's spare width, so the icon action keeps
        // only its own size.
        TextButton(
            onClick = { showDatePicker(activity, dateFilter) },
            modifier = Modifier.weight(1f)
        ) { DateButtonLabel(dateFilter) }

        CompactIconAction(
            "\u21BA",
            "Limpiar filtros",
            {
                // Reset receives every filter holder plus personOnly and lastQuery, while apply
                // never gets nameFilter or personOnly.
                resetFilters(
                    model,
                    dateFilter,
                    nameFilter,
                    personOnly,
                    filterMode,
                    startTimeFilter,
                    endTimeFilter,
                    lastQuery
                )
            }
        )
    }

    // remember keeps the open flag across recompositions; without it the menu would close whenever
    // any filter changed.
    val modeMenu = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { openPeriodMenu(modeMenu) }) {
            PeriodLabel(filterMode)
        }
        DropdownMenu(
            expanded = modeMenu.value,
            onDismissRequest = { closePeriodMenu(modeMenu) }
        ) {
            // The menu flag is passed so a pick closes the menu; startTimeFilter is passed too, so
            // choosing a mode may change the start time.
            PeriodMenu(filterMode, startTimeFilter, modeMenu)
        }
    }

    // HOUR picks a single hour from a menu; every other mode except ALL takes typed times.
    val isHourMode = filterMode.value == "HOUR"
    if (isHourMode) {
        // This remember sits inside the HOUR branch, so leaving HOUR drops the flag and the menu
        // starts closed when HOUR is chosen again.
        val hourMenu = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { openHourMenu(hourMenu) }) {
                HourLabel(startTimeFilter)
            }
            DropdownMenu(
                expanded = hourMenu.value,
                onDismissRequest = { closeHourMenu(hourMenu) }
            ) {
                HourMenu(startTimeFilter, hourMenu)
            }
        }
    } else if (filterMode.value != "ALL") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = startTimeFilter.value,
                onValueChange = { startTimeFilter.value = it },
                modifier = Modifier.weight(1f),
                label = CasaLabels.fromTimeLabel,
                singleLine = true
            )
            // Only BETWEEN shows the end field. In other modes endTimeFilter keeps its last value,
            // for example one typed before switching away from BETWEEN.
            if (filterMode.value == "BETWEEN") {
                OutlinedTextField(
                    value = endTimeFilter.value,
                    onValueChange = { endTimeFilter.value = it },
                    modifier = Modifier.weight(1f),
                    label = CasaLabels.toTimeLabel,
                    singleLine = true
                )
            }
        }
    }

    // This hint shows in every mode, including ALL, where no time inputs appear.
    Text(
        "Hora de Perú · 13:00 = 1 p. m. Los rangos pueden cruzar medianoche.",
        style = MaterialTheme.typography.bodySmall
    )
    // Apply hands over the date, time and mode holders with lastQuery.
    FilledTonalButton(
        onClick = {
            onSearchClick(
                model,
                dateFilter,
                startTimeFilter,
                endTimeFilter,
                filterMode,
                lastQuery
            )
        }
    ) { CasaLabels.searchLabel(this) }
}
