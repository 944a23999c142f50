/*
 * Keeps a small disk cache of recording prefixes. writer fetches up to the first 512 KiB of a URI
 * into the cache. reader serves cached bytes and falls back to upstream without writing. Both use
 * one lazily created SimpleCache and the same key function, so a prefix written by writer is found
 * by reader.
 */
package pe.evmedex.imou

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.File

@OptIn(UnstableApi::class)
class RecordingPreload(context: Context) {
    /**
     * Evicts least recently used entries beyond 4 MiB, which is room for about eight full
     * prefixes.
     */
    private val cache by lazy {
        SimpleCache(
            File(context.cacheDir, "recording-prefixes"),
            LeastRecentlyUsedCacheEvictor(4L * 1024L * 1024L),
            StandaloneDatabaseProvider(context)
        )
    }

    private fun factory(upstream: DataSource.Factory) = CacheDataSource.Factory()
        .setCache(cache)
        .setCacheKeyFactory(::cacheKey)
        .setUpstreamDataSourceFactory(upstream)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    /**
     * Accepted non-control URLs are keyed by their first three path segments. For example,
     * /a/b/c/d becomes casa:a:b:c. Other specs fall back to their own key, then to the full URI.
     */
    private fun cacheKey(spec: DataSpec) = spec.uri.toString().toHttpUrlOrNull()
        ?.takeIf { MediaRoute.allowed(it) && !MediaRoute.control(it) }
        ?.pathSegments
        ?.take(3)
        ?.joinToString(":")
        ?.let { "casa:$it" }
        ?: spec.key
        ?: spec.uri.toString()

    /**
     * A null sink factory makes the cache read-only through this factory.
     */
    fun reader(upstream: DataSource.Factory): DataSource.Factory =
        factory(upstream).setCacheWriteDataSinkFactory(null)

    /**
     * Nothing is fetched until the caller runs cache() on the returned writer, and the spec length
     * caps the write at 524288 bytes.
     */
    fun writer(upstream: DataSource.Factory, uri: String) = CacheWriter(
        factory(upstream).createDataSource(),
        DataSpec.Builder().setUri(uri).setLength(512L * 1024L).build(),
        null,
        null
    )
}
