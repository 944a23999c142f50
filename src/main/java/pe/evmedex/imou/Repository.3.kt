/*
 * Synchronizes the local clip catalog and then downloads pending clips, with one sync running at a
 * time on the IO dispatcher. It calls recover first, then pages through the remote catalog using a
 * stored cursor and updates rows that already exist. If the remote side fails, it falls back to
 * merging Drive catalogs. After writing last_sync and running cleanup, it downloads up to 20
 * prioritized clips in parallel batches, unless playback, export, network or settings block it.
 * The streaming and exports sets are shared gates: any entry in them pauses downloads.
 */
package pe.evmedex.imou

import androidx.room.withTransaction
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file shows part of the Repository class. This part holds the sync routine: it refreshes
// cameras and the catalog from the recorder API, falls back to Drive, then downloads pending clips.
// Members used here, declared in other parts:
//   public final Object message(String value, Continuation<? super Unit> $completion)
//   public final boolean wifi()
//   public final Object mergeDrive(List<DriveRecording> items, Continuation<? super Unit> $completion)
//   public final Object recover(Continuation<? super Unit> $completion)
//   public final Object cleanup(Options o, Continuation<? super Unit> $completion)
class Repository(
    val db: CasaDb,
    val dao: CasaDao,
    val preferences: Preferences,
    val sessions: SessionStore,
    val api: CasaApi,
    val drive: DriveClient
) {
    /**
     * A sync that starts while another is running suspends until the first one finishes.
     */
    private val syncLock = Mutex()
    /**
     * Thread-safe key sets, because other coroutines add and remove entries while sync reads them.
     */
    val streaming = ConcurrentHashMap.newKeySet<String>()
    val exports = ConcurrentHashMap.newKeySet<String>()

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
                if (dao.meta("drive_removed") != "1") db.withTransaction {
                    dao.all().filter { row -> row.driveId.isNotBlank() }.forEach { row -> dao.remove(row.clipId) }
                    dao.putMeta(Meta("drive_removed", "1"))
                }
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
                    db.withTransaction {
                        for (index in 0 until items.length()) {
                            val row = items.getJSONObject(index)
                            val driveId = row.optString("drive_file_id").takeIf { it.isNotBlank() } ?: continue
                            val lens = row.getString("lens")
                            val start = Instant.parse(row.getString("start_utc"))
                            val id = LensNames.keyedId(driveId, lens, start)
                            // Catalog entries with no matching local row are skipped rather than
                            // inserted.
                            val existing = dao.byId(id) ?: continue
                            dao.upsert(existing.copy(durationMs = row.getLong("duration_ms"), sizeBytes = row.getLong("size_bytes"), driveId = driveId, origin = "drive", driveOwnerEmail = "", available = true, updatedAt = System.currentTimeMillis()))
                        }
                        cursor = page.getLong("next_cursor"); dao.putMeta(Meta("cursor", cursor.toString()))
                    }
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
            // The sort puts wanted clips first, then clips covered by more matching enabled plans,
            // then newer clips. For example, an unwanted clip at 02:00 inside a 01:00–05:00 plan
            // scores 1 and outranks a newer clip at 12:00 that scores 0.
            val candidates = dao.all().filter { row ->
                row.available && row.localPath.isBlank() && row.state != "paused" && row.state != "missing" &&
                    (options.cameras.isEmpty() || row.lens in options.cameras) &&
                    (row.wanted || row.isProtected || row.state != "removed")
            }.sortedWith(
                compareByDescending<Clip> { row -> row.wanted }
                    .thenByDescending { row ->
                        if (options.cameras.isEmpty()) 0 else options.plans.count { plan -> plan.enabled && plan.cameras.any { it in options.cameras } && row.startUtc.atZone(options.zone).toLocalTime() in plan.start..plan.end }
                    }
                    .thenByDescending { row -> row.startUtc }
            ).take(20)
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
                coroutineScope {
                    batch.forEach { entry ->
                        launch { download(entry, options, deadline) }
                    }
                }
            }
            // Cleanup runs a second time so it also covers the files downloaded in this run.
            cleanup(options)
        }
    }
}
