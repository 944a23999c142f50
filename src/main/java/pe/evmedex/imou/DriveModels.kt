/*
 * Validates and parses JSON for Drive access setup and for recording catalogs, then builds and
 * checks Drive download URLs and partial-response offsets. parseSetup and parse each cap the input
 * size and reject unknown or malformed fields. Any non-IO parsing failure becomes one IOException
 * with a user-facing message, so callers only need to handle IOException. merge combines several
 * parsed catalogs into one list with the newest recording first. rangeOffset checks that a resumed
 * download's response matches the requested offset and the total size.
 */
package pe.evmedex.imou

import java.io.IOException
import java.net.URI
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

object DriveModels {
    /**
     * Equals 4,194,304 bytes; parse rejects anything larger and also rejects empty input.
     */
    const val MAX_CATALOG_BYTES = 4 * 1024 * 1024
    const val MAX_SETUP_BYTES = 256 * 1024
    /**
     * Used with matches, so the whole string must be 10 to 200 letters, digits, underscores or
     * hyphens.
     */
    private val fileId = Regex("[A-Za-z0-9_-]{10,200}")
    private val clipId = Regex("[a-f0-9]{32}")
    private val sha = Regex("[a-f0-9]{64}")

    fun parseSetup(bytes: ByteArray): DriveSetup {
        if (bytes.size > MAX_SETUP_BYTES) {
            throw IOException("El archivo de configuración supera el tamaño permitido")
        }
        // JSON errors such as missing keys or wrong types fall to the generic catch, while
        // IOExceptions thrown inside are rethrown with their specific messages.
        return try {
            val root = JSONObject(bytes.toString(Charsets.UTF_8))
            val allowed = setOf("schema_version", "package", "account_email", "catalog_ids", "catalogs", "generated_at")
            // Any key outside the allowed set rejects the file, and schema_version and package
            // must both match exactly.
            if (root.keys().asSequence().any { it !in allowed }
                    || root.opt("schema_version") != 1
                    || root.optString("package") != "pe.evmedex.imou") {
                throw IOException("Este archivo no es una configuración de acceso de Casa")
            }
            val email = root.getString("account_email").trim().lowercase()
            if (!email.matches(Regex("[^@\\s]{1,64}@[A-Za-z0-9.-]{1,200}\\.[A-Za-z]{2,30}"))) {
                throw IOException("La configuración no contiene un correo válido")
            }
            val array: JSONArray = root.getJSONArray("catalog_ids")
            // From 1 to 256 IDs are accepted; an empty array is rejected.
            if (array.length() !in 1..DriveDiscovery.MAX_CATALOGS) {
                throw IOException("La configuración no contiene catálogos válidos")
            }
            val ids = (0 until array.length()).map { array.getString(it) }
            // Duplicates are an error here, whereas catalogIds silently removes them.
            if (ids.any { !it.matches(fileId) } || ids.distinct().size != ids.size) {
                throw IOException("Identificadores de catálogo no válidos")
            }
            DriveSetup(email, ids)
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException("No se pudo leer la configuración de Casa")
        }
    }

    fun validFileId(value: String) = value.matches(fileId)

    fun catalogIds(value: String): List<String> {
        // Splits on runs of whitespace, commas or semicolons, drops blanks and removes duplicates,
        // keeping first-seen order. Blank input yields an empty list without error.
        val ids = value.split(Regex("[\\s,;]+")).filter { it.isNotBlank() }.distinct()
        if (ids.size > DriveDiscovery.MAX_CATALOGS || ids.any { !it.matches(fileId) }) {
            throw IOException("Introduce únicamente IDs de catálogo de Drive válidos, separados por comas")
        }
        return ids
    }

    fun mediaUrl(fileId: String): String {
        if (!validFileId(fileId)) {
            throw IOException("Identificador Drive no válido")
        }
        // Because the ID passed validFileId, it has no slash, question mark or ampersand, so it
        // stays a single path segment.
        return "https://www.googleapis.com/drive/v3/files/$fileId?alt=media"
    }

