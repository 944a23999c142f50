/*
 * Closes the preloaded connection and clears it after a 40-second delay.
 */
package pe.evmedex.imou

import kotlinx.coroutines.delay

internal suspend fun CasaModel.closePreloadAfterDelay() {
    delay(40_000)
    preloaded?.connection?.close()
    preloaded = null
}
