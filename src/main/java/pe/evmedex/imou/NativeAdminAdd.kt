/*
 * Creates a camera through the management API with the shared body, shows the returned id, reloads
 * the admin data and then calls vm.r.immediate().
 */
package pe.evmedex.imou

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class NativeAdminAdd(
    private val vm: CasaModel,
    private val body: JSONObject,
    private val features: ConnectionFeatures,
    private val adding: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val result = vm.r.api.request("/cameras/manage", body)
            vm.message = "Cámara incorporada: ${result.getString("id")}. Revisa los permisos de espectadores por separado"
            features.loadAdmin()
            vm.r.immediate()
        } finally {
            body.remove("password")
            adding.value = false
        }
    }
}
