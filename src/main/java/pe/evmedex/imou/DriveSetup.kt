package pe.evmedex.imou

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.io.IOException

/** Configuración de acceso a Drive: la cuenta Google autorizada y los catálogos que puede leer. */
data class DriveSetup(val email: String, val catalogIds: List<String>) {
    companion object {
        /** Lee un archivo de configuración elegido por el usuario, como importDrive. */
        suspend fun read(context: Context, uri: Uri): DriveSetup {
            var setup: DriveSetup? = null
            val message = mutableStateOf("")
            importDrive(context, uri, { setup = it }, mutableStateOf(false), message)
            return setup ?: throw IOException(message.value)
        }
    }
}
