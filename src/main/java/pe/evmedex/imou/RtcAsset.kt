/*
 * Validates a JSON answer describing a recording and builds the immutable asset metadata that
 * playback reads its size from.
 */
package pe.evmedex.imou

import java.io.IOException

import org.json.JSONObject

data class RtcAsset(
    val size: Long,
    val mime: String,
    val hash: String,
    val route: String,
    val startMs: Long,
    val endMs: Long?
) {
    companion object {
        @Throws(IOException::class)
        fun parse(response: JSONObject, id: String, mode: String): RtcAsset {
            val size = response.optLong("bytes")
            val mime = response.optString("mime")
            val span = response.optJSONObject("span")
            // With no span, start is 0 and end is null; a span without start_ms gives -1, which
            // the check below rejects.
            val start = span?.optLong("start_ms", -1L) ?: 0L
            // A span that omits end_ms gives -1, which always fails the end-after-start check
            // because start is at least 0.
            val end = span?.optLong("end_ms", -1L)
            // The answer must echo the requested id and mode, be typed answer, and describe a
            // non-empty MP4 or Matroska file.
            if (
                response.optString("id") != id ||
                response.optString("type") != "answer" ||
                response.optString("route") != mode ||
                size < 1L || mime !in listOf("video/mp4", "video/x-matroska") ||
                start < 0L || end != null && end <= start
            ) {
                throw IOException("Windows devolvió un catálogo de vídeo inválido.")
            }
            // The hash is stored as given and is not verified here.
            val expectedHash = response.optString("sha256", "")
            return RtcAsset(
                size, mime, expectedHash, mode, start, end
            )
        }
    }
}
