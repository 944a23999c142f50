/*
 * Immutable record of one recorded clip, holding its source metadata, its local copy, its download
 * progress and its retention fields. Only id, lens and recorded are required. Every other field
 * has a default, so a new clip starts out available, unwanted and in the "pending" state.
 */
package pe.evmedex.imou

import android.net.Uri
import java.io.File
import java.time.Instant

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
) {
  // Computed from the columns above; none of them is stored.
  val fileName: String get() = if (localPath.isNotBlank()) File(localPath).name else "Casa_$id.mp4"
  val file: String get() = fileName
  val endTime: Instant get() = RecordingSearch.instant(recorded).plusMillis(durationMs)
  val downloadUri: Uri? get() = localPath.takeIf { it.isNotBlank() }?.let { Uri.fromFile(File(it)) }
  /** Download progress in percent, 0 to 100. */
  val progress: Int get() = if (expected > 0) (downloaded * 100 / expected).toInt().coerceIn(0, 100) else 0

  companion object {
    const val FAILED = "failed"
  }
}
