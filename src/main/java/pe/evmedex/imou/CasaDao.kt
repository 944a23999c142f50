/*
 * Room queries over clips, cameras, meta and audit. The update queries drive a clip's lifecycle.
 * request resets it to requesting, progress records download state, and touch marks it active and
 * accessed. notice starts the reclaim clock, and evicted clears its file.
 */
package pe.evmedex.imou

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface CasaDao {
    @Query("SELECT * FROM clips ORDER BY recorded DESC") fun observe(): Flow<List<Clip>>
    @Query("SELECT * FROM clips ORDER BY recorded DESC") suspend fun all(): List<Clip>
    @Query("SELECT * FROM clips WHERE id=:id") suspend fun clip(id: String): Clip?
    @Query("SELECT * FROM cameras ORDER BY name") fun cameras(): Flow<List<Camera>>
    @Query("SELECT * FROM cameras ORDER BY name") suspend fun cameraList(): List<Camera>
    @Query("SELECT value FROM meta WHERE `key`=:key") suspend fun meta(key: String): String?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(clip: Clip)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putCameras(cameras: List<Camera>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putMeta(meta: Meta)
    @Insert suspend fun audit(audit: Audit)
    @Query("UPDATE clips SET state='requesting',error='' WHERE id=:id") suspend fun request(id: String)
    @Query("UPDATE clips SET state=:state,progress=:done,bytes=:total,error=:error WHERE id=:id") suspend fun progress(id: String, state: String, done: Long, total: Long, error: String = "")
    @Query("UPDATE clips SET protected=:value WHERE id=:id") suspend fun protect(id: String, value: Boolean)
    @Query("UPDATE clips SET active=1,accessedAt=:at,wholeFile=1 WHERE id=:id") suspend fun touch(id: String, at: Long)
    @Query("UPDATE clips SET state='pruning',file='',bytes=0,progress=0 WHERE id=:id") suspend fun evicted(id: String)
    /**
     * Keeps an existing notice time; otherwise it stamps at only if the clip was active, then
     * clears active. E.g. notice 0 with active 1 becomes at.
     */
    @Query("UPDATE clips SET reclaimNoticeAt=CASE WHEN reclaimNoticeAt > 0 THEN reclaimNoticeAt WHEN active = 1 THEN :at ELSE 0 END, active=0 WHERE id=:id") suspend fun notice(id: String, at: Long)
    @Query("DELETE FROM cameras") suspend fun clearCameras()
    @Query("DELETE FROM meta") suspend fun clearMeta()
    @Query("DELETE FROM clips") suspend fun clearClips()
    /**
     * Keeps the 300 newest audit rows; LIMIT -1 means no limit in SQLite, so every row past offset
     * 300 is deleted.
     */
    @Query("DELETE FROM audit WHERE id IN (SELECT id FROM audit ORDER BY at DESC LIMIT -1 OFFSET 300)") suspend fun trimAudit()
}
