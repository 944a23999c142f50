/*
 * Per-clip snapshot that CachePolicy reads to choose evictions and to check whether a clip may be
 * deleted.
 */
package pe.evmedex.imou

data class CacheItem(
    val id: String,
    val bytes: Long,
    val access: Long,
    val recorded: String,
    val isProtected: Boolean,
    val playing: Boolean = false,
    val active: Boolean = false,
    val noticeAt: Long = 0
)
