/*
 * Points the Drive client at an account and a set of catalog ids, syncs those catalogs and passes
 * the result to onCatalog. Shared Compose states carry the busy flag, the ids text and a status
 * message.
 */
package pe.evmedex.imou

import androidx.compose.runtime.MutableState

internal suspend fun syncDriveLibrary(
    client: DriveClient,
    onCatalog: (List<DriveRecording>) -> Unit,
    working: MutableState<Boolean>,
    email: MutableState<String>,
    automatic: MutableState<Boolean>,
    ids: MutableState<String>,
    messageState: MutableState<String>,
) {
    working.value = true
    try {
        client.configure(
            email.value,
            if (automatic.value) {
                client.catalogIds
            } else {
                DriveModels.catalogIds(ids.value)
            },
        )
        onCatalog(client.syncCatalogs())
        // Writes the client's ids back as comma-separated text, so ids a and b become "a, b".
        ids.value = client.catalogIds.joinToString(", ")
        messageState.value = "Biblioteca de Drive actualizada"
    } catch (cancelled: kotlin.coroutines.cancellation.CancellationException) {
        // Cancellation is passed on rather than shown as an error message.
        throw cancelled
    } catch (e: Exception) {
        messageState.value = e.message ?: "No se pudo consultar Drive"
    } finally {
        working.value = false
    }
}
