/*
 * Suspends while asking the shared connection features to refresh.
 */
package pe.evmedex.imou

internal class ConnectionPanelRefresh(private val features: ConnectionFeatures) {
    suspend operator fun invoke() {
        features.refresh()
    }
}
