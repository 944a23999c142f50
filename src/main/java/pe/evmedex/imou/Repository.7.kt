/*
 * Manages clips kept in local storage: removing a clip's files, pausing and resuming it, and
 * postponing scheduled deletions. Postpone and remove run under one mutex, so a storage check or
 * file deletion cannot interleave with another. The two ID sets mark clips that remove must leave
 * alone.
 */
package pe.evmedex.imou

import android.content.Context
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(private val context: Context, private val dao: CasaDao) {
    private val preferences = Preferences(context)
    private val storageLock = Mutex()
    /**
     * Concurrent key sets, so they can be read without holding storageLock.
     */
    private val active: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val playing: MutableSet<String> = ConcurrentHashMap.newKeySet()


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

}
