/*
 * Holds the app's shared services and binds the offline video library to one account. Building a
 * Repository builds the Room database, session store, API client and other clients, plus locks, a
 * semaphore and concurrent key sets that callers share to track work in progress. Pairing and
 * Google sign-in both get a token from the server, check its login against the "owner" meta row,
 * store the session, then schedule work. Logout clears the session but keeps the owner row and
 * offline files, so afterwards only the same login can reattach.
 */
package pe.evmedex.imou

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.room.Room
import androidx.room.withTransaction
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class Repository(val context: Context) {
    val db = Room.databaseBuilder(context, CasaDb::class.java, "casa.db").build()
    val dao = db.dao()
    val preferences = Preferences(context)
    val sessions = SessionStore(context)
    val api = CasaApi(sessions)
    internal val rtc = RtcRecordingClient(context, api)
    val updates = AppUpdates(this)
    val login = NativeLogin(sessions)
    val drive = DriveClient(context)
    val recordingPreload = RecordingPreload(context)
    /**
     * Volatile, so a list replaced on one thread is seen by readers on other threads without
     * taking a lock.
     */
    @Volatile private var proxyClips: List<DriveRecording> = emptyList()
    /**
     * A sync that starts while another is running suspends until the first one finishes.
     */
    val syncLock = Mutex()
    /**
     * Every cleanup call holds this lock, so two runs never interleave evictions and notice
     * updates.
     */
    private val storageLock = Mutex()
    /**
     * Two permits, so at most two holders of thumbnailSlots run at once.
     */
    val thumbnailSlots = Semaphore(2)
    /**
     * Read by cacheItem, so playback state reaches the cleanup policy.
     */
    val playing = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds clip ids being downloaded right now, so a second call for the same clip returns at once.
     */
    val active = ConcurrentHashMap.newKeySet<String>()
    /**
     * Thread-safe key sets, because other coroutines add and remove entries while sync reads them.
     * While streaming or exports has entries, the chunk loop stops and gives priority to that
     * other work; exports holds the ids with a copy in progress.
     */
    val streaming = ConcurrentHashMap.newKeySet<String>()
    val exports = ConcurrentHashMap.newKeySet<String>()
    /**
     * Clips whose stream stalled after it was ready; sync downloads them first.
     */
    val degraded = ConcurrentHashMap.newKeySet<String>()
    /**
     * Per-clip count of open playbacks, guarded by storageLock.
     */
    private val playbackLeases = mutableMapOf<String, Int>()
    /**
     * Maps clip id to bytes claimed but not yet written. Only touch it under storageLock, and
     * finally always releases the claim.
     */
    private val reservations = mutableMapOf<String, Long>()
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

    /*
     * Turns stored sync preferences into WorkManager requests for SyncWorker: a unique periodic job
     * named casa-periodic and a unique one-shot job named casa-immediate, both tagged casa. Both
     * require a session token or a configured drive client; without either, nothing is enqueued and
     * any periodic job is cancelled. wifi is a separate ConnectivityManager check that shares no state
     * with scheduling.
     */
    // Schedules background sync work, starts an immediate sync and checks for an unmetered Wi-Fi network.
    suspend fun schedule() {
        val opts = preferences.get()
        val work = WorkManager.getInstance(context)
        // Disabling auto sync, or losing both credentials, removes the existing periodic job
        // instead of leaving the old schedule running.
        if (!opts.auto || (sessions.token() == null && !drive.configured)) {
            work.cancelUniqueWork("casa-periodic")
            return
        }
        // Allowing cellular accepts any connection, otherwise only an unmetered network. Either
        // way the job also waits until battery and storage are not low.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (opts.cellular) NetworkType.CONNECTED else NetworkType.UNMETERED)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        val request = PeriodicWorkRequestBuilder<SyncWorker>(opts.minutes, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("casa")
            .build()
        // UPDATE changes the interval and constraints of an already enqueued casa-periodic job, so
        // calling schedule after every preference change still leaves one job.
        work.enqueueUniquePeriodicWork("casa-periodic", ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun immediate(manual: Boolean = false) {
        if (sessions.token() == null && !drive.configured) return
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf("manual" to manual))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("casa")
            .build()
        // KEEP ignores this request while a casa-immediate job is pending or running, so a second
        // call's manual flag is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork("casa-immediate", ExistingWorkPolicy.KEEP, request)
    }

    fun wifi(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // A metered active network returns false even when a Wi-Fi network is also connected.
        if (manager.isActiveNetworkMetered) return false
        // Any validated Wi-Fi network counts here, not only the active one.
        return manager.allNetworks.any { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@any false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    /*
     * Synchronizes the local clip catalog and then downloads pending clips, with one sync running at a
     * time on the IO dispatcher. It calls recover first, then pages through the remote catalog using a
     * stored cursor and creates or updates its rows. If the remote side fails, it falls back to
     * merging Drive catalogs. After writing last_sync and running cleanup, it downloads up to 20
     * prioritized clips in parallel batches, unless playback, export, network or settings block it.
     * The streaming and exports sets are shared gates: any entry in them pauses downloads.
     */
    // The sync routine refreshes cameras and the catalog from the recorder API, falls back to
    // Drive, then downloads pending clips.
    suspend fun sync(manual: Boolean = false) = syncLock.withLock {
        withContext(Dispatchers.IO) {
            recover()
            val options = preferences.get()
            var driveSynced = false
            // Drive is tried up front only when there is no session token; otherwise it is used
            // only as the fallback in the outer catch.
            if (drive.configured && sessions.token() == null) {
                try {
                    mergeDrive(drive.syncCatalogs())
                    driveSynced = true
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    message("Drive no disponible. Revisa la conexión Google; las copias offline se conservan")
                }
            }
            try {
                // Throwing here sends the no-token case into the fallback path, so Drive results
                // can still satisfy the sync.
                if (sessions.token() == null) throw IOException("Pulsa Conectar Casa con Google en Inicio o Ajustes")
                val status = api.request("/status")
                message("Conectado · actualizando grabaciones por Internet")
                // Runs until the "drive_removed" flag is stored as "1".
                if (dao.meta("drive_removed") != "1") db.withTransaction { resetSync() }
                val cameras = api.request("/cameras").getJSONArray("items")
                    .let { array -> List(array.length()) { index -> array.getJSONObject(index).let { Camera(it.getString("id"), LensNames.label(it.getString("id"), it.getString("name")), it.getBoolean("enabled")) } } }
                dao.putCameras(cameras)
                // A missing or non-numeric cursor restarts from 0, which means the whole catalog.
                var cursor = dao.meta("cursor")?.toLongOrNull() ?: 0L
                do {
                    val page = api.request("/catalog?cursor=$cursor&limit=200")
                    val items = page.getJSONArray("items")
                    // Each page's row updates and its new cursor commit together, so the stored
                    // cursor never runs ahead of the applied rows.
                    db.withTransaction { cursor = syncClips(items, page) }
                } while (page.getBoolean("has_more"))
                message(if (status.getBoolean("recording")) "Conectado · Windows está grabando" else "Conectado · Grabador detenido")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (remote: Exception) {
                // Drive is retried only if it was not already merged earlier in this run.
                if (!driveSynced && drive.configured) {
                    try {
                        mergeDrive(drive.syncCatalogs())
                        driveSynced = true
                    } catch (_: Exception) {
                    }
                }
                // If neither source succeeded, the remote error propagates, and last_sync, cleanup
                // and downloads are skipped.
                if (!driveSynced) throw remote
                message("Conectado a Drive · grabaciones en nube disponibles sin Tailscale")
            }
            dao.putMeta(Meta("last_sync", System.currentTimeMillis().toString()))
            cleanup(options)
            // Downloads wait while any stream or network export is active.
            if (streaming.isNotEmpty() || exports.isNotEmpty()) { message("Conectado · descargas en pausa durante reproducción o exportación en red"); return@withContext }
            if (!options.cellular && !wifi()) { message("Catálogo actualizado. Descargas en espera de Wi-Fi"); return@withContext }
            // With auto download off, only a manual sync continues to downloads.
            if (!options.auto && !manual) return@withContext
            // Clips whose stream stalled go first; then syncOrder puts wanted or protected clips
            // first, then person clips when personFirst is on, then newer clips.
            val candidates = dao.all().filter { row ->
                row.available && row.localPath.isBlank() && row.state != "paused" && row.state != "missing" &&
                    (options.cameras.isEmpty() || row.lens in options.cameras) &&
                    (row.wanted || row.isProtected || row.state != "removed")
            }.sortedWith(compareByDescending<Clip> { it.id in degraded }.then(syncOrder(options))).take(20)
            // This gives a 240,000 ms (four-minute) budget, checked before each batch and passed
            // to every download.
            val deadline = System.currentTimeMillis() + 240_000
            val workers = options.parallel
            // The measured network speed may lower the configured number of parallel downloads.
            val effectiveWorkers = ConnectionPolicy.downloadParallel(workers, dao.meta("network_mbps")?.toDoubleOrNull() ?: 0.0)
            // Batches run one after another, because coroutineScope waits for every download in a
            // batch. For example, 20 candidates with 3 workers make 7 batches. If one download
            // fails, the rest of its batch is cancelled and the error leaves sync.
            candidates.chunked(effectiveWorkers).forEach { batch ->
                if (System.currentTimeMillis() > deadline) return@forEach
                coroutineScope { syncBatch(this, batch, this@Repository, options, deadline) }
            }
            // Cleanup runs a second time so it also covers the files downloaded in this run.
            cleanup(options)
        }
    }

    /*
     * Keeps a Room catalogue of clips in step with the files in an app-private cache folder. recover
     * reloads a stored cloud catalogue into memory, then reconciles each row with the disk: rows whose
     * file has vanished go back to pending, and rows whose verified file is already present become
     * complete. recover and saveThumbnail share one mutex, so their storage changes never interleave,
     * while stats reads rows and folder sizes without taking it. The playing and active sets keep
     * clips out of the reclaimable total, and reserved byte counts are added to used space before a
     * thumbnail is written.
     */
    // Clip ids are 32 lowercase hex characters; anything else could escape the cache folder.
    private fun file(id: String, suffix: String): File {
        // An id that fails this check throws IllegalArgumentException to the caller, including out
        // of recover.
        require(Regex("[a-f0-9]{32}").matches(id))
        return File(folder, id + suffix)
    }

    suspend fun mergeDrive(items: List<DriveRecording>) {
        // The merge runs inside one Room transaction, so its writes commit or roll back together.
        db.withTransaction { mergeDriveBlock(items) }
    }

    suspend fun recover() = storageLock.withLock {
        // A missing or unparsable catalogue is ignored and proxyClips stays empty, so a later
        // recover tries again.
        if (proxyClips.isEmpty()) try {
            dao.meta("cloud_catalog")?.let { proxyClips = DriveModels.parse(it.toByteArray()).clips }
        } catch (_: Exception) {
        }
        dao.all().forEach { row ->
            if (row.localPath.isNotBlank() && !File(row.localPath).isFile) {
                // The row's progress and size are cleared, so the clip counts as not yet
                // downloaded.
                dao.put(
                    row.copy(
                        state = "pending",
                        downloaded = 0,
                        error = "La copia local ya no está disponible",
                        localPath = "",
                        localBytes = 0,
                    ),
                )
            } else if (row.localPath.isBlank() && row.expected > 0 && row.downloadHash.isNotBlank()) {
                // The mp4 file is checked first; its extension later decides the quality, with mp4
                // meaning light and anything else original.
                val existing =
                    listOf(file(row.id, ".mp4"), file(row.id, ".mkv"))
                        .firstOrNull(File::isFile)
                // Only a file whose size and hash both match is adopted; otherwise the row is left
                // unchanged.
                if (existing != null && CachePolicy.verify(existing, row.expected, row.downloadHash)) dao.put(
                    row.copy(
                        state = "complete",
                        downloaded = row.expected,
                        localPath = existing.absolutePath,
                        localBytes = row.expected,
                        localQuality = if (existing.extension == "mp4") "light" else "original",
                        error = "",
                    ),
                )
            }
        }
    }

    suspend fun saveThumbnail(id: String, bytes: ByteArray) = storageLock.withLock {
        // Thumbnails over 300,000 bytes are dropped without any error.
        if (bytes.size > 300_000) return@withLock
        val settings = preferences.get()
        // Delete thumbnails in order until the new one fits within 20 MiB.
        folder.listFiles()?.filter { it.extension == "jpg" }?.sortedBy(File::lastModified)?.let { old ->
            var current = old.sumOf(File::length)
            // Oldest files go first; with 20 MiB already held and a 100 KB thumbnail, deletion
            // continues until the total plus 100 KB fits. A failed delete leaves the running total
            // unchanged.
            for (f in old) {
                if (current + bytes.size <= 20L * 1024 * 1024) break
                val size = f.length()
                if (f.delete()) current -= size
            }
        }
        if (CachePolicy.canFit(used() + reservations.values.sum(), bytes.size.toLong(), settings.limit, folder.usableSpace)) file(id, ".jpg").writeBytes(bytes)
    }

    suspend fun stats(): Map<String, Long> {
        val clips = dao.all()
        val free = folder.usableSpace
        val offline = clips.count { it.localPath.isNotBlank() }.toLong()
        val protected = clips.count { it.isProtected }.toLong()
        // Clips that are protected, playing or active are left out of the reclaimable total.
        val reclaimable = clips.filter { !it.isProtected && it.id !in playing && it.id !in active }.sumOf { it.localBytes }
        val unknown = clips.count {
            it.expected == 0L && it.localPath.isBlank() && it.available &&
                it.state in listOf("pending", "preparing", "failed")
        }.toLong()
        // Remaining bytes are clamped at zero, so a row with downloaded greater than expected adds
        // nothing.
        val next = clips.filter { it.state == "pending" || it.state == "downloading" }.sumOf { (it.expected - it.downloaded).coerceAtLeast(0) }
        return mapOf("used" to used(), "free" to free, "offline" to offline, "isProtected" to protected, "reclaimable" to reclaimable, "next_unknown" to unknown, "next" to next)
    }

    /**
     * Counts every regular file, videos and thumbnails alike, and returns 0 when the folder cannot
     * be listed.
     */
    private fun used(): Long = folder.listFiles()?.filter(File::isFile)?.sumOf(File::length) ?: 0

    /*
     * Evicts expired temporary clips under a single lock, then recomputes the cleanup plan for
     * whatever remains. Candidates are checked twice: once from the initial listing and again after a
     * fresh read. The video and thumbnail files are deleted before the database is marked. Finally,
     * notice deadlines are cleared or set so they match the new plan, and a summary notification is
     * shown or cancelled.
     */
    // The cleanup routine of a repository that evicts expired temporary clips,
    // schedules notices for the rest and shows a summary notification.
    suspend fun cleanup(o: Options) = storageLock.withLock {
        // The same timestamp drives every canDelete check and the notice deadline.
        val now = System.currentTimeMillis()
        val clips = dao.all()
        val plan = plan(o, clips)
        val candidates = plan.candidates.toSet()
        clips.forEach { candidate ->
            if (candidate.id !in candidates) return@forEach
            if (!CachePolicy.canDelete(cacheItem(candidate), now)) return@forEach
            val id = candidate.id
            // Re-read the clip so a concurrent change can still veto the eviction
            val clip = dao.clip(id) ?: return@forEach
            if (!CachePolicy.canDelete(cacheItem(clip), now)) return@forEach
            val video = file(id, ".mp4")
            val legacyVideo = file(id, ".mkv")
            // True only when neither file is left behind. For example, a missing .mp4 plus a
            // deleted .mkv gives true, but a failed delete keeps the clip and its thumbnail.
            val videoDeleted = (!video.exists() || video.delete()) && (!legacyVideo.exists() || legacyVideo.delete())
            if (videoDeleted) {
                file(id, ".jpg").delete()
                dao.evicted(id)
                record("Se liberó una copia temporal: ${id.take(8)}")
            }
        }
        // Re-read after the evictions so the final plan sees only the clips that survived.
        val remaining = dao.all()
        val finalPlan = plan(o, remaining)
        // Clips that dropped out of the plan have their deadline reset to 0.
        remaining.forEach { clip ->
            if (clip.deleteAt > 0 && clip.id !in finalPlan.candidates) dao.notice(clip.id, 0L)
        }
        val warned = remaining.filter { it.id in finalPlan.candidates }
        // Existing deadlines are kept. For example, noticeHours 24 gives now plus 86,400,000 ms.
        warned.filter { it.deleteAt == 0L }.forEach { dao.notice(it.id, now + o.noticeHours * 3_600_000L) }
        if (warned.isNotEmpty()) notifyCleanup(warned.size, finalPlan.freeBytes, o.noticeHours, o.muteNotices)
        else context.getSystemService(NotificationManager::class.java).cancel(21)
    }

    /*
     * Keeps the app's local clip storage in check and tracks which clips are being played. plan turns
     * every stored clip into a CacheItem and adds one pinned item for bytes no clip accounts for, so
     * CachePolicy sees the real disk use. The playing set and per-clip lease counts change only under
     * storageLock, and cacheItem reads them so clips in playback are flagged. protect and playing also
     * write to the DAO under the same lock, and protect runs cleanup only after releasing it.
     */
    private fun cacheItem(clip:Clip) = CacheItem(
        clip.id,
        clip.localBytes,
        clip.lastAccess,
        clip.recorded,
        clip.isProtected,
        playing.contains(clip.id),
        active.contains(clip.id),
        clip.deleteAt
    )

    private fun plan(o:Options, clips:List<Clip>) : CleanupPlan {
        // Smallest remaining download among available clips with no local file that are not
        // paused, removed or missing: expected 100 and downloaded 40 gives 60. Negatives clamp to
        // 0, and no such clip also gives 0.
        val pending=clips.filter{it.available&&it.localPath.isBlank()&&it.state !in listOf("paused","removed","missing")}.minOfOrNull{(it.expected-it.downloaded).coerceAtLeast(0)}?:0L
        // Bytes on disk not attributed to any clip (parts and thumbnails)
        val hiddenBytes=(used()-clips.sumOf{it.localBytes}).coerceAtLeast(0)
        // Per cacheItem's argument order, the extra item is protected and active but not playing,
        // so the policy counts its bytes without being able to delete it.
        val roadmapItems=clips.map(::cacheItem)+CacheItem(
            "parts-and-thumbnails",
            hiddenBytes,
            0L,
            "",
            true,
            false,
            true
        )
        return CachePolicy.plan(roadmapItems,o.limit,pending)
    }

    private fun notifyCleanup(count:Int,bytes:Long,hours:Long,silent:Boolean){
        val manager=context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("storage","Avisos de almacenamiento",NotificationManager.IMPORTANCE_DEFAULT))
        val intent=PendingIntent.getActivity(context,0,Intent(context,MainActivity::class.java).putExtra("storage",true),PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Integer division truncates, so 1,572,864 bytes shows as 1 MB.
        val text="En aproximadamente $hours h se eliminarán $count vídeos temporales (${bytes/1024/1024} MB). Puedes protegerlos."
        // Fixed id 21 replaces any earlier warning. A SecurityException is swallowed so a refused
        // notification does not break the caller.
        try{manager.notify(21,NotificationCompat.Builder(context,"storage").setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle("Almacenamiento casi lleno").setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(intent).addAction(0,"Revisar vídeos",intent).setOnlyAlertOnce(true).setSilent(silent).setAutoCancel(false).build())}catch(_:SecurityException){}
    }

    /**
     * cleanup runs outside the lock, and immediate(true) runs only when protecting.
     */
    suspend fun protect(id:String,value:Boolean){storageLock.withLock{dao.protect(id,value)};cleanup(preferences.get());if(value)immediate(true)}
    // Counts concurrent playbacks per clip; the clip stays marked as playing until the last one is released
    suspend fun playing(id:String,value:Boolean){
        storageLock.withLock{
            if(value){
                dao.touch(id,System.currentTimeMillis())
                playbackLeases[id]=(playbackLeases[id]?:0)+1
                playing.add(id)
            }else{
                // A release with no lease starts from 1, so it just clears the state. Two starts
                // then one release leaves 1, and the clip stays playing.
                val remaining=(playbackLeases[id]?:1)-1
                if(remaining<=0){

                    playbackLeases.remove(id)
                    playing.remove(id)
                }else playbackLeases[id]=remaining
            }
        }
    }
    /**
     * Fire-and-forget for non-suspending callers. Each call makes a new scope that nothing
     * cancels.
     */
    fun releasePlaying(id:String){CoroutineScope(Dispatchers.IO).launch{playing(id,false)}}

    /*
     * Manages clips kept in local storage: removing a clip's files, pausing and resuming it, and
     * postponing scheduled deletions. Postpone and remove run under one mutex, so a storage check or
     * file deletion cannot interleave with another. The two ID sets mark clips that remove must leave
     * alone.
     */
    // Refuses when storage is full; otherwise pushes the deletion notice of every scheduled, unprotected clip forward.
    suspend fun postpone() { storageLock.withLock { val options = preferences.get(); if (used() >= options.limit) throw IOException("No hay espacio: pausa las nuevas descargas o aumenta el límite"); dao.all().filter { it.deleteAt > 0 && !it.isProtected }.forEach { dao.notice(it.id, System.currentTimeMillis() + options.noticeHours * 3600_000L) } } }

    /**
     * An unknown id returns quietly. Files go one suffix at a time, so a failed delete can leave
     * earlier files gone and the clip not marked evicted.
     */
    suspend fun remove(id: String) { storageLock.withLock { val clip = dao.clip(id) ?: return@withLock; if (clip.isProtected || id in playing || id in active) throw IOException("Retira la protección y detén la reproducción o descarga primero"); listOf(".mp4", ".mkv", ".part", ".part.drive.json", ".jpg").map { file(id, it) }.forEach { if (it.exists() && !it.delete()) throw IOException("No se pudo liberar esta copia") }; dao.evicted(id) } }

    /**
     * Unknown ids are ignored, and the clip's existing counts are written back unchanged with the
     * paused state.
     */
    suspend fun pause(id: String) { val clip = dao.clip(id) ?: return; dao.progress(id, "paused", clip.downloaded, clip.expected) }

    suspend fun resume(id: String) { dao.request(id); immediate(true) }

    /*
     * Downloads one recorded clip to a local file. The download picks up a partial file from where it
     * stopped, reserves disk space, checks integrity and then publishes the finished file in the
     * database. The dao is the shared record of each clip's state and progress. A pause can come at
     * any time from outside, so every step re-reads the clip and keeps a paused state in place. The
     * three concurrent sets and the reservations map are shared across concurrent calls.
     */
    internal suspend fun download(initial: Clip, o: Options, deadline: Long) {
        if (!active.add(initial.id)) return
        val part = file(initial.id, ".part")
        var id = initial.id
        try {
            val current = dao.clip(id) ?: return
            if (current.localPath.isNotBlank() || current.state == "paused") return
            // Any quality value other than "original" falls back to "light".
            val quality = if (o.quality == "original") "original" else "light"
            // Without the Casa session, a recording that Drive lists comes from Drive, in either quality.
            val recording = if (sessions.token() == null) drive.recording(id, quality) else null
            val secret = if (recording != null) null else try {
                rtc.open(
                    current.id,
                    if (quality == "original") "download" else "light",
                    true
                )
            } catch (error: ApiError) {
                // 425: the recording is not ready yet; ask the device to prepare it
                if (error.status != 425) throw error
                api.request("/clips/${current.id}/prepare", JSONObject())
                // The call records the state "preparing" and returns. The partial file stays in place for
                // a later call.
                dao.progress(id, "preparing", part.length(), 0L)
                return
            }
            secret.use {
                val asset = secret?.asset ?: recording!!.let { RtcAsset(it.bytes, it.mime, it.sha256, "drive", 0, null) }
                val expected = asset.size
                val remote = asset.hash
                if (!Regex("[a-f0-9]{64}").matches(remote))
                    throw IOException("Windows no devolvió una suma de verificación.")
                val etag = "\"$remote\""
                // Resume only when the stored etag matches and the partial file is not longer than the
                // asset. For example, etag matches with 300 of 1000 bytes on disk, so needed is 700.
                // Otherwise the partial file is deleted and needed is the full size.
                val resume = current.etag == etag && part.length() <= expected
                if (!resume && part.exists() && !part.delete())
                    throw IOException("No se pudo reiniciar el archivo parcial.")
                val needed = expected - part.length()
                // Checking and reserving under one lock stops two downloads from both counting the same
                // free space.
                val reserved = storageLock.withLock {
                    if (CachePolicy.canFit(
                            used() + reservations.values.sum(),
                            needed,
                            o.limit,
                            folder.usableSpace
                        )
                    ) {
                        reservations[id] = needed
                        true
                    } else {
                        false
                    }
                }
                if (!reserved) {
                    dao.progress(
                        id, "space", part.length(), expected,
                        "Esperando espacio y preaviso de limpieza"
                    )
                    return
                }
                // The clip is re-read inside the transaction so a pause that came in meanwhile is not
                // overwritten.
                db.withTransaction {
                    val latest = dao.clip(current.id) ?: return@withTransaction
                    if (latest.state != "paused") {
                        dao.put(
                            latest.copy(
                                state = "downloading",
                                expected = expected,
                                etag = etag,
                                downloadHash = remote
                            )
                        )
                    }
                }
                var offset = part.length()
                // Both copies below stop for streaming or an export, the deadline, a lost Wi-Fi
                // without mobile data, a pause or low free space.
                suspend fun stopped() = streaming.isNotEmpty() || exports.isNotEmpty() ||
                    System.currentTimeMillis() > deadline || !o.cellular && !wifi() ||
                    dao.clip(current.id)?.state == "paused" || folder.usableSpace < 524_288_000L
                // Drive resumes the .part itself; a stop leaves it for the next run.
                if (recording != null) try {
                    drive.download(recording, part, { stopped() }) { dao.progress(id, "downloading", it, expected) }
                } catch (_: DriveDownloadPaused) {
                } finally {
                    offset = part.length()
                }
                // The file opens in append mode, so each chunk continues from the current offset.
                if (secret != null) FileOutputStream(part, true).use { output ->
                    while (offset < expected) {
                        coroutineContext.ensureActive()
                        if (stopped()) break
                        val chunk = secret.read(offset, 1 shl 20)
                        output.write(chunk)
                        offset += chunk.size
                        dao.progress(id, "downloading", offset, expected)
                    }
                }
                // Any early stop leaves the partial file and the state "pending", so the next call can
                // resume it.
                if (offset < expected) {
                    dao.progress(id, "pending", offset, expected)
                    return
                }
                // A failed check deletes the partial file, so the next attempt starts fresh.
                if (!CachePolicy.verify(part, expected, remote)) {
                    part.delete()
                    throw IOException("Verificación de integridad fallida; se descargará de nuevo")
                }
                val final = file(
                    id,
                    if (asset.mime == "video/x-matroska") ".mkv" else ".mp4"
                )
                if (!part.renameTo(final)) throw IOException("No se pudo finalizar la descarga")
                db.withTransaction {
                    val latest = dao.clip(current.id) ?: return@withTransaction
                    dao.put(
                        latest.copy(
                            localPath = final.absolutePath,
                            localBytes = expected,
                            localQuality = recording?.quality ?: quality,
                            state = "complete",
                            downloaded = expected,
                            expected = expected,
                            lastAccess = System.currentTimeMillis(),
                            error = ""
                        )
                    )
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown and never recorded as a failure.
            throw error
        } catch (error: Exception) {
            val latest = dao.clip(id)
            // The state "paused" is kept. A 404 becomes "missing" and every other error becomes
            // "failed".
            if (latest?.state != "paused") dao.progress(
                id, when {
                    error is ApiError && error.status == 404 -> "missing"
                    else -> "failed"
                },
                part.length(), latest?.expected ?: 0L,
                if (error is ApiError) error.message ?: "Descarga pendiente"
                else "No se pudo completar la descarga. Se reintentará sin duplicar el vídeo"
            )
        } finally {
            active.remove(id)
            storageLock.withLock { reservations.remove(id) }
        }
    }

    /*
     * Streams a stored recording to a caller-chosen URI on the IO dispatcher and checks the copy by
     * SHA-256 hash, while the shared exports set tracks ids with a copy in progress.
     */
    // Exports an original recording: marks the id as being exported, streams the recording
    // to the given URI while computing a SHA-256 digest, checks the digest, and clears the mark.
    suspend fun exportOriginal(id: String, uri: Uri) = withContext(Dispatchers.IO) {
        exports += id
        try {
            rtc.open(id, "download").use { rec ->
                val digest = MessageDigest.getInstance("SHA-256")
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    var offset = 0L
                    // Reads 1 MiB chunks until the running offset reaches the asset size, and
                    // ensureActive lets cancellation stop the copy between chunks.
                    while (offset < rec.asset.size) {
                        ensureActive()
                        val chunk = rec.read(offset, 1048576)
                        digest.update(chunk)
                        out.write(chunk)
                        offset += chunk.size.toLong()
                    }
                } ?: throw IOException("No se pudo abrir el destino.")
                // The lowercase hex of the digest must equal the asset's stored hash, or the
                // export fails.
                if (digest.digest().joinToString("") { "%02x".format(it) }
                    != rec.asset.hash) {
                    throw IOException("La copia exportada está incompleta. Vuelve a exportarla.")
                }
            }
        } finally {
            // Runs on success, failure or cancellation, so the id is cleared on every path.
            exports -= id
        }
    }
}
