/*
 * Top-level helpers for a recordings search screen that read and write Compose MutableState
 * holders for the date, hour range, period and menu visibility. The period is stored as an enum
 * entry name, which PeriodLabel and onSearchClick turn back into a RecordingPeriod with valueOf.
 * onSearchClick builds a RecordingSearch from the current states and validates it. On success, or
 * on reset, the search is stored on CasaModel and an integer version is incremented.
 * LoadMoreFooter raises a loaded counter in steps of 10 while it is composed.
 */
package pe.evmedex.imou

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.Calendar

private fun onQueryChange(query: MutableState<String>, t: String) { query.value = t }

internal fun showDatePicker(activity: MainActivity, date: MutableState<String>) {
    val c = Calendar.getInstance()
    // Calendar months are zero-based, so m + 1 turns index 0 into "01"; the result is zero-padded
    // year-month-day, and the dialog opens on today's date.
    DatePickerDialog(activity, { _, y, m, d -> date.value = String.format("%04d-%02d-%02d", y, m + 1, d) },
        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
}

@Composable
internal fun RowScope.DateButtonLabel(initDate: MutableState<String>) { Text(if (initDate.value.isEmpty()) "Elegir fecha" else initDate.value) }

// Restores the default filters, clears the active search and bumps the search version.
internal fun resetFilters(
    model: CasaModel,
    date: MutableState<String>,
    text: MutableState<String>,
    checked: MutableState<Boolean>,
    period: MutableState<String>,
    hour: MutableState<String>,
    endHour: MutableState<String>,
    versionState: MutableIntState,
) {
    date.value = ""
    text.value = ""
    checked.value = false
    // This string must be a RecordingPeriod entry name, because valueOf in PeriodLabel and
    // onSearchClick throws for any other value.
    period.value = "ALL"
    hour.value = "13:00"
    endHour.value = "14:00"
    model.recordingSearch = RecordingSearch()
    // The counter changes even when an equal search is stored, so anything keyed on it sees a new
    // value.
    versionState.intValue++
}

internal fun openPeriodMenu(periodMenu: MutableState<Boolean>) { periodMenu.value = true }

@Composable
internal fun RowScope.PeriodLabel(period: MutableState<String>) { Text("${RecordingPeriod.valueOf(period.value).label} ▾") }

internal fun closePeriodMenu(periodMenu: MutableState<Boolean>) { periodMenu.value = false }

@Composable
internal fun ColumnScope.PeriodMenu(
    period: MutableState<String>,
    hour: MutableState<String>,
    periodMenu: MutableState<Boolean>,
) {
    for (p in RecordingPeriod.entries) {
        // The click lambda is rebuilt only when period, the entry or hour changes; periodMenu is
        // not a key.
        val onSel = remember(period, p.ordinal, hour) { { selectPeriod(p, period, hour, periodMenu) } }
        DropdownMenuItem(onClick = onSel, text = { PeriodItemText(p) })
    }
}

@Composable
private fun PeriodItemText(p: RecordingPeriod) { Text(p.label) }

private fun selectPeriod(
    p: RecordingPeriod,
    period: MutableState<String>,
    hour: MutableState<String>,
    periodMenu: MutableState<Boolean>,
) {
    period.value = p.name
    if (p == RecordingPeriod.HOUR) {
        // The current hour's first two characters are parsed and clamped to 0..23, with 13 as the
        // fallback: "09:00" gives hourStart(9), and "xx" gives hourStart(13).
        hour.value = RecordingSearch.hourStart(hour.value.take(2).toIntOrNull()?.coerceIn(0, 23) ?: 13)
    }
    periodMenu.value = false
}

internal fun openHourMenu(hourMenu: MutableState<Boolean>) { hourMenu.value = true }

@Composable
internal fun RowScope.HourLabel(hour: MutableState<String>) { Text("Hora completa · ${hour.value} ▾") }

internal fun closeHourMenu(hourMenu: MutableState<Boolean>) { hourMenu.value = false }

@Composable
internal fun ColumnScope.HourMenu(hour: MutableState<String>, hourMenu: MutableState<Boolean>) {
    for (h in 0..23) {
        val value = RecordingSearch.hourStart(h); val onPick = remember(hour, value) { { selectHour(value, hour, hourMenu) } }
        // 12-hour clock: midnight and noon show as 12
        val h12 = (h % 12).let { if (it == 0) 12 else it }
        DropdownMenuItem(text = { HourItemText(value, h12, h) }, onClick = onPick)
    }
}

@Composable
private fun HourItemText(value: String, h12: Int, h24: Int) { Text("$value–${value.take(2)}:59 · $h12 ${if (h24 < 12) "a. m." else "p. m."}") }

private fun selectHour(value: String, hour: MutableState<String>, hourMenu: MutableState<Boolean>) {
    hour.value = value; hourMenu.value = false
}

private fun onHourChange(hour: MutableState<String>, newHour: String) { hour.value = newHour }

private fun onEndHourChange(endHour: MutableState<String>, newEndHour: String) { endHour.value = newEndHour }

internal fun onSearchClick(
    model: CasaModel,
    date: MutableState<String>,
    hour: MutableState<String>,
    endHour: MutableState<String>,
    period: MutableState<String>,
    searchVersion: MutableIntState,
) {
    val search = RecordingSearch(
        date.value,
        hour.value,
        endHour.value,
        RecordingPeriod.valueOf(period.value),
    )
    val err = search.error()
    // When validation fails, only the message is set, so the stored search and the version stay as
    // they were.
    if (err != null) {
        model.message = err
    } else {
        model.recordingSearch = search
        searchVersion.intValue++
    }
}

/**
 * A clip's id serves as its stable lazy-list key.
 */
internal fun recordingKey(c: Clip) = c.id

@Composable
internal fun LazyItemScope.LoadMoreFooter(clips: List<Clip>, loadedVersion: MutableIntState) {
    // The effect restarts whenever the clip count or the counter changes, and each run adds 10 to
    // the counter.
    LaunchedEffect(clips.size, loadedVersion.intValue) { loadedVersion.intValue += 10 }
    Text("Cargando 10 más…")
}
