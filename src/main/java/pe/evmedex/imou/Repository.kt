/*
 * Holds the app's shared services and binds the offline video library to one account. Building a
 * Repository builds the Room database, session store, API client and other clients, plus locks, a
 * semaphore and concurrent key sets that callers share to track work in progress. Pairing and
 * Google sign-in both get a token from the server, check its login against the "owner" meta row,
 * store the session, then schedule work. Logout clears the session but keeps the owner row and
 * offline files, so afterwards only the same login can reattach.
 */
package pe.evmedex.imou

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

class Repository(val context: Context) {
    val db = Room.databaseBuilder(context, CasaDb::class.java, "casa.db").build()
    val dao = db.dao()
    val preferences = Preferences(context)
    val sessions = SessionStore(context)
    val api = CasaApi(sessions)
    val rtc = RtcRecordingClient(context, api)
    val updates = AppUpdates(this)
    val login = NativeLogin(sessions)
    val drive = DriveClient(context)
    val recordingPreload = RecordingPreload(context)
    /**
     * Volatile, so a list replaced on one thread is seen by readers on other threads without
     * taking a lock.
     */
    @Volatile private var proxyClips: List<DriveRecording> = emptyList()
    val syncLock = Mutex()
    private val storageLock = Mutex()
    /**
     * Two permits, so at most two holders of thumbnailSlots run at once.
     */
    val thumbnailSlots = Semaphore(2)
    val playing = ConcurrentHashMap.newKeySet<String>()
    val active = ConcurrentHashMap.newKeySet<String>()
    val streaming = ConcurrentHashMap.newKeySet<String>()
    val exports = ConcurrentHashMap.newKeySet<String>()
    private val playbackLeases = mutableMapOf<String, Int>()
    private val reservedBytes = mutableMapOf<String, Long>()
    /**
     * Created if missing when the repository is built, so callers can write into it straight away.
     */
    val folder = File(context.filesDir, "videos").apply { mkdirs() }

    suspend fun record(message: String) {
        // Each call inserts a timestamped audit row and then calls trimAudit.
        dao.audit(Audit(at = System.currentTimeMillis(), message = message))
        dao.trimAudit()
    }

    suspend fun message(value: String) {
        dao.putMeta(Meta("connection", value))
    }

    // Refuses to attach the offline library to an account other than its recorded owner.
    suspend fun pair(code: String) = withContext(Dispatchers.IO) {
        val result = api.request("/auth/pair", JSONObject().put("code", code))
        val owner = dao.meta("owner")
        // This check runs before sessions.save, so a token for another login is never stored. On
        // first pairing the owner is null and any login is accepted.
        if (owner != null && owner != result.getString("login")) throw IOException(
            "Esta biblioteca pertenece a otra cuenta. Borra los datos de Casa desde Ajustes de Android antes de cambiar de usuario",
        )
        sessions.save(result.getString("token"), result.getString("login"))
        dao.putMeta(Meta("owner", result.getString("login")))
        dao.putMeta(Meta("connection", "Vinculada; preparando sincronización"))
        schedule()
        immediate()
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // Remote logout is best effort.
        try {
            api.request("/auth/logout", JSONObject())
        } catch (e: IOException) {
        }
        // This runs even when the remote call failed, so local logout always completes. The owner
        // row survives, so pair and connect will refuse any other login afterwards.
        WorkManager.getInstance(context).cancelAllWorkByTag("casa")
        sessions.clear()
        message("Sesión cerrada. Las copias offline permanecen en este teléfono")
    }

    suspend fun connect(uri: Uri) = withContext(Dispatchers.IO) {
        // accept yields the code and verifier that /auth/exchange needs.
        val (code, verifier) = login.accept(uri)
        val result = api.request("/auth/exchange", JSONObject().put("code", code).put("verifier", verifier))
        val owner = result.getString("login")
        val currentOwner = dao.meta("owner")
        if (currentOwner != null && currentOwner != owner) throw IOException(
            "La biblioteca offline pertenece a $currentOwner. Borra los datos de Casa desde Ajustes de Android antes de cambiar de cuenta",
        )
        sessions.save(result.getString("token"), owner)
        // This is reached only after a successful exchange and owner check, so a failed attempt
        // leaves the pending state in place.
        sessions.clearPending()
        dao.putMeta(Meta("owner", owner))
        message("Conectado con Google · sincronizando por Internet, sin Tailscale")
        schedule()
        immediate(true)
    }
}
