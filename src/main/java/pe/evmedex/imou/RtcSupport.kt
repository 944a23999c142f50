/*
 * Holds the shared clip and video id patterns, the block size constants and a helper that waits on
 * a future with a timeout.
 */
package pe.evmedex.imou

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.text.Regex

internal val CLIP_ID = Regex("[a-f0-9]{32}")

internal val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")

const val RTC_RANGE = 1024 * 1024

internal const val HEAD_BYTES = 192 * 1024

/**
 * Maps every outcome to IOException: an interruption restores the flag and becomes
 * InterruptedIOException, an IOException cause is rethrown as is, and other failures or a timeout
 * are wrapped.
 */
internal fun <T> result(future: CompletableFuture<T>, seconds: Long): T =
    try { future.get(seconds, TimeUnit.SECONDS) }
    catch (error: InterruptedException) { Thread.currentThread().interrupt(); throw InterruptedIOException("Transferencia cancelada.") }
    catch (error: ExecutionException) { throw error.cause as? IOException ?: IOException("Conexión de vídeo interrumpida.", error) }
    catch (error: TimeoutException) { throw IOException("La conexión de vídeo tardó demasiado.", error) }
