/*
 * The Google Drive library: the account, catalog ids, consent and token kept in SharedPreferences,
 * sign-in through Play services' authorization API for the read-only Drive scope, the catalog sync
 * (automatic discovery or the typed ids) and the download of a recording with Range resume. The
 * catalogs read are kept under files/drive, so the library survives a restart.
 */
package pe.evmedex.imou

import android.accounts.Account
import android.app.PendingIntent
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Keeps Drive sign-in state in the "drive" preferences and catalog copies in files/drive. Because
 * busy and recordings are Compose state, any composable that reads them redraws when a sync
 * starts, ends or replaces the list.
 */
class DriveClient(private val context: Context) {
    private val prefs = context.getSharedPreferences("drive", Context.MODE_PRIVATE)
    private val http = OkHttpClient()
    /**
     * mkdirs runs at construction, so cached() and catalog() read and write the folder without
     * checking that it exists.
     */
    private val folder = File(context.filesDir, "drive").apply { mkdirs() }
    /**
     * Lets only one syncCatalogs run at a time, so two syncs cannot interleave their deletes and
     * writes in the folder.
     */
    private val lock = Mutex()
    var busy by mutableStateOf(false)
        private set
    /**
     * Starts from the catalogs cached on disk, so recordings can be shown before any network sync.
     */
    var recordings by mutableStateOf(DriveModels.merge(cached()))
        private set

    val accountEmail: String get() = prefs.getString("email", "").orEmpty()
    /**
     * The ids are stored as one comma-joined string. Blank pieces are dropped, so an empty
     * preference gives an empty list, not a list holding one empty string.
     */
    val catalogIds: List<String>
        get() = prefs.getString("catalog_ids", "").orEmpty().split(",").filter(String::isNotBlank)
    val readOnlyConsent get() = prefs.getBoolean("consent", false)
    /**
     * Discovery counts as on until it is turned off, because the default is true.
     */
    val automaticDiscovery get() = prefs.getBoolean("automatic", true)
    /**
     * Zero means no sync has finished yet, which time() shows as never done.
     */
    val lastSync get() = prefs.getLong("last_sync", 0)
    /** Autorizado con una cuenta y con catálogos que leer, escritos o buscados. */
    val configured
        get() = prefs.getBoolean("authorized", false) && accountEmail.isNotBlank() &&
            (automaticDiscovery || catalogIds.isNotEmpty())
    /**
     * configured is checked first, so a connected account never reads as missing authorization. A
     * blank email reads as not connected.
     */
    val status
        get() = when {
            configured -> "Google conectado: $accountEmail · ${catalogIds.size} catálogos"
            accountEmail.isBlank() -> "Google Drive sin conectar"
            else -> "Falta autorizar Google para $accountEmail"
        }

    fun configure(email: String, ids: List<String>) {
        val address = email.trim().lowercase()
        val list = DriveModels.catalogIds(ids.joinToString(","))
        val edit = prefs.edit()
        // Otra cuenta necesita su propia autorización.
        if (address != accountEmail) edit.remove("token").putBoolean("authorized", false)
        edit.putString("email", address).putString("catalog_ids", list.joinToString(",")).apply()
    }

    /**
     * Withdrawing consent also drops the token and the authorized flag, so silentToken then throws
     * DriveNeedsAuthorization until the user authorizes again.
     */
    fun acceptReadOnlyConsent(accepted: Boolean) {
        val edit = prefs.edit().putBoolean("consent", accepted)
        if (!accepted) edit.remove("token").putBoolean("authorized", false)
        edit.apply()
    }

    fun enableAutomaticDiscovery(enabled: Boolean) = prefs.edit().putBoolean("automatic", enabled).apply()

    /** Devuelve el intent de consentimiento de Google, o null cuando el acceso ya quedó concedido. */
    suspend fun beginAuthorization(): PendingIntent? {
        // Consent is checked before Play services is called, so no authorization request is made
        // without it.
        if (!readOnlyConsent) throw IOException("Acepta el permiso de lectura de Drive para conectar Google")
        val result = authorize()
        // A result with a resolution needs the user to confirm in Google's UI. The caller launches
        // the intent and later passes its result to completeAuthorization.
        if (result.hasResolution()) return result.pendingIntent
        grant(result)
        return null
    }

