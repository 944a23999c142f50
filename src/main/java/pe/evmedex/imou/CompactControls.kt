/*
 * Provides small Compose building blocks for a compact screen: a symbol-only icon button with a
 * tooltip, an overflow menu built on that button, a collapsible settings card, and helpers that
 * share or copy a recording's link. OverflowActions uses CompactIconAction as its trigger and
 * passes its content a callback that closes the menu. shareRecording and copyRecording both call
 * recordingLink first and do nothing when it returns null.
 */
package pe.evmedex.imou

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CompactIconAction(
    symbol: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The tooltip state is remembered per call site, so each button shows and hides its own label
    // independently of the others.
    val tooltipState = rememberTooltipState()
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            TooltipAnchorPosition.Above,
        ),
        tooltip = { PlainTooltip { Text(label) } },
        state = tooltipState,
    ) {
        // The fixed 48 dp size keeps the touch target at the Material minimum even though the
        // glyph is only 22 sp.
        IconButton(
            onClick = onClick,
            modifier = modifier
                .size(48.dp)
                .semantics { contentDescription = label },
            enabled = enabled,
        ) {
            // The label is announced by the button itself, not the symbol.
            Text(symbol, fontSize = 22.sp, modifier = Modifier.clearAndSetSemantics { })
        }
    }
}

@Composable
fun OverflowActions(
    label: String = "Más opciones",
    onExpandedChange: (Boolean) -> Unit = {},
    content: @Composable ColumnScope.(() -> Unit) -> Unit,
) {
    // Open state lives in plain remember, so it resets to closed when this leaves composition or
    // the activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    // Every change goes through here so the caller's onExpandedChange sees opens, outside-tap
    // dismissals and item-triggered closes alike.
    fun setExpanded(value: Boolean) {
        expanded = value
        onExpandedChange(value)
    }
    Box {
        CompactIconAction(
            symbol = "⋮",
            label = label,
            onClick = { setExpanded(true) },
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { setExpanded(false) },
        ) {
            // Each item gets the close callback, because choosing an item does not hide the menu
            // by itself; items call it after handling the choice.
            content { setExpanded(false) }
        }
    }
}

@Composable
fun CollapsibleSettings(
    title: String,
    initiallyExpanded: Boolean = false,
    summary: String = "",
    collapseSignal: Int = 0,
    content: @Composable ColumnScope.() -> Unit,
) {
    // rememberSaveable keeps the open state across recreation, and initiallyExpanded is read only
    // the first time, so later changes to it are ignored.
    var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
    // Any positive change of the signal collapses the section.
    LaunchedEffect(collapseSignal) {
        // The effect also runs on first composition, so a caller passing 3 from the start gets a
        // collapsed card even with initiallyExpanded true; a later change from 3 to 4 collapses it
        // again, while dropping to 0 does nothing.
        if (collapseSignal > 0) expanded = false
    }
    OutlinedCard {
        // The whole header row toggles the section, has the Button role for accessibility
        // services, and is at least 48 dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) { expanded = !expanded }
                .padding(horizontal = 12.dp)
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                // A summary that is blank, such as only spaces, is not shown and the title stands
                // alone.
                if (summary.isNotBlank()) {
                    Text(summary, style = MaterialTheme.typography.bodySmall)
                }
            }
            Text(
                if (expanded) "▴" else "▾",
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 20.sp,
            )
        }
        // Content is composed only while open, so any state it remembers is dropped when the
        // section collapses.
        if (expanded) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
        }
    }
}

// Only clips with a 32-character hex id have a shareable link.
fun recordingLink(clip: Clip) =
    if (clip.id matches Regex("[a-f0-9]{32}")) {
        "https://recordings.example/#grabacion=${clip.id}"
    } else {
        // The whole id must match, so one with uppercase letters or a length such as 31 lands
        // here, and callers treat null as nothing to share.
        null
    }

fun shareRecording(context: Context, clip: Clip) {
    val link = recordingLink(clip) ?: return
    // The lens label and the recording moment go on the first line and the link on its own second
    // line.
    val message = "${LensNames.label(clip.lens)} · ${RecordingSearch.moment(clip.recorded)} (Perú)\n$link"
    // Wrapping the send intent in a chooser makes the user pick the target app each time.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message),
            "Compartir grabación",
        ),
    )
}

fun copyRecording(context: Context, clip: Clip) {
    val link = recordingLink(clip) ?: return
    context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Grabación de Casa", link))
    // From Android 13 the system shows its own confirmation when the clipboard changes, so the
    // toast appears only on older versions to avoid a duplicate notice.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, "Enlace copiado", Toast.LENGTH_SHORT).show()
    }
}
