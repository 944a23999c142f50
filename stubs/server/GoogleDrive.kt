/*
 * Stand-in for the Google Drive API v3 (https://www.googleapis.com/drive/v3/files): the lens
 * catalogs the recorder backs up to Drive and the media they list, from drive.json and the
 * recorder's clips. Bearer tokens are the ones drive.json grants each account (the sign-in
 * stand-in hands them out through -Dgoogle.identity.token); an account sees the files it owns or
 * reads. files.list evaluates q (trashed, mimeType, name, appProperties has {...}, joined by and)
 * and pages with pageSize/pageToken; files.get with alt=media honours Range and If-Range.
 */
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves one fixed file list, built when the object loads from drive.json and the recorder's
 * clips, so nothing is ever created, changed or trashed, unlike Drive.
 */
object GoogleDrive {
    const val HOST = "www.googleapis.com"
    private val data = Recorder.read("drive.json")
    private val clause = Regex("""(trashed)\s*=\s*(true|false)|(mimeType|name)\s*=\s*'([^']*)'|appProperties\s+has\s*\{\s*key\s*=\s*'([^']*)'\s+and\s+value\s*=\s*'([^']*)'\s*\}""")

    private class DriveFile(val id: String, val name: String, val mimeType: String, val properties: JSONObject?, val readers: Set<String>, val asset: Asset)

    private val files: List<DriveFile> = data.getJSONArray("catalogs").objects().flatMap { catalog ->
        val lens = catalog.getString("lens")
        val readers = (catalog.getJSONArray("readers").let { r -> List(r.length()) { r.getString(it) } } + catalog.getString("owner")).toSet()
        val media = Recorder.clips.filter { it.lens == lens && it.available }.flatMap { clip ->
            catalog.getJSONArray("qualities").let { q -> List(q.length()) { q.getString(it) } }.mapNotNull { quality ->
                val asset = (if (quality == "light") clip.light else clip.original) ?: return@mapNotNull null
                val light = quality == "light"
                JSONObject().put("id", clip.id).put("lens", lens).put("recorded_at", clip.json.getString("recorded_at"))
                    .put("sha256", asset.sha256).put("file_id", "v_${clip.id}_$quality").put("quality", quality)
                    .put("extension", "mp4").put("mime", "video/mp4").put("codec", "h264").put("audio", false)
                    .put("duration_ms", clip.durationMs).put("bytes", asset.bytes.size)
                    .put("width", if (light) 640 else clip.json.getInt("width")).put("height", if (light) 360 else clip.json.getInt("height"))
                    .let { it to asset }
            }
        }
        val body = JSONObject().put("schema_version", 1).put("generated_at", data.getString("generated_at"))
            .put("revision", data.getString("generated_at")).put("account_id", catalog.getString("owner"))
            .put("clips", JSONArray(media.map { it.first }))
        val properties = JSONObject().put("casa_component", "casa-recording-backup-v1").put("casa_catalog", "lens-v1").put("casa_lens", lens)
        listOf(DriveFile(catalog.getString("file_id"), "catalogo-$lens.json", "application/json", properties, readers, Asset(body.toString().toByteArray()))) +
            media.map { (entry, asset) -> DriveFile(entry.getString("file_id"), "${entry.getString("id")}-${entry.getString("quality")}.mp4", "video/mp4", null, readers, asset) }
    }

    fun handle(call: Call): Reply {
        val email = data.getJSONArray("accounts").objects().firstOrNull { it.getString("token") == call.bearer() }?.getString("email")
            ?: throw HttpError(401, "Invalid Credentials")
        val visible = files.filter { email in it.readers }
        if (call.path == "/drive/v3/files") {
            // Only trashed, mimeType, name and appProperties clauses joined by and are read, and
            // any other q gives 400 here, while Drive also takes or, not, contains and other
            // operators.
            val tests = call.query["q"].orEmpty().split(Regex("\\s+and\\s+(?![^{]*})")).filter(String::isNotBlank).map { part ->
                val group = (clause.matchEntire(part.trim()) ?: throw HttpError(400, "Invalid Value: q")).groupValues
                val test: (DriveFile) -> Boolean = when {
                    // Nothing here is ever trashed.
                    group[1].isNotEmpty() -> { _ -> group[2] == "false" }
                    group[3].isNotEmpty() -> { file -> (if (group[3] == "name") file.name else file.mimeType) == group[4] }
                    else -> { file -> file.properties?.optString(group[5], null) == group[6] }
                }
                test
            }
            val matching = visible.filter { file -> tests.all { it(file) } }
            val size = (call.query["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 1000)
            val start = call.query["pageToken"]?.let { it.removePrefix("p").toIntOrNull() ?: throw HttpError(400, "Invalid pageToken") } ?: 0
            val page = matching.drop(start).take(size)
            return json(JSONObject().put("incompleteSearch", false).put("files", JSONArray(page.map {
                JSONObject().put("id", it.id).put("name", it.name).put("mimeType", it.mimeType).apply { it.properties?.let { p -> put("appProperties", p) } }
            })).apply { if (start + size < matching.size) put("nextPageToken", "p${start + size}") })
        }
        // Any path other than the list is read as a file id and always answered with the file's
        // bytes, because alt is never checked, whereas Drive returns the file's metadata as JSON
        // unless alt=media is given.
        val id = call.path.removePrefix("/drive/v3/files/")
        val file = visible.firstOrNull { it.id == id } ?: throw HttpError(404, "File not found: $id")
        val bytes = file.asset.bytes
        val etag = "\"${file.asset.sha256.take(32)}\""
        val headers = mapOf("ETag" to etag, "Accept-Ranges" to "bytes")
        val range = call.header("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
        if (range == null || call.header("If-Range").let { it != null && it != etag }) return Reply(200, bytes, file.mimeType, headers)
        val first = range.groupValues[1].toLong()
        val last = (range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
        if (first > last) return Reply(416, ByteArray(0), headers = headers + ("Content-Range" to "bytes */${bytes.size}"))
        return Reply(206, bytes.copyOfRange(first.toInt(), last.toInt() + 1), file.mimeType,
            headers + ("Content-Range" to "bytes $first-$last/${bytes.size}"))
    }
}