    suspend fun completeAuthorization(result: ActivityResult, email: String, ids: List<String>) {
        val authorization = try {
            Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(result.data)
        } catch (e: ApiException) {
            throw IOException("Google no autorizó el acceso a Drive")
        }
        // The account and ids are saved before grant, so configured reflects the new settings when
        // it decides whether to sync right away.
        configure(email, ids)
        grant(authorization)
        if (configured) syncCatalogs()
    }

    /** Token guardado, o uno nuevo pedido sin interacción; sin autorización previa, DriveNeedsAuthorization. */
    suspend fun silentToken(): String {
        // A stored token is returned without checking whether it has expired. download and
        // authorized retry with mediaFreshToken after a 401.
        prefs.getString("token", null)?.let { return it }
        if (!prefs.getBoolean("authorized", false)) throw DriveNeedsAuthorization()
        val result = authorize()
        // A silent request cannot show a consent screen, so a result that needs one is reported as
        // needing authorization.
        if (result.hasResolution()) throw DriveNeedsAuthorization()
        return grant(result)
    }

    fun invalidate() = prefs.edit().remove("token").apply()

    /**
     * Catalog ids and the discovery choice are kept. The account, token, sync time, consent and
     * cached catalogs are cleared.
     */
    fun disconnectLocal() {
        prefs.edit().remove("token").remove("email").remove("last_sync")
            .putBoolean("authorized", false).putBoolean("consent", false).apply()
        folder.listFiles()?.forEach { it.delete() }
        recordings = emptyList()
    }

    suspend fun syncCatalogs(): List<DriveRecording> = lock.withLock {
        withContext(Dispatchers.IO) {
            // busy is set inside the lock and cleared in finally, so it goes back to false even
            // when discovery or a catalog fetch throws.
            busy = true
            try {
                val ids = if (automaticDiscovery) authorized { DriveDiscovery(http).discover(it) } else catalogIds
                // Catalogs are fetched one after another. Any failure ends the sync before the
                // cache is pruned or the list is replaced.
                val catalogs = ids.map { id -> authorized { catalog(id, it) } }
                // Cached files whose name is not one of the ids are deleted, so a catalog that is
                // gone does not come back on the next start.
                folder.listFiles()?.filter { it.nameWithoutExtension !in ids }?.forEach { it.delete() }
                recordings = DriveModels.merge(catalogs)
                prefs.edit().putString("catalog_ids", ids.joinToString(","))
                    .putLong("last_sync", System.currentTimeMillis()).apply()
                recordings
            } finally {
                busy = false
            }
        }
    }

    /**
     * Needs an exact match on both id and quality, and returns null otherwise.
     */
    fun getRecording(id: String, quality: String) = recordings.firstOrNull { it.id == id && it.quality == quality }

    /** The recording in [quality], or else in the quality the catalogs have. */
    fun recording(id: String, quality: String) = getRecording(id, quality) ?: recordings.firstOrNull { it.id == id }

    /**
     * Descarga [recording] en [part], reanudando con Range mientras el ETag guardado junto al `.part`
     * siga valiendo (If-Range). Al volver, [part] está completo; si [stop] pide parar
     * antes, lanza DriveDownloadPaused.
     */
    suspend fun download(
        recording: DriveRecording, part: File, stop: suspend () -> Boolean, progress: suspend (Long) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // The sidecar records which Drive file and ETag the partial bytes belong to.
        val state = File(part.path + ".drive.json")
        val saved = runCatching { JSONObject(state.readText()) }.getOrNull()
            ?.takeIf { it.optString("file_id") == recording.driveFileId }?.optString("etag")
        // Without a matching sidecar the partial file is deleted, so offset is 0 and no Range
        // header is built. A resume only happens when a saved ETag exists.
        if (saved == null && part.exists() && !part.delete()) throw IOException("No se pudo reiniciar el archivo parcial.")
        val offset = part.length()
        fun call(token: String) = http.newCall(
            Request.Builder().url(DriveModels.mediaUrl(recording.driveFileId))
                .header("Authorization", "Bearer $token")
                .apply { if (offset > 0) header("Range", "bytes=$offset-").header("If-Range", saved!!) }
                .build(),
        ).execute()
        var response = call(mediaAccessToken())
        // A 401 with the first token is retried once with a fresh one. A second 401 means the user
        // must authorize again.
        if (response.code == 401) {
            response.close()
            response = call(mediaFreshToken())
        }
        response.use {
            if (it.code == 401) throw DriveNeedsAuthorization()
            DriveModels.rangeOffset(it.code, offset, recording.bytes, it.header("Content-Range"))
            // A 206 comes only while the saved ETag holds; a 200 starts the file over.
            val etag = if (it.code == 206) saved!! else it.header("ETag").orEmpty()
            // The sidecar is written before the body is read, so a transfer cut off midway can
            // resume with this ETag.
            state.writeText(JSONObject().put("file_id", recording.driveFileId).put("etag", etag).toString())
            DownloadTransfer.receive(it, part, etag, recording.bytes, stop, progress)
        }
        // Fewer bytes than the catalog size means receive stopped early, which is reported as
        // paused. The sidecar is kept for the resume and deleted only once the file is complete.
        if (part.length() < recording.bytes) throw DriveDownloadPaused()
        state.delete()
    }

