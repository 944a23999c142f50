/*
 * Pure rules that turn measured throughput into a download quality and a parallel-stream count.
 */
package pe.evmedex.imou

object ConnectionPolicy {
    fun quality(
        mbps: Double,
        goodSamples: Int,
        originalSupported: Boolean,
        saveData: Boolean = false,
    ): String =
        if (!saveData && mbps >= 10.0 && goodSamples >= 2 && originalSupported) "original" else "light"

    /**
     * A rate of 0.01 to 2.0 Mbps forces one stream. Otherwise the configured count is used,
     * clamped to between 1 and 4.
     */
    fun downloadParallel(configured: Int, mbps: Double): Int =
        if (mbps in 0.01..2.0) 1 else configured.coerceIn(1, Limits.ABSOLUTE_MAX_PARALLEL)
}
