/*
 * Downloads one recorded clip to a local file. The download picks up a partial file from where it
 * stopped, reserves disk space, checks integrity and then publishes the finished file in the
 * database. The dao is the shared record of each clip's state and progress. A pause can come at
 * any time from outside, so every step re-reads the clip and keeps a paused state in place. The
 * three concurrent sets and the reservations map are shared across concurrent calls.
 */
package pe.evmedex.imou

import androidx.room.withTransaction
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class Repository private constructor(
  private val db: CasaDb,
  val dao: CasaDao,
  private val api: CasaApi,
  private val rtc: RtcRecordingClient,
  private val folder: File
) {
  /**
   * Holds clip ids being downloaded right now, so a second call for the same clip returns at once.
   */
  private val active = ConcurrentHashMap.newKeySet<String>()
  /**
   * While this set or exports has entries, the chunk loop stops and gives priority to that other
   * work.
   */
  private val streaming = ConcurrentHashMap.newKeySet<String>()
  private val exports = ConcurrentHashMap.newKeySet<String>()
  private val storageLock = Mutex()
  /**
   * Maps clip id to bytes claimed but not yet written. Only touch it under storageLock, and
   * finally always releases the claim.
   */
  private val reservations = mutableMapOf<String, Long>()

  private suspend fun download(initial: Clip, o: Options, deadline: Long) {
    if (!active.add(initial.id)) return
    val part = file(initial.id, ".part")
    var id = initial.id
    try {
      val current = dao.clip(id) ?: return
      if (current.localPath.isNotBlank() || current.state == "paused") return
      // Any quality value other than "original" falls back to "light".
      val quality = if (o.quality == "original") "original" else "light"
      val secret = try {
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
        val asset = secret.asset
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
                hash = remote
              )
            )
          }
        }
        var offset = part.length()
        // The file opens in append mode, so each chunk continues from the current offset.
        FileOutputStream(part, true).use { output ->
          while (offset < expected) {
            coroutineContext.ensureActive()
            if (streaming.isNotEmpty() || exports.isNotEmpty()) break
            if (System.currentTimeMillis() > deadline) break
            if (!o.cellular && !wifi()) break
            // Stop when the clip was paused or free space runs low
            if (dao.clip(current.id)?.state == "paused") break
            if (folder.usableSpace < 524_288_000L) break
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
          if (secret.asset.mime == "video/x-matroska") ".mkv" else ".mp4"
        )
        if (!part.renameTo(final)) throw IOException("No se pudo finalizar la descarga")
        db.withTransaction {
          val latest = dao.clip(current.id) ?: return@withTransaction
          dao.put(
            latest.copy(
              localPath = final.absolutePath,
              size = expected,
              quality = quality,
              state = "complete",
              downloaded = expected,
              expected = expected,
              completedAt = System.currentTimeMillis(),
              message = ""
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
}
