/*
 * Compose helpers for the casa screen: buttons either hand an action to CasaModel and then reset a
 * MutableState owned by the caller, or only reset it. Clip state goes to setClip with null and
 * dialog flags go to setBooleanState with false. In each action button, the action is sent before
 * the reset. SwitchRow and FlowChoices hold no state and report input through callbacks.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CasaAdminItem(model: CasaModel) {
    NativeAdmin(model)
}

private fun setClip(state: MutableState<Clip?>, clip: Clip?) { state.value = clip }

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun clearClipState(state: MutableState<Clip?>) {
    setClip(state, null)
}

// Lanza la acción del modelo sobre el clip y limpia el clip en estado.
@Composable
private fun CasaClipButton(model: CasaModel, clip: Clip, state: MutableState<Clip?>) {
    // The action takes the clip parameter, not state.value, so the value it gets does not depend
    // on the setClip call that follows.
    TextButton(onClick = {
        model.action(RemoveClipAction(model, clip))
        setClip(state, null)
    }) {
        Text("Anterior")
    }
}

@Composable
private fun CasaClearButton(state: MutableState<Clip?>) {
    TextButton(onClick = { clearClipState(state) }) { Text("Borrar") }
}

private fun dismissBoolean(state: MutableState<Boolean>) {
    setBooleanState(state, false)
}

@Composable
private fun CasaDialogButton(model: CasaModel, state: MutableState<Boolean>) {
    // The action is sent before dismissBoolean flips the flag.
    TextButton(onClick = {
        model.action(RemoveDeletedClipsAction(model))
        dismissBoolean(state)
    }) { Text("Casa") }
}

@Composable
private fun CasaCloseButton(state: MutableState<Boolean>) {
    TextButton(onClick = { dismissBoolean(state) }) { Text("Cerrar") }
}

// Estado String saveable: sobrevive a recreaciones de la Activity.
@Composable
fun rememberSaveableCompat(initial: String): MutableState<String> {
    return rememberSaveable { mutableStateOf(initial) }
}

@Composable
fun SwitchRow(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all leftover width, which keeps the Switch at the right edge.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = change)
    }
}

@Composable
@OptIn(ExperimentalLayoutApi::class)
fun FlowChoices(values: List<Pair<Long, String>>, change: (Long) -> Unit) {
    FlowRow {
        // The label is only shown; on click the paired Long goes to change.
        values.forEach { (value, label) ->
            TextButton(onClick = { change(value) }) { Text(label) }
        }
    }
}