    private fun request() = AuthorizationRequest.builder()
        .setRequestedScopes(listOf(Scope(SCOPE)))
        .apply { if (accountEmail.isNotBlank()) setAccount(Account(accountEmail, "com.google")) }
        .build()

    private suspend fun authorize(): AuthorizationResult =
        await(Identity.getAuthorizationClient(context).authorize(request()))

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> await(task: Task<T>): T = suspendCancellableCoroutine<Any?> { continuation ->
        val direct = Executor { it.run() }
        // The listeners run on the thread that completes the task. The cast is needed because the
        // continuation is typed Any?.
        task.addOnSuccessListener(direct, OnSuccessListenerAdapter(ValueResumeListener(continuation)))
            .addOnFailureListener(direct, ValueFailureListener(continuation))
            .addOnCanceledListener(direct, ValueCancelListener(continuation))
    } as T

    private fun grant(result: AuthorizationResult): String {
        val token = result.accessToken ?: throw IOException("Google no entregó el acceso a Drive")
        // Storing the token also marks the account authorized, which silentToken needs before it
        // tries a silent refresh.
        prefs.edit().putString("token", token).putBoolean("authorized", true).apply()
        return token
    }

    /** Repite una vez con un token nuevo cuando Google rechaza el guardado (401). */
    private suspend fun <T> authorized(block: (String) -> T): T = try {
        // A DriveDiscoveryUnauthorized from block leads to exactly one retry with mediaFreshToken.
        // A second one propagates.
        block(mediaAccessToken())
    } catch (e: DriveDiscoveryUnauthorized) {
        block(mediaFreshToken())
    }

    private fun catalog(id: String, token: String): DriveCatalog {
        val request = Request.Builder().url(DriveModels.mediaUrl(id)).header("Authorization", "Bearer $token").build()
        val bytes = http.newCall(request).execute().use { response ->
            if (response.code == 401) throw DriveDiscoveryUnauthorized()
            if (!response.isSuccessful) throw IOException("Drive no entregó el catálogo (${response.code})")
            val source = response.body?.source() ?: throw IOException("Drive no entregó el catálogo")
            // One byte past the limit is enough for parse to refuse an oversized catalog.
            source.request(DriveModels.MAX_CATALOG_BYTES + 1L)
            // Reads at most MAX_CATALOG_BYTES + 1 bytes. With a limit of 1000, for example, a
            // 5000-byte body is cut to 1001 bytes.
            source.buffer.readByteArray(minOf(source.buffer.size, DriveModels.MAX_CATALOG_BYTES + 1L))
        }
        // The file is written only after parse succeeds, so a bad catalog never replaces the
        // cached copy under the same id.
        return DriveModels.parse(bytes).also { File(folder, "$id.json").writeBytes(bytes) }
    }

    /**
     * A null listing counts as empty, and any file that fails to read or parse is skipped.
     */
    private fun cached() = folder.listFiles().orEmpty()
        .mapNotNull { runCatching { DriveModels.parse(it.readBytes()) }.getOrNull() }

    private companion object {
        const val SCOPE = "https://www.googleapis.com/auth/drive.readonly"
    }
}
