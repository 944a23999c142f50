/*
 * Lists Drive files that match a fixed backup-catalog query and returns their file IDs, sorted.
 * discover requests up to eight pages with a bearer token, over a client that does not follow
 * redirects. Each page is read into a byte array capped at 512 KiB, parsed as JSON and checked
 * item by item against ID, name, MIME type and appProperties rules. Any deviation aborts the whole
 * discovery with an IOException instead of returning a partial list: a bad status, an oversized
 * body, an incomplete search, a malformed item, too many catalogs, or a repeated or overlong page
 * token. A 401 is raised as its own subtype.
 */
package pe.evmedex.imou

import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Descubrimiento de catálogos de respaldo en Google Drive.
 * Pagina en OkHttp, limita la respuesta, exige marcadores estables y revalida
 * cada resultado antes de presentarlo como elegible.
 */
class DriveDiscovery(
    transport: OkHttpClient,
    private val endpoint: HttpUrl =
        "https://www.googleapis.com/drive/v3/files".toHttpUrl(),
) {
    /**
     * With redirects off, a 3xx response is not followed, so it reaches the isSuccessful check and
     * fails the discovery.
     */
    private val transport = transport.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    @Throws(IOException::class)
    fun discover(accessToken: String): List<String> {
        // The LinkedHashSet drops IDs repeated across pages, so duplicates never count toward
        // MAX_CATALOGS.
        val result = LinkedHashSet<String>()
        // Page tokens already used; if a token repeats, the query would loop, so that case is
        // rejected below.
        val pages = HashSet<String>()
        // Null means the first page, for which no pageToken parameter is added.
        var token: String? = null
        // At most MAX_PAGES requests are made; the only early exit is the return taken when a page
        // has no next token.
        repeat(MAX_PAGES) {
            val url = endpoint.newBuilder()
                .addQueryParameter("q", QUERY)
                .addQueryParameter("spaces", "drive")
                .addQueryParameter("pageSize", "100")
                .addQueryParameter(
                    "fields",
                    "files(id,name,mimeType,appProperties),nextPageToken,incompleteSearch",
                )
                .apply { token?.let { addQueryParameter("pageToken", it) } }
                .build()
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $accessToken")
                .build()
            // use closes the response on every path, including the exceptions thrown inside the
            // block.
            val body = transport.newCall(request).execute().use { response ->
                if (response.code == 401) throw DriveDiscoveryUnauthorized()
                if (!response.isSuccessful) {
                    throw IOException("Google no pudo buscar los catálogos de Casa (${response.code})")
                }
                val source = response.body ?: throw IOException("Google no devolvió el catálogo")
                // contentLength is -1 when the length is unknown, which passes this check; the
                // read loop then enforces the cap.
                if (source.contentLength() > MAX_RESPONSE) {
                    throw IOException("La búsqueda de cámaras supera el límite permitido")
                }
                val stream = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                source.byteStream().use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // El tope se aplica también al leer, por si falta
                        // Content-Length o no es fiable.
                        if (stream.size() + read > MAX_RESPONSE) {
                            throw IOException("La búsqueda de cámaras supera el límite permitido")
                        }
                        // Writing happens only after the check, so the buffer stays at or under
                        // MAX_RESPONSE; with 520,000 bytes held, an 8,192-byte read would reach
                        // 528,192 and throws instead.
                        stream.write(buffer, 0, read)
                    }
                }
                stream.toByteArray()
            }
            // Any JSON parse failure is replaced by a generic IOException.
            val root = try {
                JSONObject(String(body, Charsets.UTF_8))
            } catch (e: Exception) {
                throw IOException("Google devolvió una búsqueda de cámaras no válida")
            }
            // A page that reports an incomplete search may have skipped matches, so the whole
            // result is refused.
            if (root.optBoolean("incompleteSearch", false)) {
                throw IOException("Google devolvió una búsqueda incompleta; vuelve a intentarlo")
            }
            // A missing files array aborts, while an empty array is accepted and adds nothing.
            val files = root.optJSONArray("files")
                ?: throw IOException("Falta la lista de catálogos de Casa")
            for (index in 0 until files.length()) {
                val item = files.optJSONObject(index)
                    ?: throw IOException("Catálogo de Casa no válido")
                val props = item.optJSONObject("appProperties")
                    ?: throw IOException("Catálogo de Casa sin identificación")
                // optString yields an empty string for absent keys, and that value fails the
                // checks below.
                val id = item.optString("id")
                val lens = props.optString("casa_lens")
                // Every condition must hold, which re-checks the query locally; for example, lens
                // "front_1" requires the name to be exactly "catalogo-front_1.json".
                if (!DriveModels.validFileId(id) ||
                    !Regex("[a-z0-9_]{1,60}").matches(lens) ||
                    item.optString("mimeType") != "application/json" ||
                    item.optString("name") != "catalogo-$lens.json" ||
                    props.optString("casa_component") != COMPONENT ||
                    props.optString("casa_catalog") != "lens-v1"
                ) {
                    throw IOException("La búsqueda contiene un catálogo ajeno o no válido")
                }
                result += id
                // This is checked after each insert, so the 257th distinct ID throws even in the
                // middle of a page.
                if (result.size > MAX_CATALOGS) {
                    throw IOException("Hay demasiados catálogos para esta versión de Casa")
                }
            }
            // A missing or blank token ends paging, and the IDs come back sorted
            // lexicographically, not in Drive's order.
            val next = root.optString("nextPageToken").takeIf(String::isNotBlank)
                ?: return result.sorted()
            // A token longer than 2,048 characters aborts, and so does a repeat, since add returns
            // false for one.
            if (next.length > 2_048 || !pages.add(next)) {
                throw IOException("La búsqueda de Google no pudo completarse")
            }
            token = next
        }
        // This is reached only after all eight pages returned a next token.
        throw IOException("La búsqueda de cámaras necesita demasiadas páginas")
    }

    companion object {
        /**
         * The same value is written literally inside QUERY, so changing one requires changing the
         * other.
         */
        const val COMPONENT = "casa-recording-backup-v1"
        const val MAX_CATALOGS = 256
        /**
         * This 512 KiB cap applies both to the declared Content-Length and to the bytes actually
         * read.
         */
        const val MAX_RESPONSE = 524_288
        private const val MAX_PAGES = 8

        // Consulta de Drive que solo devuelve catálogos de lentes de Casa.
        const val QUERY =
            "trashed = false and " +
                "mimeType = 'application/json' and " +
                "appProperties has { key='casa_component' and " +
                "value='casa-recording-backup-v1' } and " +
                "appProperties has { key='casa_catalog' and value='lens-v1' }"
    }
}