    /**
     * Accepts only the shape mediaUrl produces: https, that host, the default or 443 port, no user
     * info or fragment, a valid file ID path, and exactly the query alt=media. Any exception,
     * including a URI without a path, yields false.
     */
    fun validMediaUrl(value: String): Boolean {
        return try {
            val url = URI(value)
            url.scheme == "https" && url.host == "www.googleapis.com" &&
                (url.port == -1 || url.port == 443) &&
                url.userInfo == null && url.fragment == null &&
                url.path.matches(Regex("/drive/v3/files/[A-Za-z0-9_-]{10,200}")) &&
                url.rawQuery == "alt=media"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The value must be a JSON number whose text is only digits, so negatives, fractions and
     * exponent forms are rejected (1.5 fails). toLongOrNull then returns null for digit strings
     * too long for a Long.
     */
    private fun integer(x: JSONObject, key: String, min: Long, max: Long): Long {
        val raw = x.opt(key) as? Number ?: throw IOException("Metadato numérico no válido: $key")
        if (!raw.toString().matches(Regex("[0-9]+"))) {
            throw IOException("Metadato numérico no válido: $key")
        }
        val value = raw.toString().toLongOrNull()
        if (value == null || value !in min..max) {
            throw IOException("Metadato fuera de rango: $key")
        }
        return value
    }

    fun parse(bytes: ByteArray): DriveCatalog {
        if (bytes.isEmpty() || bytes.size > MAX_CATALOG_BYTES) {
            throw IOException("El catálogo supera el tamaño permitido")
        }
        return try {
            val root = JSONObject(bytes.toString(Charsets.UTF_8))
            if (integer(root, "schema_version", 1, 1) != 1L) {
                throw IOException("Versión de catálogo no compatible")
            }
            val generatedAt = root.getString("generated_at")
            // Parsed only to validate the ISO-8601 instant; the raw string is stored, and merge
            // parses it again for sorting.
            Instant.parse(generatedAt)
            val array = root.getJSONArray("clips")
            if (array.length() > 10_000) {
                throw IOException("Catálogo demasiado grande")
            }
            val records = ArrayList<DriveRecording>()
            // Collects each recording's key so that a repeated key within one catalog fails the
            // whole catalog.
            val keys = HashSet<Any>()
            for (i in 0 until array.length()) {
                val x = array.getJSONObject(i)
                val id = x.getString("id")
                val lens = x.getString("lens")
                val recordedAt = x.getString("recorded_at")
                val sha256 = x.getString("sha256")
                val driveFileId = x.getString("file_id")
                val quality = x.getString("quality")
                val extension = x.getString("extension")
                val mime = x.getString("mime")
                val codec = x.getString("codec")
                if (!id.matches(clipId) ||
                    !lens.matches(Regex("[a-z0-9_]{1,60}")) ||
                    !sha256.matches(sha) ||
                    !validFileId(driveFileId)) {
                    throw IOException("Identificadores del catálogo no válidos")
                }
                // Throws on a malformed timestamp, reported as an invalid catalog
                OffsetDateTime.parse(recordedAt)
                if (quality !in setOf("original", "light") ||
                    !codec.matches(Regex("[a-zA-Z0-9_]{1,32}"))) {
                    throw IOException("Formato no válido")
                }
                // Extension and MIME type must pair exactly: mkv with video/x-matroska, or mp4
                // with video/mp4.
                if (!(extension == "mkv" && mime == "video/x-matroska" ||
                      extension == "mp4" && mime == "video/mp4")) {
                    throw IOException("Contenedor no válido")
                }
                // Light variants must be MP4 with an h264 or avc codec tag.
                if (quality == "light" &&
                    (extension != "mp4" || codec !in setOf("h264", "avc"))) {
                    throw IOException("La versión compatible debe ser MP4/H.264")
                }
                // Only a real JSON boolean passes; a string such as "true" fails the cast.
                val audio = x.opt("audio") as? Boolean ?: throw IOException("Metadato de audio no válido")
                // Light variants may report a width and height of 0, while originals need at least
                // 1. Bytes may be up to 512 GiB (549,755,813,888).
                val recording = DriveRecording(
                    id = id,
                    lens = lens,
                    recordedAt = recordedAt,
                    durationMs = integer(x, "duration_ms", 0, 86_400_000),
                    width = integer(x, "width", if (quality == "light") 0 else 1, 16_384).toInt(),
                    height = integer(x, "height", if (quality == "light") 0 else 1, 16_384).toInt(),
                    codec = codec,
                    audio = audio,
                    bytes = integer(x, "bytes", 1, 512L * 1024 * 1024 * 1024),
                    sha256 = sha256,
                    driveFileId = driveFileId,
                    quality = quality,
                    extension = extension,
                    mime = mime)
                if (!keys.add(recording.key)) {
                    throw IOException("El catálogo contiene variantes duplicadas")
                }
                records.add(recording)
            }
            // Revision may be any JSON value. It is converted to text, cut to 200 characters, and
            // is empty when absent; account_id is treated the same way through optString.
            DriveCatalog(
                root.opt("revision")?.toString()?.take(200).orEmpty(),
                generatedAt,
                records,
                root.optString("account_id").take(200))
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException("El catálogo Drive no es válido o usa una versión no compatible")
        }
    }

    fun merge(catalogs: List<DriveCatalog>): List<DriveRecording> {
        // Newer catalogs replace recordings with the same key from older ones
        val latest = LinkedHashMap<Any, DriveRecording>()
        // Catalogs are applied from oldest to newest generatedAt, so the last assignment wins.
        // sortedBy is stable, so with equal timestamps the later catalog in the input list wins.
        for (catalog in catalogs.sortedBy { Instant.parse(it.generatedAt) }) {
            for (recording in catalog.clips) {
                latest[recording.key] = recording
            }
        }
        // recordedAt is compared as the instant it names, whatever its offset. Ties are broken by id
        // and then by quality, both ascending.
        return latest.values.sortedWith(compareByDescending<DriveRecording> { OffsetDateTime.parse(it.recordedAt).toInstant() }.thenBy { it.id }.thenBy { it.quality })
    }

    /**
     * A 200 response returns 0 because the body restarts from the beginning. A 206 response needs
     * "bytes start-end/total" with start equal to offset, total equal to the expected size, and
     * end between offset and total minus 1. With offset 1000 and total 5000, "bytes
     * 1000-4999/5000" returns 1000, while "bytes 0-4999/5000" throws.
     */
    fun rangeOffset(code: Int, offset: Long, total: Long, contentRange: String?): Long = when (code) {
        200 -> 0
        206 -> {
            val value = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(contentRange.orEmpty())
                ?: throw IOException("Respuesta parcial de Drive no válida")
            val start = value.groupValues[1].toLongOrNull()
            val end = value.groupValues[2].toLongOrNull()
            val size = value.groupValues[3].toLongOrNull()
            if (start != offset || size != total || end == null || end < offset || end >= total) {
                throw IOException("El rango de Drive no corresponde al archivo")
            }
            offset
        }
        else -> throw IOException("Drive no entregó el archivo ($code)")
    }
}
