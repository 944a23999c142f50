/*
 * Admin tools, shown for role "admin": the portal's users, light-version and camera settings
 * as loaded by ConnectionFeatures.loadAdmin, PTZ of the selected camera, and adding or activating
 * a camera through the management API. Switches send their one changed setting as a portal command
 * and show the settings the server answers with.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import org.json.JSONObject

@Composable
fun NativeAdmin(model: CasaModel) {
    // The section reads error, users, light and cameraConfig from features each time it composes,
    // so a reply stored by a command is shown on the next recomposition.
    val features = model.features
    // One body is shared by adding and activating; each action removes the password after its call.
    val body = remember { JSONObject() }
    // Set true when Agregar cámara is pressed; while true that button is disabled and labelled
    // "Agregando…", and the same state is handed to NativeAdminAdd.
    val adding = remember { mutableStateOf(false) }
    // Id of the camera picked by tapping its name; blank means none is picked, which keeps the
    // activate button disabled.
    val cameraId = remember { mutableStateOf("") }
    // The form fields are held as plain strings and read only when one of the two buttons is
    // pressed.
    var name by remember { mutableStateOf("") }
    var serial by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Keyed on Unit, so loadAdmin runs once when NativeAdmin enters the composition and not on
    // each recomposition.
    LaunchedEffect(Unit) { features.loadAdmin() }
    CollapsibleSettings("Herramientas de administrador") {
        if (features.error.isNotBlank()) Text(features.error, color = MaterialTheme.colorScheme.error)
        Text("Usuarios", style = MaterialTheme.typography.titleSmall)
        // optJSONArray gives null when "users" is absent or not an array; the loop then runs zero
        // times, and entries that are not objects are skipped.
        val users = features.users.optJSONArray("users")
        for (i in 0 until (users?.length() ?: 0)) users?.optJSONObject(i)?.let { Text("${it.optString("login")} · ${it.optString("role")}") }
        Text("Versión ligera", style = MaterialTheme.typography.titleSmall)
        // A switch sends a one-key object such as {"key": true} to the "light" path, and the
        // answer the callback receives replaces features.light as a whole.
        AdminSettings(features.light) { key, value -> features.command("light", JSONObject().put(key, value)) { features.light = it } }
        Text("Cámaras", style = MaterialTheme.typography.titleSmall)
        // Same null-tolerant walk as the user list, over the "cameras" array.
        val cameras = features.cameraConfig.optJSONArray("cameras")
        for (i in 0 until (cameras?.length() ?: 0)) cameras?.optJSONObject(i)?.let { camera ->
            val id = camera.optString("id")
            // optString falls back to the id when a camera has no "name", and the bullet marks the
            // picked camera.
            TextButton(onClick = { cameraId.value = id }) { Text((if (id == cameraId.value) "● " else "") + camera.optString("name", id)) }
            // Only the picked camera shows its settings and the PTZ row.
            if (id == cameraId.value) {
                // Commands go to "cameras/<id>", and the reply replaces the whole cameraConfig,
                // not just this camera.
                AdminSettings(camera) { key, value -> features.command("cameras/$id", JSONObject().put(key, value)) { features.cameraConfig = it } }
                Row {
                    // Each arrow passes its direction word to ptz, and all four are disabled while
                    // ptzBusy is true.
                    listOf("up" to "↑", "down" to "↓", "left" to "←", "right" to "→").forEach { (direction, label) ->
                        TextButton(onClick = { features.ptz(id, direction) }, enabled = !features.ptzBusy) { Text(label) }
                    }
                    // Unlike the arrows, Detener is not gated by ptzBusy, so it can be pressed
                    // while a move is in progress.
                    TextButton(onClick = { features.ptz(id, "stop") }) { Text("Detener") }
                }
            }
        }
        Text("Agregar o activar cámara", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(name, { name = it }, label = { Text("Nombre") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(serial, { serial = it }, label = { Text("Número de serie") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(password, { password = it }, label = { Text("Clave del dispositivo") }, modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = PasswordVisualTransformation())
        // Writes name, serial and password into the shared body before starting NativeAdminAdd
        // through model.action.
        Button(onClick = {
            body.put("name", name).put("serial", serial).put("password", password)
            adding.value = true
            model.action(NativeAdminAdd(model, body, features, adding)::invoke)
        }, enabled = !adding.value) { Text(if (adding.value) "Agregando…" else "Agregar cámara") }
        // Only the password is written here, and the picked camera's id reaches
        // NativeAdminActivate through cameraId.
        Button(onClick = {
            body.put("password", password)
            model.action(NativeAdminActivate(model, body, features, cameraId)::invoke)
        }, enabled = cameraId.value.isNotBlank()) { Text("Activar cámara seleccionada") }
    }
}

// Shows a settings object: true/false values as switches that send the change, the rest as text.
@Composable
private fun AdminSettings(settings: JSONObject, change: (String, Boolean) -> Unit) {
    // Keys are shown in the object's own order; Booleans become switches, strings and numbers
    // become text except id and name, and any other value type is not shown.
    settings.keys().forEach { key ->
        when (val value = settings.opt(key)) {
            is Boolean -> SwitchRow(key, value) { change(key, it) }
            is String, is Number -> if (key != "id" && key != "name") Text("$key: $value", style = MaterialTheme.typography.bodySmall)
        }
    }
}
