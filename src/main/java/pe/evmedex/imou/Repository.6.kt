/*
 * Keeps the app's local clip storage in check and tracks which clips are being played. plan turns
 * every stored clip into a CacheItem and adds one pinned item for bytes no clip accounts for, so
 * CachePolicy sees the real disk use. The playing set and per-clip lease counts change only under
 * storageLock, and cacheItem reads them so clips in playback are flagged. protect and playing also
 * write to the DAO under the same lock, and protect runs cleanup only after releasing it.
 */
package pe.evmedex.imou

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(private val context: Context) {
    private val dao = CasaDb.get(context).dao()
    private val preferences = Preferences(context)
    private val storageLock = Mutex()
    /**
     * Read by cacheItem, so playback state reaches the cleanup policy.
     */
    private val playing = ConcurrentHashMap.newKeySet<String>()
    private val active = ConcurrentHashMap.newKeySet<String>()
    /**
     * Per-clip count of open playbacks, guarded by storageLock.
     */
    private val playbackLeases = Collections.synchronizedMap(HashMap<String, Int>())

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

    private fun notifyCleanup(count:Int,bytes:Long,hours:Long){
        val manager=context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("storage","Avisos de almacenamiento",NotificationManager.IMPORTANCE_DEFAULT))
        val intent=PendingIntent.getActivity(context,0,Intent(context,MainActivity::class.java).putExtra("storage",true),PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Integer division truncates, so 1,572,864 bytes shows as 1 MB.
        val text="En aproximadamente $hours h se eliminarán $count vídeos temporales (${bytes/1024/1024} MB). Puedes protegerlos."
        // Fixed id 21 replaces any earlier warning. A SecurityException is swallowed so a refused
        // notification does not break the caller.
        try{manager.notify(21,NotificationCompat.Builder(context,"storage").setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle("Almacenamiento casi lleno").setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(intent).addAction(0,"Revisar vídeos",intent).setOnlyAlertOnce(true).setAutoCancel(false).build())}catch(_:SecurityException){}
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
}
