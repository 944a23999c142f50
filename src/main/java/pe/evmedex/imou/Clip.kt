/*
 * Immutable record of one recorded clip, holding its source metadata, its local copy, its download
 * progress and its retention fields. Only id, lens and recorded are required. Every other field
 * has a default, so a new clip starts out available, unwanted and in the "pending" state.
 */
package pe.evmedex.imou

data class Clip(
  val id: String,
  val lens: String,
  val recorded: String,
  val durationMs: Long = 0,
  val bytes: Long = 0,
  val hash: String = "",
  val width: Int = 0,
  val height: Int = 0,
  val codec: String = "",
  val audio: Boolean = false,
  val person: Boolean = false,
  val available: Boolean = true,
  val localPath: String = "",
  val localBytes: Long = 0,
  val localQuality: String = "",
  val isProtected: Boolean = false,
  val state: String = "pending",
  val downloaded: Long = 0,
  val expected: Long = 0,
  val etag: String = "",
  val downloadHash: String = "",
  val lastAccess: Long = 0,
  val deleteAt: Long = 0,
  val error: String = "",
  val wanted: Boolean = false,
)
