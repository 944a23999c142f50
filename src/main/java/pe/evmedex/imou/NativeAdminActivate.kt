/*
 * Sends an activate request for the selected camera, then sets a success message and reloads the
 * admin data.
 */
package pe.evmedex.imou

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class NativeAdminActivate(
    private val vm: CasaModel,
    private val body: JSONObject,
    private val features: ConnectionFeatures,
    private val cameraId: MutableState<String>
) {
    suspend operator fun invoke() {
        try {
            vm.r.api.request("/cameras/manage/${cameraId.value}/activate", body)
            vm.message = "Cámara incorporada"
            features.loadAdmin()
        } finally {
            // This runs even when the request throws, so the shared body never keeps the password
            // after the call.
            body.remove("password")
        }
    }
}
