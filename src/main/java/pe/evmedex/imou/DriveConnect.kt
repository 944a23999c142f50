/*
 * Connects a Drive client using values from UI state. It configures the client, applies the
 * discovery and consent flags, then starts authorization. If authorization returns an intent, its
 * sender goes to the launcher and the function stops there. Otherwise it stores the account email
 * and, when the client is configured, syncs and reports the catalogs. working stays true for the
 * whole call.
 */
package pe.evmedex.imou

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun connectDrive(
    client: DriveClient, resolver: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    onCatalog: (List<DriveRecording>) -> Unit,
    working: MutableState<Boolean>, email: MutableState<String>, automatic: MutableState<Boolean>,
    ids: MutableState<String>, accepted: MutableState<Boolean>, message: MutableState<String>
) {
    working.value = true
    try {
        // With automatic on, the client's own current catalogIds are passed back in and the typed
        // ids text is ignored.
        client.configure(email.value,
            if (automatic.value) client.catalogIds else DriveModels.catalogIds(ids.value))
        client.enableAutomaticDiscovery(automatic.value)
        client.acceptReadOnlyConsent(accepted.value)
        val intent = client.beginAuthorization()
        if (intent != null) {
            resolver.launch(IntentSenderRequest.Builder(intent.intentSender).build())
            // This early return skips the email, message and sync steps, though finally still
            // resets working.
            return
        }
        email.value = client.accountEmail
        message.value = "Google conectado"
        // If configuration did not take, the connection message stays but no catalog sync runs.
        if (!client.configured) return
        onCatalog(client.syncCatalogs())
        ids.value = client.catalogIds.joinToString(", ")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = error.message ?: "No se pudo conectar Google"
    } finally {
        working.value = false
    }
}
